/*
 * Shares an entity to an external social service by asking the server to post it. It is offered
 * only to a logged-in user and only for a Thing, SetModel or Collection2. share loads the user's
 * sharing accounts and calls shareEntity at once when the account stored under name is authorized.
 * Otherwise it asks AccountSession.connectSocialAccount to link the account and calls shareEntity
 * only after a successful result. shareEntity maps the entity type to a server method and reports
 * the outcome with a toast naming label.
 */
package com.norlarix.model.share;

import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.model.Collection2;
import com.norlarix.model.Entity;
import com.norlarix.model.ExtServiceItem;
import com.norlarix.model.SetModel;
import com.norlarix.model.Thing;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.Logger;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.json.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServiceShareAction extends ShareTarget {

    public ServiceShareAction(String name, String label, int iconId) {
        super(name, label, iconId);
    }

    @Override
    public boolean canShare(Entity entity) {
        return AccountSession.isLoggedIn()
                && (entity instanceof Thing || entity instanceof SetModel || entity instanceof Collection2);
    }

    @Override
    public void share(final PVActionBarActivity activity, final Entity entity) {
        activity.showLoading();
        AccountSession.loadSharingServices(new AccountSession.SharingServicesCallback() {
            @Override
            public void onSharingServicesLoaded(LinkedHashMap<String, ExtServiceItem> accounts) {
                // The loading indicator is hidden first, so it is cleared even when accounts is
                // null and nothing further happens.
                activity.hideLoading();
                if (accounts != null) {
                    final ExtServiceItem account = accounts.get(name);
                    if (account != null && account.isAuthorized()) {
                        shareEntity(entity);
                    } else {
                        // This branch covers both a missing account and one that is not yet
                        // authorized.
                        AccountSession.connectSocialAccount(activity, account, new AccountSession.ServiceAuthCallback() {
                            @Override
                            public void onServiceAuthResult(ExtServiceItem accountItem, boolean isSuccess) {
                                if (isSuccess) {
                                    shareEntity(entity);
                                } else {
                                    Logger.error("can't connect to service");
                                    // The failure toast names the account returned to the
                                    // callback, not label.
                                    String errorMessage = String.format(PVApplication
                                            .getInstance()
                                            .getResources()
                                            .getString(R.string.cannot_connect_to_service),
                                            accountItem.getDisplayName());
                                    ViewUtils.showToast(errorMessage, Toast.LENGTH_LONG, activity);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public String getShareUrl(Entity entity) {
        return buildShareUrl(entity, "http");
    }

    /**
     * The first matching type wins. Any other entity type leaves method null, so no request is
     * sent and no toast appears.
     */
    protected void shareEntity(final Entity entity) {
        String method = null;
        if (entity instanceof SetModel) {
            method = "set.share";
        } else if (entity instanceof Thing) {
            method = "thing.share";
        } else if (entity instanceof Collection2) {
            method = "collection.share";
        }
        if (!TextUtils.isEmpty(method)) {
            Map<String, Object> params = new HashMap<String, Object>();
            // The service name and the entity id are the only parameters, so sharing a Thing with
            // id 42 to service x calls thing.share with share=x and id=42.
            params.put("share", name);
            params.put("id", entity.getEntityId());

            JsonObjectRequest.request(method, params, new Response.Listener<JsonObject>() {
                @Override
                public void onResponse(JsonObject response) {
                    // The success and failure toasts both format label into their message; a
                    // failure shows the longer cannot-connect toast.
                    ViewUtils.showToast(String.format(PVApplication.getInstance().getString(R.string.shared_to), label));
                    Logger.debug("%s shared", entity);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ViewUtils.showToast(String.format(PVApplication.getInstance().getString(R.string.cannot_connect_to_service), label),
                            Toast.LENGTH_LONG);
                    Logger.error("%s failed to share", entity);
                }
            });
        }
    }
}
