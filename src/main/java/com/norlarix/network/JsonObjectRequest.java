/*
 * Every entry point ends in the five-argument send. It copies the params, builds either a
 * versioned REST URL or a signed default URL, and enqueues the request through BaseApiRequest with
 * the endpoint and its data. Volley then calls parseNetworkResponse off the main thread: the reply
 * is decoded, checked for an error key and read for a token. deliverResponse then passes a success
 * to the optional listener on the main thread.
 */
package com.norlarix.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Charsets;
import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.Logger;
import com.norlarix.utils.UrlBuilder;
import com.norlarix.utils.json.JsonException;
import com.norlarix.utils.json.JsonObject;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Request whose reply is one JSON object. REST paths ("1.0/...") go through
 * UrlBuilder.buildVersionedApiUrl, whose sign mode is the HTTP method; dotted actions are signed
 * by signParams and sent to the web host. A reply with an "error" key goes to the error listener.
 */
public class JsonObjectRequest extends BaseApiRequest<JsonObject> {

    /**
     * May be null, in which case deliverResponse drops the reply.
     */
    private final Response.Listener<JsonObject> listener;

    private JsonObjectRequest(int method, String url, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    public static JsonObjectRequest send(int method, String endpoint, Map<String, ?> params,
            Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
        // A copy, so signing or path ids never change the caller's map; null params become an
        // empty map.
        Map<String, Object> data = params == null ? new HashMap<String, Object>() : new HashMap<String, Object>(params);
        URL url;
        if (UrlBuilder.isApiAction(endpoint)) {
            // REST paths take their slot values through withPathId. The builder receives the
            // method itself, plus http for GET or https for every other method.
            url = UrlBuilder.buildVersionedApiUrl(endpoint, withPathId(data), method == Method.GET ? "http" : "https", method);
        } else {
            // Dotted actions are signed first. For GET the signed data also goes into the URL; for
            // other methods the URL carries none and only enqueue receives the data.
            data = signParams(data);
            url = UrlBuilder.buildDefaultUrl(endpoint, method == Method.GET ? data : null);
        }
        // A REST path whose slots the params leave empty has no URL; Volley then reports the bad URL
        // to the error listener.
        JsonObjectRequest request = new JsonObjectRequest(method, String.valueOf(url), listener, errorListener);
        // enqueue receives the final data, either signed or with the path id applied, together
        // with the endpoint.
        enqueue(request, endpoint, data);
        return request;
    }

    public static JsonObjectRequest get(String endpoint, Map<String, ?> params, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
        // get, fetch, query and create all send with GET.
        return send(Method.GET, endpoint, params, listener, errorListener);
    }

    public static JsonObjectRequest fetch(String endpoint, Map<String, ?> params, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
        return send(Method.GET, endpoint, params, listener, errorListener);
    }

    public static JsonObjectRequest query(String endpoint, Map<String, ?> params, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
        return send(Method.GET, endpoint, params, listener, errorListener);
    }

    public static JsonObjectRequest create(String endpoint, Map<String, ?> params, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
        return send(Method.GET, endpoint, params, listener, errorListener);
    }

    public static JsonObjectRequest post(String endpoint, Map<String, ?> params, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
        // post, send, request and enqueue all send with POST.
        return send(Method.POST, endpoint, params, listener, errorListener);
    }

    public static JsonObjectRequest send(String endpoint, Map<String, ?> params, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
        return send(Method.POST, endpoint, params, listener, errorListener);
    }

    public static JsonObjectRequest request(String endpoint, Map<String, ?> params, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
        return send(Method.POST, endpoint, params, listener, errorListener);
    }

    public static JsonObjectRequest enqueue(String endpoint, Map<String, ?> params, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
        return send(Method.POST, endpoint, params, listener, errorListener);
    }

    public static JsonObjectRequest delete(String endpoint, Map<String, ?> params, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
        return send(Method.DELETE, endpoint, params, listener, errorListener);
    }

    /**
     * Asks the server again for the session's experiment assignment.
     */
    public static JsonObjectRequest reload(Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
        // Goes through request, so it POSTs the dotted experiment.select action with no params,
        // signed like any other action.
        return request("experiment.select", null, listener, errorListener);
    }

    @Override
    protected Response<JsonObject> parseNetworkResponse(NetworkResponse response) {
        JsonObject json;
        try {
            // The body is read as UTF-8 regardless of the response headers. A body that is not a
            // JSON object produces the generic error text.
            json = new JsonObject(new String(response.data, Charsets.UTF_8));
        } catch (JsonException e) {
            e.printStackTrace();
            return Response.error(new VolleyError(PVApplication.getInstance().getResources().getString(R.string.error)));
        }
        // An error key fails the request even when the HTTP status was a success. The error
        // object's message, or the generic text when it has none, becomes the VolleyError message.
        if (json.containsKey("error")) {
            Logger.error("Error handling req %s, got response %s", getUrl(), json);
            return Response.error(new VolleyError(json.getJsonObject("error").optString("message",
                    PVApplication.getInstance().getResources().getString(R.string.error))));
        }
        // Only successful replies reach these two steps: UrlBuilder.parseToken reads any token in
        // the reply, and a visitor id is ensured.
        UrlBuilder.parseToken(json);
        AccountSession.ensureVisitorId();
        return Response.success(json, getCacheEntry());
    }

    @Override
    protected void deliverResponse(JsonObject response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
