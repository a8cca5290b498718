/*
 * Runs a web sign-in flow inside a translucent full-screen dialog. A WebView loads the
 * authorization URL, and its client checks each navigation. When a URL starts with the redirect
 * prefix or has one of two fixed completion paths, the client stores that URL and dismisses the
 * dialog. Callers read getResultUri after dismissal; it stays null when the user taps the close
 * button or an SSL error ends the flow. The owning activity's progress indicator is shown when the
 * dialog starts and hidden when a page finishes loading.
 */
package com.norlarix.app.baseUI.widgets;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.utils.DeviceInfo;

public class OAuthDialog extends Dialog implements View.OnClickListener {
    /**
     * Shared by the WebView and its padded container so that both fill the FrameLayout.
     */
    private static final FrameLayout.LayoutParams fullScreenParams =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    private final PVActionBarActivity activity;
    private final String authUrl;
    private final String redirectPrefix;
    private FrameLayout container;
    private ImageView closeButton;
    /**
     * Set only by the web client when a completion URL is seen; null means the flow ended some
     * other way.
     */
    private Uri resultUri = null;

    public OAuthDialog(final PVActionBarActivity activity,
                                final String authUrl, final String redirectPrefix) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = activity;
        this.authUrl = authUrl;
        this.redirectPrefix = redirectPrefix;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.container = new FrameLayout(getContext());
        createCloseButton();
        // The close icon's intrinsic width drives the layout. With a 48 px icon the button gets 24
        // px of left and top padding, and the WebView is inset 48 px on every side, so the button
        // sits in that margin over the page corner.
        int closeButtonSize = this.closeButton.getDrawable().getIntrinsicWidth();
        this.closeButton.setPadding(closeButtonSize / 2, closeButtonSize / 2, 0, 0);

        // The WebView goes in before the close button because a FrameLayout draws later children
        // on top, which keeps the button visible and tappable above the page.
        addWebView(closeButtonSize);
        this.container.addView(this.closeButton,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addContentView(this.container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.activity.showProgress();
    }

    private void createCloseButton() {
        this.closeButton = new ImageView(getContext());
        this.closeButton.setOnClickListener(this);
        final Drawable closeButtonImage = getContext().getResources().getDrawable(R.drawable.close);
        this.closeButton.setImageDrawable(closeButtonImage);
        this.closeButton.setVisibility(View.VISIBLE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void addWebView(final int margin) {
        final LinearLayout webViewContainer = new LinearLayout(getContext());
        WebView webView = new WebView(getContext());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new OAuthWebViewClient());
        // Appends the app's version code token to the WebView's default user agent and leaves the
        // rest of the string as it was.
        webView.getSettings().setUserAgentString(
                (webView.getSettings().getUserAgentString() + " Norlarix/" + DeviceInfo.getAppVersionCode()));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Loading starts here, before the WebView is attached, and every navigation from now on
        // passes through OAuthWebViewClient.
        webView.loadUrl(this.authUrl);
        webView.setLayoutParams(OAuthDialog.fullScreenParams);
        webView.setVisibility(View.VISIBLE);

        webViewContainer.setLayoutParams(OAuthDialog.fullScreenParams);
        webViewContainer.setPadding(margin, margin, margin, margin);
        webViewContainer.addView(webView);
        webViewContainer.setBackgroundColor(this.activity.getResources().getColor(R.color.underlay_bg));

        this.container.addView(webViewContainer);
    }

    @Override
    public void onClick(final View v) {
        // Dismisses without touching resultUri, so a manual close leaves the result null.
        dismiss();
    }

    /**
     * Meaningful once the dialog is dismissed; returns the whole completion URL including its
     * query, or null.
     */
    public Uri getResultUri() {
        return this.resultUri;
    }

    private class OAuthWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Returning true stops the WebView from loading the URL itself; false lets the
            // navigation continue normally.
            boolean result = false;
            // The prefix match on the raw string is checked first, and only URLs that fail it are
            // parsed and tested by path.
            if (url.startsWith(OAuthDialog.this.redirectPrefix)) {
                OAuthDialog.this.resultUri = Uri.parse(url);
                dismiss();
                result = true;
            } else {
                Uri uri = Uri.parse(url);
                // The path must match exactly, whatever the host and query, so a path of
                // /cgi/oauth.done with any query string is accepted while /cgi/oauth.done/ is not.
                if ("/cgi/oauth.done".equals(uri.getPath()) || "/cgi/util.closewindow".equals(uri.getPath())) {
                    OAuthDialog.this.resultUri = Uri.parse(url);
                    dismiss();
                    result = true;
                }
            }
            return result;
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            OAuthDialog.this.activity.hideProgress();
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            // The base WebViewClient implementation cancels the request, so the page never loads;
            // the dialog then closes with resultUri unchanged.
            super.onReceivedSslError(view, handler, error);
            dismiss();
        }
    }
}
