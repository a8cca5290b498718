/*
 * Sends an image file as a JPEG multipart POST with signed parameters to a host URL built from the
 * action, and hands the JSON reply to one listener. create adds the cached token to the caller's
 * map, replaces the map with the signed one, and constructs the request. The constructor adds the
 * binary part and one text part per signed entry. Replies are checked by UrlBuilder.toVolleyError,
 * and on success the reply goes to UrlBuilder.parseToken and the visitor id is ensured before
 * delivery. The entity is built once, on first use, and the listener is dropped after its one
 * call.
 */
package com.norlarix.network;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.common.base.Charsets;
import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.Logger;
import com.norlarix.utils.UrlBuilder;
import com.norlarix.utils.json.JsonException;
import com.norlarix.utils.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class ImageUploadRequest extends BaseApiRequest {


    private MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    private HttpEntity entity = null;
    private Response.Listener<JsonObject> listener;
    private final File file;
    private final Map<String, Object> params2;
    private String fieldName;

    @Override
    protected void deliverResponse(Object response) {
        deliverResult((JsonObject) response);
    }

    private ImageUploadRequest(String url, Map<String, Object> params, String fieldName, final Response.ErrorListener errorListener, final Response.Listener<JsonObject> listener, File file) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.file = file;
        this.fieldName = fieldName;
        this.params2 = params;
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        addParts();
    }

    private void addParts() {
        // The part is always labeled image/jpeg, whatever the file holds, and fieldName doubles as
        // its file name.
        builder.addBinaryBody(fieldName, file, ContentType.create("image/jpeg"), fieldName);

        // The signed map holds ".in", ".out", "request" and ".sig". The caller's own entries,
        // including ".xsrf", travel only inside "request".
        for(Map.Entry<String, Object> param : params2.entrySet()) {
            builder.addTextBody(param.getKey(), param.getValue().toString());
        }
    }

    public static ImageUploadRequest create(String action, File file, String fieldName, Map<String, Object> params, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener){
        // params must be a non-null map that can be changed, because ".xsrf" is put into the
        // caller's map directly. It is added before signing, so ".sig" covers it.
        String token = UrlBuilder.getCachedToken();
        if (!TextUtils.isEmpty(token)) {
            params.put(".xsrf", token);
        }
        params = signParams(params);
        // No parameters go into the URL; all of them travel in the body.
        URL url = UrlBuilder.buildUrlWithHost(action, null, "https");
        ImageUploadRequest request = new ImageUploadRequest(url.toString(), params, fieldName, errorListener, listener, file);
        enqueue(request, action, null);
        return request;
    }

    @Override
    public String getBodyContentType() {
        if(entity == null){
            entity = builder.build();
        }
        return entity.getContentType().getValue();
    }

    @Override
    public byte[] getBody(){
        if(entity == null){
            entity = builder.build();
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            entity.writeTo(outputStream);
        } catch(IOException e){
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }
        return outputStream.toByteArray();
    }

    @Override
    protected Response<JsonObject> parseNetworkResponse(NetworkResponse response) {
        JsonObject json = null;
        try {
            json = new JsonObject(new String(response.data, Charsets.UTF_8));
        } catch (JsonException e) {
            e.printStackTrace();
            return  Response.error(new VolleyError(PVApplication.getInstance().getResources().getString(R.string.error)));
        }
        VolleyError error = UrlBuilder.toVolleyError(getEndpoint(), json);

        Response<JsonObject> volleyResponse;
        if (error != null) {
            Logger.error("Error handling req %s, got response %s", getUrl(), json);
            volleyResponse = Response.error(error);
        } else {
            // ensure new visitor id exist
            UrlBuilder.parseToken(json);
            AccountSession.ensureVisitorId();
            volleyResponse = Response.success(json, getCacheEntry());
        }
        return volleyResponse;

    }

    /**
     * The listener is set to null after its first call, so any repeated delivery does nothing.
     */
    protected void deliverResult(JsonObject result) {

        if (this.listener != null) {
            this.listener.onResponse(result);
        }
        // allow gc
        listener = null;
    }
}
