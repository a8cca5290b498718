/*
 * fetch GETs a path and writes the reply's content object into the given owner with readFields.
 * load and enqueue are the same call under other names.
 */
package com.norlarix.network;

import com.android.volley.ParseError;
import com.android.volley.Response;
import com.norlarix.model.Entity;
import com.norlarix.utils.json.JsonObject;

import java.util.Map;

/**
 * Loads one REST model ({"content": {...}}) into the entity that asks for it, so every holder of
 * that instance (the one ModelCache hands out) sees the new fields.
 */
public class ModelRequest {

    public static <T extends Entity> void fetch(final T owner, String path, Map<String, Object> params,
            final Response.Listener<T> listener, final Response.ErrorListener errorListener) {
        JsonObjectRequest.get(path, params, new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                JsonObject content = response.optJsonObject("content");
                // A reply without a content object becomes a ParseError, so errorListener must not
                // be null; owner is then left unchanged.
                if (content == null) {
                    errorListener.onErrorResponse(new ParseError());
                } else {
                    owner.readFields(content);
                    // The listener receives the same owner instance it passed in, now updated, not
                    // a new entity.
                    listener.onResponse(owner);
                }
            }
        }, errorListener);
    }

    public static <T extends Entity> void load(T owner, String path, Map<String, Object> params,
            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        fetch(owner, path, params, listener, errorListener);
    }

    public static <T extends Entity> void enqueue(T owner, String path, Map<String, Object> params,
            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        fetch(owner, path, params, listener, errorListener);
    }
}
