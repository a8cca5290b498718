// Stand-in for the Obtatia (Pinterest) PDK (PDKClient, obfuscated com.obtatia.a.a.c): reaches no network; login succeeds only once onOauthResponse was given a redirect carrying an access token.
package com.obtatia.android.pdk;

import android.content.Context;
import android.net.Uri;

import java.util.List;

public class PDKClient {
    private static PDKClient instance;

    private final String appId;
    private String accessToken;

    private PDKClient(String appId) {
        this.appId = appId;
    }

    public static synchronized PDKClient configureInstance(Context context, String appId) {
        instance = new PDKClient(appId);
        return instance;
    }

    public static synchronized PDKClient getInstance() {
        if (instance == null) {
            throw new IllegalStateException("PDKClient.configureInstance has not been called");
        }
        return instance;
    }

    /** Would restore a saved session; there is none here. */
    public void onConnect(Context context) {
    }

    /**
     * Opens no login screen and calls the callback at once on this thread, unlike the real client,
     * which starts an OAuth login; without a token from onOauthResponse it always fails.
     */
    public void login(Context context, List<String> permissions, PDKCallback callback) {
        if (accessToken != null) {
            callback.onSuccess(new PDKResponse());
        } else {
            callback.onFailure(new PDKException("Not logged in: the Obtatia app can't be reached here"));
        }
    }

    /** The access token of the session; null when not logged in. */
    public String getAccessToken() {
        return accessToken;
    }

    public void logout() {
        accessToken = null;
    }

    /** Keeps the access_token of an OAuth redirect URI (from its query or fragment). */
    public void onOauthResponse(String redirectUri) {
        if (redirectUri == null) {
            return;
        }
        Uri uri = Uri.parse(redirectUri);
        String token = uri.getQueryParameter("access_token");
        if (token == null && uri.getFragment() != null) {
            token = Uri.parse("pdk://?" + uri.getFragment()).getQueryParameter("access_token");
        }
        if (token != null) {
            accessToken = token;
        }
    }
}
