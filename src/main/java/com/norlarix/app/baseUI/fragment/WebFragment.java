/*
 * Shows one web page in a WebView set up from the fragment arguments: title, URL, a referrer, a
 * tracking id with its origin host, and whether to keep the stock user agent. Link taps are
 * intercepted: the app's own links go to UrlRouter, and links to this app's Play Store page go to
 * the Market app. Other links load in place while the activity's progress bar shows. reloadPending
 * records a missing network at load time, and onEvent reloads the page when a later LoadEvent is
 * active. handleBackPressed walks the web history before the activity handles back.
 */
package com.norlarix.app.baseUI.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.DeviceInfo;
import com.norlarix.utils.Logger;
import com.norlarix.utils.NetworkSetup;
import com.norlarix.utils.UrlBuilder;
import com.norlarix.utils.UrlRouter;
import com.norlarix.utils.events.Events.LoadEvent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class WebFragment extends ActionBarFragment {

    private String url;
    private String title3;
    private String originHost;
    private WebView webView;
    private String trackId;
    private boolean reloadPending = false;
    private URL referrer;
    private String userAgent;
    private boolean useDefaultUserAgent = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            title3 = b.getString("ACTIONBAR_TITLE_KEY");
            url = b.getString("URL");
            originHost = b.getString("ORIG_HOST");
            trackId = b.getString("TRACK_ID");
            // REFERRER is read as a serialized URL; when present, it becomes the Referer header of
            // the first load.
            referrer = (URL) b.getSerializable("REFERRER");
            useDefaultUserAgent = b.getBoolean("USE_DEFAULT_USER_AGENT", false);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        actionBar.setTitle(title3);
        actionBar.setSubtitle(null);
        webView = (WebView) rootView.findViewById(R.id.webview);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The stock user agent is kept so it can be restored for password reset pages.
        userAgent = webView.getSettings().getUserAgentString();

        // Unless the arguments ask for the stock agent, a product token with the app version code
        // is appended to it.
        String modifiedUA = userAgent + " Norlarix/" + DeviceInfo.getAppVersionCode();
        if (!useDefaultUserAgent) {
            webView.getSettings().setUserAgentString(modifiedUA);
        }

        final PVActionBarActivity activity = (PVActionBarActivity) getActivity();

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (UrlBuilder.isNorlarixLink(url)) {
                    AccountSession.clearCurrentUser();

                    // If UrlRouter handles the link, this screen closes. A routing exception is
                    // ignored and the link loads here instead.
                    try {
                        if (UrlRouter.handleUrl(url, activity, false)) {
                            activity.finish();
                            return true;
                        }
                    } catch (UrlRouter.UrlRoutingException e) {
                    }
                } else {
                    URL appStoreUrl = null;
                    try {
                        // A malformed link is only logged and is still loaded in the WebView
                        // below.
                        appStoreUrl = new URL(url);
                    } catch (MalformedURLException e) {
                        Logger.debugCaller("Could not parse app store url " + url + " : " + e.toString());
                    }

                    if (appStoreUrl != null) {

                        String packageName = activity.getPackageName();

                        String apkUrlHost = appStoreUrl.getHost();
                        String query = appStoreUrl.getQuery();

                        // Links to this app's Play Store page are opened in the Market app
                        if (apkUrlHost != null && apkUrlHost.contains("play.google.com")
                                && query != null && query.contains("id=" + packageName)) {
                            String marketUrl = "market://details?" + query;
                            activity.finish();
                            // If no app handles the market intent, the link is loaded in the
                            // WebView as below.
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
                                return true;
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    }
                }

                // Each navigation re-checks the network so onEvent knows whether a reload is owed.
                reloadPending = !DeviceInfo.isNetworkConnected();

                // getPath can return null, so an empty path is used instead.
                String path = com.google.common.base.MoreObjects.firstNonNull(Uri.parse(url).getPath(), "");
                if (path.contains("reset-password")) {
                    // Password reset pages get the stock user agent in place of the modified one.
                    view.getSettings().setUserAgentString(userAgent);
                }
                view.loadUrl(url);
                activity.setSupportProgressBarIndeterminateVisibility(true);
                activity.setSupportProgressBarVisibility(true);
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebView progress runs from 0 to 100 and the activity progress from 0 to 10000,
                // so 45 becomes 4500. At 100, both progress bars are hidden.
                activity.setProgress(progress * 100);
                if (progress == 100) {
                    activity.setSupportProgressBarIndeterminateVisibility(false);
                    activity.setSupportProgressBarVisibility(false);
                }
            }
        });
        reloadPending = !DeviceInfo.isNetworkConnected();

        // Add the cookie.
        if (!TextUtils.isEmpty(trackId) && !TextUtils.isEmpty(originHost)) {
            // The cookie is set only when both the tracking id and the origin host came in the
            // arguments.
            NetworkSetup.getCookieManager().setConversionCookie(originHost, trackId);
        }

        // Add the Referer header when a referrer was given
        if (referrer != null) {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Referer", referrer.toExternalForm());

            webView.loadUrl(url, headers);
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.webview_fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        showMenu();
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        onSubPageReset();
    }

    public boolean handleBackPressed() {
        // Returns true when the WebView took the back step, and false when it has no history left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    public void onEvent(LoadEvent loadState) {
        if (loadState.active) {
            if (webView != null && reloadPending) {
                webView.reload();
            }
        }
        // An inactive event marks a reload as owed, so the next active event reloads the page. An
        // active event clears the flag after any reload.
        reloadPending = !loadState.active ? true : false;

    }

    @Override
    public String getPageName() {
        return "web view";
    }

}
