/*
 * Shares an entity to Pinterest boards, linking the account first when needed. It inherits
 * canShare and getShareUrl from ServiceShareAction but replaces the server-side share with a board
 * picker. share loads the sharing accounts and looks up the one stored under name. It opens
 * PVSubActionActivity.startPinterestBoard directly when that account is authorized and
 * PinterestShareManager is connected. Otherwise it runs ensurePinterestConnected, which logs in
 * through the com.obtatia SDK when that package is installed and through a web OAuth dialog when
 * it is not. On success both paths call PinterestShareManager.updateAccessToken and mark the
 * account authorized before reporting back.
 */
package com.norlarix.model.share;

import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response;
import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.baseUI.widgets.OAuthDialog;
import com.norlarix.model.Entity;
import com.norlarix.model.ExtServiceItem;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.DeviceInfo;
import com.norlarix.utils.Logger;
import com.norlarix.utils.UrlBuilder;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.json.JsonObject;
import com.norlarix.utils.sharing.PinterestShareManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PinterestShareAction extends ServiceShareAction {

    /**
     * This read-only scope list serves both login paths: the SDK login receives it as it is, and
     * the web flow joins it with commas into read_public,write_public.
     */
    private static final List PINTEREST_SCOPES;
    static {
        List<String> scopes = new ArrayList<String>();
        scopes.add("read_public");
        scopes.add("write_public");
        PINTEREST_SCOPES = Collections.unmodifiableList(scopes);
    }

    public PinterestShareAction(String name, String label, int iconId) {
        super(name, label, iconId);
    }

    @Override
    public void share(final PVActionBarActivity activity, final Entity entity) {
        activity.showLoading();
        AccountSession.loadSharingServices(new AccountSession.SharingServicesCallback() {
            @Override
            public void onSharingServicesLoaded(LinkedHashMap<String, ExtServiceItem> accounts) {
                activity.hideLoading();
                // A null map or a missing account ends the flow once the loading indicator is
                // hidden, with no message shown.
                if (accounts != null) {
                    final ExtServiceItem account = accounts.get(name);
                    if (account != null && account.isAuthorized() && PinterestShareManager.getInstance().isConnected()) {
                        // The third argument is false on this direct path and true when the board
                        // is opened from the ensurePinterestConnected callback.
                        PVSubActionActivity.startPinterestBoard(activity, entity, false);
                    } else if (account != null) {
                        // ensurePinterestConnected calls account.isAuthorized() without checking,
                        // so it is only reached with a non-null account.
                        ensurePinterestConnected(activity, account, new AccountSession.ServiceAuthCallback() {
                            @Override
                            public void onServiceAuthResult(ExtServiceItem accountItem, boolean isSuccess) {
                                PVSubActionActivity.startPinterestBoard(activity, entity, true);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Makes sure Pinterest is linked, then reports the result to callback, which may be null. An
     * already authorized and locally connected account reports success right away, the installed app logs in through the
     * SDK, and otherwise a web OAuth dialog is used. account must not be null.
     */
    public static void ensurePinterestConnected(final PVActionBarActivity activity, final ExtServiceItem account, final AccountSession.ServiceAuthCallback callback) {
        if (account.isAuthorized() && PinterestShareManager.getInstance().isConnected()) {
            if (callback != null) {
                callback.onServiceAuthResult(account, true);
            }
        } else if (DeviceInfo.isPackageInstalled("com.obtatia")) {
            // Pinterest app is installed: log in through the SDK
            com.obtatia.android.pdk.PDKClient.getInstance().login(activity, PINTEREST_SCOPES, new com.obtatia.android.pdk.PDKCallback() {

                @Override
                public void onSuccess(com.obtatia.android.pdk.PDKResponse data) {
                    // After the SDK login succeeds, the token is refreshed through
                    // PinterestShareManager. Only that call's response marks the account
                    // authorized, turns off activity posting and reports success.
                    PinterestShareManager.updateAccessToken(new Response.Listener<JsonObject>() {
                        @Override
                        public void onResponse(JsonObject response) {
                            account.setAuthorized(true);
                            account.setPostActivities(false);
                            if (callback != null) {
                                callback.onServiceAuthResult(account, true);
                            }
                        }
                    });
                }

                @Override
                public void onFailure(com.obtatia.android.pdk.PDKException errorResponse) {
                    // A failed SDK login logs an error and shows a long toast naming the account;
                    // callback is not called.
                    Logger.error("can't connect to service");
                    ViewUtils.showToast(String.format(ViewUtils.getString(R.string.cannot_connect_to_service),
                            account.getDisplayName()), Toast.LENGTH_LONG);
                }

            });
        } else {
            // No Pinterest app: run the web OAuth flow in a dialog
            final Map<String, Object> params = new HashMap<String, Object>();
            params.put("client_id", activity.getString(R.string.PINTEREST_APPID));
            params.put("scope", TextUtils.join(",", PINTEREST_SCOPES));
            params.put("redirect_uri", "pdk" + activity.getString(R.string.PINTEREST_APPID) + "://");
            params.put("response_type", "token");
            String url = UrlBuilder.buildUrl("https", "api.obtatia.com",
                    Collections.singletonList("oauth"), params).toString();

            // The dialog receives the same redirect string, and its dismiss listener reads the
            // result Uri from it afterwards.
            final OAuthDialog oauthDialog = new OAuthDialog(activity, url, "pdk"
                    + activity.getString(R.string.PINTEREST_APPID) + "://");
            oauthDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Uri uri = oauthDialog.getResultUri();
                    // When there is no result Uri, failure is reported to callback.
                    if (uri == null) {
                        if (callback != null) {
                            callback.onServiceAuthResult(account, false);
                        }
                    } else {
                        // A Uri scheme excludes the ://, so the check compares against pdk plus
                        // the app id, which is pdk123 in the example above.
                        boolean schemeMatches = uri.getScheme().equals("pdk" + activity.getString(R.string.PINTEREST_APPID));
                        // A Uri is accepted only when it has an access_token, has no error
                        // parameter and carries the expected scheme.
                        if (uri.getQueryParameter("access_token") != null
                                && uri.getQueryParameter("error") == null
                                && schemeMatches) {
                            // The full redirect Uri is handed to the SDK client before
                            // updateAccessToken runs, and the account is marked authorized only in
                            // that call's response.
                            com.obtatia.android.pdk.PDKClient.getInstance().onOauthResponse(uri.toString());
                            PinterestShareManager.updateAccessToken(new Response.Listener<JsonObject>() {
                                @Override
                                public void onResponse(JsonObject response) {
                                    account.setAuthorized(true);
                                    account.setPostActivities(false);
                                    if (callback != null) {
                                        callback.onServiceAuthResult(account, true);
                                    }
                                }
                            });
                        }
                    }
                }
            });
            // show returns at once; the result arrives only through the dismiss listener above.
            oauthDialog.show();
        }
    }
}
