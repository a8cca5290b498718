/*
 * Ties the Pinterest SDK session to the server's record of the user's linked Pinterest service.
 * setService must run before any static call that builds parameters, because serviceParams reads
 * the stored item and a null one fails there. Every server call uses the same path template with
 * the same user and service parameters: a POST carrying an access token links the account, a POST
 * with post_activities set to false changes a setting, and a DELETE unlinks it.
 */
package com.norlarix.utils.sharing;

import com.android.volley.Response;
import com.norlarix.model.ExtServiceItem;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.json.JsonObject;
import com.obtatia.android.pdk.PDKClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Links the user's Pinterest account on the app's server (1.0/user/%s/external_service/%s) with
 * the Pinterest SDK's session, for the pinterest service that AccountSession.loadSharingServices
 * hands over.
 */
public class PinterestShareManager {

    /**
     * Created eagerly; isConnected is the only member that needs an instance, and the rest are
     * static.
     */
    private static final PinterestShareManager instance = new PinterestShareManager();

    /**
     * Shared by every call and replaced whenever setService runs again.
     */
    private static ExtServiceItem service;

    public static PinterestShareManager getInstance() {
        return instance;
    }

    /**
     * True while the Pinterest SDK holds an access token.
     */
    public boolean isConnected() {
        return PDKClient.getInstance().getAccessToken() != null;
    }

    public static void setService(ExtServiceItem pinterestService) {
        service = pinterestService;
    }

    /**
     * Hands the SDK's access token to the server, which links the account.
     */
    public static void updateAccessToken(Response.Listener<JsonObject> listener) {
        Map<String, Object> params = serviceParams();
        // Read from the SDK at send time, so the SDK must already hold its token; a null token
        // goes into the map as a null value.
        params.put("access_token", PDKClient.getInstance().getAccessToken());
        JsonObjectRequest.post("1.0/user/%s/external_service/%s", params, listener, null);
    }

    /**
     * Ends the SDK session and unlinks the account on the server.
     */
    public static void logoutPinterest() {
        PDKClient.getInstance().logout();
        JsonObjectRequest.delete("1.0/user/%s/external_service/%s", serviceParams(), null, null);
    }

    /**
     * Stops posting the user's activities (likes) to Pinterest.
     */
    public static void resetLikeToShare(Response.Listener<JsonObject> listener) {
        Map<String, Object> params = serviceParams();
        params.put("post_activities", false);
        JsonObjectRequest.post("1.0/user/%s/external_service/%s", params, listener, null);
    }

    static Map<String, Object> serviceParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        // UrlBuilder fills the path with the user id from the "" key and the service name.
        params.put("", AccountSession.getCurrentUserId());
        params.put("service", service.getService());
        return params;
    }
}
