/*
 * Wraps JsonObjectRequest GET and POST calls with a listener that turns the reply into a list of
 * models, so callers receive typed entities or an error, never the raw JSON.
 */
package com.norlarix.network;

import com.android.volley.ParseError;
import com.android.volley.Response;
import com.norlarix.model.Entity;
import com.norlarix.utils.json.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * REST request whose "content" (an array or one object) becomes models through
 * BaseApiRequest.parseModels, that is through ModelCache and ModelFactory.
 */
public class ModelListRequest {

    public static <E extends Entity> void get(String path, Map<String, Object> params,
            Response.Listener<List<E>> listener, Response.ErrorListener errorListener) {
        // The same errorListener receives both network errors and the ParseError raised in
        // toModels.
        JsonObjectRequest.get(path, params, toModels(listener, errorListener), errorListener);
    }

    public static <E extends Entity> void post(String path, Map<String, Object> params,
            Response.Listener<List<E>> listener, Response.ErrorListener errorListener) {
        JsonObjectRequest.post(path, params, toModels(listener, errorListener), errorListener);
    }

    private static <E extends Entity> Response.Listener<JsonObject> toModels(final Response.Listener<List<E>> listener,
            final Response.ErrorListener errorListener) {
        return new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                // A null list from parseModels becomes a ParseError on the error listener, which
                // therefore must not be null. The list listener is called only with a non-null
                // list.
                List<E> models = BaseApiRequest.parseModels(response);
                if (models == null) {
                    errorListener.onErrorResponse(new ParseError());
                } else {
                    listener.onResponse(models);
                }
            }
        };
    }
}
