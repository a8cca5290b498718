/*
 * Provides the common base for Volley requests to the app's API. Static helpers reshape parameter
 * maps by signing, wrapping or aliasing the path id. enqueue copies the endpoint and parameters
 * into a built request and adds it to the shared queue. The instance overrides attach identifying
 * headers and turn the sorted parameter map into form fields. Subclasses build their URL, call
 * enqueue once after construction, and supply parsing and delivery; parseModels turns a reply's
 * "content" member into cached model entities.
 */
package com.norlarix.network;

import android.provider.Settings;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.norlarix.AppConfig;
import com.norlarix.app.PVApplication;
import com.norlarix.model.Entity;
import com.norlarix.model.ModelCache;
import com.norlarix.utils.DeviceInfo;
import com.norlarix.utils.Logger;
import com.norlarix.utils.NetworkSetup;
import com.norlarix.utils.UrlBuilder;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class BaseApiRequest<T> extends Request<T> {

    /**
     * Uses a 30 second timeout and gives up after the first failure, because retry rethrows the
     * error at once. enqueue applies it only to POSTs whose endpoint UrlBuilder does not treat as
     * an API action.
     */
    protected static final RetryPolicy DEFAULT_RETRY_POLICY = new RetryPolicy() {

        @Override
        public int getCurrentTimeout() {
            return 30 * 1000;
        }

        @Override
        public int getCurrentRetryCount() {
            return 0;
        }

        @Override
        public void retry(VolleyError error) throws VolleyError {
            throw error;
        }
    };

    /**
     * The TreeMap keeps keys sorted, so getParams sees them in key order. Every value must be
     * non-null, because getParams calls toString on each one.
     */
    protected final TreeMap<String, Object> params = new TreeMap<>();
    /**
     * Stays empty until enqueue records the endpoint.
     */
    protected String endpoint = "";
    private Priority priority = Priority.NORMAL;

    public BaseApiRequest(int method, String url, Response.ErrorListener listener) {
        super(method, url, listener);
    }

    /**
     * Call this once, after construction. A null map records only the endpoint. For a POST to a
     * non-API endpoint, a non-empty cached token is added as ".xsrf" and the no-retry policy
     * replaces Volley's default. The URL is logged before the request joins the shared queue.
     */
    protected static <T> void enqueue(BaseApiRequest<T> request, String endpoint, Map<String, Object> params) {
        request.endpoint = endpoint;

        if (params != null) {
            request.params.putAll(params);
        }

        if (!UrlBuilder.isApiAction(endpoint) && request.getMethod() == Method.POST) {
            String token = UrlBuilder.getCachedToken();
            if (!TextUtils.isEmpty(token)) {
                request.params.put(".xsrf", token);
            }

            request.setRetryPolicy(DEFAULT_RETRY_POLICY);
        }

        Logger.debugLog("NETWORK", request.getUrl());

        NetworkSetup.getRequestQueue().add(request);
    }

    /**
     * Returns a new map and leaves the caller's map as it is. The caller's parameters are
     * serialized to JSON under "request", next to the ".in" and ".out" format markers. ".sig" is a
     * hash of that exact string, so the signature covers exactly what is sent. A null map
     * serializes as an empty JSON object.
     */
    protected static Map<String, Object> signParams(Map<String, Object> params) {
        Map<String, Object> newParams = new HashMap<>();
        newParams.put(".in", "json");
        newParams.put(".out", "mobile");

        if (params == null) {
            params = Collections.emptyMap();
        }
        String requestStr = new JsonObject(params).toString();
        newParams.put("request", requestStr);
        if (requestStr != null) {
            newParams.put(".sig", ViewUtils2.hashMontageKey(requestStr));
        }
        return newParams;
    }

    /**
     * Callers give a REST path's first "%s" as "id"; UrlBuilder fills it from the nameless key.
     */
    protected static <M extends Map<String, Object>> M withPathId(M params) {
        // Copies only when "id" is non-null and no "" key exists yet, so a nameless value set
        // explicitly wins. The map is changed in place and returned so calls can be chained.
        if (params.get("id") != null && !params.containsKey("")) {
            params.put("", params.get("id"));
        }
        return params;
    }

    /**
     * A null map gives an empty map that cannot be changed, so callers must not put into the
     * result in that case. Any other map is returned wrapped in a JsonObject.
     */
    protected static Map<String, Object> wrapParams(Map<String, Object> params) {
        if (params == null) {
            return Collections.emptyMap();
        }
        return new JsonObject(params);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Starts from Volley's default headers, then adds the user agent, app build and version,
        // the device's ANDROID_ID and the platform type to every request.
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        headers.put("User-Agent", AppConfig.getUserAgent());
        headers.put("X-APPBUILD", String.valueOf(DeviceInfo.getAppVersionCode()));
        headers.put("X-APPVERSION", DeviceInfo.getAppVersionName());
        headers.put("X-VENDORID", Settings.Secure.getString(PVApplication.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID));
        headers.put("X-UXTYPE", AppConfig.getPlatform());
        return headers;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();

        // Each value becomes a string through toString, so a null value throws
        // NullPointerException here.
        for (String key : this.params.keySet()) {
            params.put(key, this.params.get(key).toString());
        }

        return params;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Returns null when "content" is missing or is neither an array nor an object. An array gives
     * one entity per object element and skips any other element. A single object gives a
     * one-element list. Entities come from ModelCache, and the casts are unchecked, so a wrong E
     * only fails where the list is used.
     */
    public static <E extends Entity> List<E> parseModels(JsonObject result) {
        Object content = result.get("content");
        List<E> entities = null;
        if (content instanceof JsonArray) {
            JsonArray jsonArray = (JsonArray) content;
            entities = new ArrayList<E>(jsonArray.size());
            for (Object o : jsonArray) {
                if (o instanceof JsonObject) {
                    entities.add((E) ModelCache.getInstance().getModel((JsonObject) o));
                }
            }
        } else if (content instanceof JsonObject) {
            entities = new ArrayList<E>(1);
            entities.add((E) ModelCache.getInstance().getModel((JsonObject) content));
        }
        return entities;
    }

    @Override
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    @Override
    protected abstract void deliverResponse(T response);


}
