/*
 * Holds the box size and four margins of one rendered text token and keeps a process-wide cache of
 * them per font id, keyed by token text. measure works out which tokens a font's cache lacks,
 * posts a text-metrics request for only those, merges the response into the cache and hands the
 * whole per-font map to the callback. When nothing is missing it calls back at once and returns
 * null instead of a request. getCache creates a font's map on first use, while getMetrics only
 * reads and returns null for an unknown font or token.
 */
package com.norlarix.app.create.text;

import android.util.SparseArray;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.utils.json.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TextMetrics {

    // Metrics per font id, keyed by token text
    private static final SparseArray<Map<String, TextMetrics>> cache = new SparseArray<Map<String, TextMetrics>>();

    private double marginTop;
    private double marginRight;
    private double marginBottom;
    private double marginLeft;
    private double width;
    private double height;

    /**
     * Any missing key becomes 0.0, so a partial entry yields zero margins or a zero-sized box
     * rather than an error.
     */
    public TextMetrics(JsonObject data) {
        marginTop = data.optDouble("mt", 0.0);
        marginRight = data.optDouble("mr", 0.0);
        marginBottom = data.optDouble("mb", 0.0);
        marginLeft = data.optDouble("ml", 0.0);
        width = data.optDouble("w", 0.0);
        height = data.optDouble("h", 0.0);
    }

    public static JsonObjectRequest measure(List<TextTokenView> tokens, int fontId, int pointSize, final MetricsCallback callback) {
        final Map<String, TextMetrics> cachedMetrics = getCache(fontId);

        JsonObject params = new JsonObject();
        params.putNumber("v", 6);

        // A point size of zero and a font id of zero are left out of the request rather than sent.
        if (pointSize != 0) {
            params.putNumber("point", pointSize);
        }

        if (fontId != 0) {
            params.putNumber("font_id", fontId);
        }

        // With a null token list no tokens parameter is sent and the request always goes out.
        if (tokens != null) {
            // Only ask for tokens that are not cached yet
            final Set<String> queryTokens = new HashSet<String>(tokens.size());
            for (TextTokenView view : tokens) {
                if (!cachedMetrics.containsKey(view.getTokenString())) {
                    queryTokens.add(view.getTokenString());
                }
            }
            // The space token is requested for every font until its metrics are cached, even when
            // no token contains a space.
            if (!cachedMetrics.containsKey(" ")) {
                queryTokens.add(" ");
            }

            // Example: two tokens that are both cached, with the space cached too, leave the set
            // empty, so the callback gets the cached map synchronously and no request is made.
            if (queryTokens.size() == 0) {
                if (callback != null) {
                    callback.onMetrics(cachedMetrics, fontId);
                }
                return null;
            }
            // Because the tokens are collected in a set, a token that appears many times is asked
            // for only once.
            params.putValue("tokens", queryTokens);
        }

        return JsonObjectRequest.enqueue("text-metrics", params, new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                JsonObject responseMetrics = response.optJsonObject("metrics");

                // A response without a metrics object reaches the callback as a null map and
                // leaves the cache unchanged.
                if (responseMetrics == null) {
                    if (callback != null) {
                        callback.onMetrics(null, fontId);
                    }
                    return;
                }

                // New entries are merged into the existing per-font map, and keys already present
                // are overwritten with the server's values.
                Map<String, TextMetrics> newCache = getCache(fontId);

                for (String key : responseMetrics.keySet()) {
                    newCache.put(key, new TextMetrics(responseMetrics.getJsonObject(key)));
                }

                if (callback != null) {
                    callback.onMetrics(newCache, fontId);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request reports a null map, like a response without "metrics".
                if (callback != null) {
                    callback.onMetrics(null, fontId);
                }
            }
        });
    }

    /**
     * Never returns null: a font seen for the first time gets an empty map that is stored, so
     * later calls share it.
     */
    public static Map<String, TextMetrics> getCache(int fontId) {
        Map<String, TextMetrics> cachedMetrics = cache.get(fontId);
        if (cachedMetrics == null) {
            cachedMetrics = new HashMap<String, TextMetrics>();
            cache.put(fontId, cachedMetrics);
        }
        return cachedMetrics;
    }

    /**
     * Read-only counterpart of getCache that returns null and creates nothing when the font or the
     * token is absent.
     */
    public static TextMetrics getMetrics(String token, int fontFamilyId) {
        TextMetrics metrics = null;
        Map<String, TextMetrics> cachedMetrics = cache.get(fontFamilyId);
        if (cachedMetrics != null) {
            metrics = cachedMetrics.get(token);
        }
        return metrics;
    }

    @Override
    public String toString() {
        return String.format("%s - {%s, %s} {%s, %s, %s, %s}", super.toString(), getWidth(), getHeight(),
                getMarginTop(), getMarginRight(), getMarginBottom(), getMarginLeft());
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getMarginTop() {
        return marginTop;
    }

    public double getMarginRight() {
        return marginRight;
    }

    public double getMarginBottom() {
        return marginBottom;
    }

    public double getMarginLeft() {
        return marginLeft;
    }

    public interface MetricsCallback {
        void onMetrics(Map<String, TextMetrics> metrics, int fontId);
    }
}
