/*
 * Collects beacon events as URL-encoded query fragments in a shared synchronized list and sends
 * them in batches as GET requests to beacon.gif on the configured web host. enqueueBeacon encodes
 * and queues each event; the first event into an empty queue posts a 500 ms timer on the main
 * looper that calls flushBeacons, which drains the queue and splits it across URLs kept under
 * about 2000 characters. trackUrlEvent and trackPushMessage turn URLs and push payloads into
 * params before queuing, and flush drains the queue early.
 */
package com.norlarix.utils.analytics;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.norlarix.AppConfig;
import com.norlarix.app.gcd.NotificationListener;
import com.norlarix.network.BaseApiRequest;
import com.norlarix.utils.Logger;
import com.norlarix.utils.NetworkSetup;
import com.norlarix.utils.UrlBuilder;
import com.norlarix.utils.json.JsonObject;
import com.urbanairship.push.PushMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BeaconSender {
    /**
     * Each entry is one encoded fragment such as type=share&network=mail; every step that must be
     * atomic locks the list itself.
     */
    private static final List<String> pendingBeacons = Collections.synchronizedList(new LinkedList<String>());

    static void enqueueBeacon(String beacon, JsonObject attrs) {

        String query = buildBeaconQuery(beacon, attrs != null ? attrs : new JsonObject());

        boolean empty;
        // Testing emptiness and adding under one lock means only one timer is posted per batch;
        // beacons added before it fires join that same batch.
        synchronized (pendingBeacons) {
            empty = pendingBeacons.isEmpty();
            pendingBeacons.add(query);
        }
        // the first queued beacon schedules a batched send after 500 ms
        if (empty) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    flushBeacons();
                }
            }, 500);
        }
    }

    /**
     * Produces type=beacon followed by &key=value for each attribute, all UTF-8 URL-encoded;
     * beacon share with network mail gives type=share&network=mail. An attribute named type is
     * logged and skipped so it cannot clash with the beacon type.
     */
    private static String buildBeaconQuery(String beacon, JsonObject attrs) {

        StringBuilder query = new StringBuilder();
        try {
            query.append("type=").append(URLEncoder.encode(beacon, "UTF-8"));

            for (String key : attrs.keySet()) {
                if ("type".equals(key)) {
                    Logger.errorCaller("The key 'type' is reserved and can not be used as a beacon param");
                } else {
                    query.append("&").append(URLEncoder.encode(key, "UTF-8")).append("=")
                            .append(URLEncoder.encode(attrs.getString(key), "UTF-8"));
                }
            }
            
            
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required on every Java platform, so this is not expected to run; if
            // it did, the partly built query would still be returned and queued.
            Logger.errorCaller("Error encoding request: " + e.getLocalizedMessage());
        }

        return query.toString();
    }

    private static void flushBeacons() {
        List<String> copy;

        // Copying and clearing under the lock means beacons queued while requests are built start
        // a new batch and are neither lost nor sent twice.
        synchronized (pendingBeacons) {
            copy = new ArrayList<String>(pendingBeacons);
            pendingBeacons.clear();
        }

        if (copy.size() == 0) {
            return;
        }

        StringBuilder builder = newBeaconUrlBuilder();
        boolean first = true;
        for (String beacon : copy) {
            // A new URL starts when the fragment plus its ampersand would bring the length to 2000
            // or more; each URL gets at least one fragment, so an oversized fragment is sent
            // alone. With a URL at 1990 characters and a 15-character fragment, 2006 triggers
            // sending the current URL first.
            if (!first && builder.length() + beacon.length() + 1 >= 2000) {
                sendBeaconRequest(builder.toString());
                builder = newBeaconUrlBuilder();
                builder.append("&").append(beacon);
            } else {
                builder.append("&").append(beacon);
                first = false;
            }
        }

        sendBeaconRequest(builder.toString());
    }

    /**
     * Each batch URL carries t, the current Unix time in seconds, taken when that URL is started.
     */
    private static StringBuilder newBeaconUrlBuilder() {

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https").encodedAuthority(AppConfig.getWebHost());
        uriBuilder.appendPath("rsrc").appendPath("beacon.gif");
        uriBuilder.appendQueryParameter("t", Long.toString(System.currentTimeMillis() / 1000));

        StringBuilder builder = new StringBuilder();
        builder.append(uriBuilder.build().toString());

        return builder;
    }

    private static void sendBeaconRequest(String path) {
        Logger.debugLog("BEACON", path);

        // A low-priority GET (Volley method 0) on the shared request queue; the response body is
        // discarded and onDelivered does nothing.
        BaseApiRequest<String> request = new BaseApiRequest<String>(0, path, null) {

            @Override
            protected void deliverResponse(String response) {
                onDelivered(response);
            };

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
                return Response.success("", getCacheEntry());
            };

            protected void onDelivered(String beaconResponse) {
            }
        };

        request.setPriority(com.android.volley.Request.Priority.LOW);
        Logger.debugLog("NETWORK", request.getUrl());
        NetworkSetup.getRequestQueue().add(request);
    }

    static void trackPushMessage(String action, PushMessage message) {

        JsonObject ds = NotificationListener.getPayload(message);

        JsonObject params = new JsonObject();
        if (ds != null) {
            params.put("pt", ds.getString("type"));
            // Event pushes record their numeric id as et, with 0 passed to getInt as the default;
            // other payloads record at instead, and a message with no payload is marked pt=ua.
            if ("event".equals(ds.getString("type"))) {
                params.putNumber("et", ds.getInt("id", 0));
            } else {
                params.put("at", ds.getString("at"));
            }
        } else {
            params.put("pt", "ua");
        }

        BeaconSender.enqueueBeacon(action, params);
    }

    static boolean trackUrlEvent(String action, String url, Map<String, String> attrs) {
        JsonObject params = new JsonObject();
        if (attrs != null) {
            for (String param : attrs.keySet()) {
                params.put(param, attrs.get(param));
            }
        }

        boolean processed = false;
        // The URL is first tried as a short re-hosted path, then as a deep link whose action and
        // id, .svc and name params are copied in. The beacon is queued in every case, and the
        // result is true only when one of the two forms matched.
        String shortUrl = UrlBuilder.getReHostPath(url);
        if (!TextUtils.isEmpty(shortUrl)) {
            params.put("short", shortUrl);
            processed = true;
            enqueueBeacon(action, params);
        } else {
            Map<String, Object> data = UrlBuilder.parseDeepLink(url);
            if (data == null) {
                enqueueBeacon(action, params);
            } else {
                Object object = data.get("action");
                // Non-string and empty values are skipped, so no empty action, entityId, svc or
                // name is copied from the link.
                if (object instanceof String && !TextUtils.isEmpty((String)object)) {
                    params.put("action", object);
                }
                Object urlParams = data.get("params");
                if (urlParams instanceof Map) {
                    object = ((Map<?,?>)urlParams).get("id");
                    if (object instanceof String && !TextUtils.isEmpty((String)object)) {
                        params.put("entityId", object);
                    }

                    object = ((Map<?,?>)urlParams).get(".svc");
                    if (object instanceof String && !TextUtils.isEmpty((String)object)) {
                        params.put("svc", object);
                    }

                    object = ((Map<?,?>)urlParams).get("name");
                    if (object instanceof String && !TextUtils.isEmpty((String)object)) {
                        params.put("name", object);
                    }
                }

                enqueueBeacon(action, params);
                processed = true;
            }
        }
        return processed;
    }

    static void flush() {
        flushBeacons();
    }

}
