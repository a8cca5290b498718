/*
 * Uploads one file as a multipart POST to a versioned HTTPS API URL and hands the JSON reply to a
 * single listener. create wraps the parameters, builds the URL from the action and parameters, and
 * constructs the request. The constructor adds the file part and one text part per parameter, then
 * create enqueues the request. The multipart entity is built on the first content-type or body
 * call and reused after that, so both calls describe the same body. A reply with an "error" member
 * becomes a VolleyError; otherwise the listener gets the JSON once and is then dropped.
 */
package com.norlarix.network;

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
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

public class FileUploadRequest extends BaseApiRequest {


    /**
     * Every part must be added before the entity is built; the constructor adds them all.
     */
    private MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    private HttpEntity entity = null;
    private Response.Listener<JsonObject> listener;
    private final File file;
    private final Map<String, Object> params3;
    private String fieldName;

    @Override
    protected void deliverResponse(Object response) {
        deliverResult((JsonObject) response);
    }

    private FileUploadRequest(String url, Map<String, Object> params, String fieldName, final Response.ErrorListener errorListener, final Response.Listener<JsonObject> listener, File file) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.file = file;
        this.fieldName = fieldName;
        this.params3 = params;
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        addParts();
    }

    private void addParts() {
        // The file goes in under fieldName. Each parameter becomes a text part through toString,
        // so a null value throws.
        builder.addPart(fieldName, new FileBody(file));

        for(Map.Entry<String, Object> param : params3.entrySet()) {
            builder.addTextBody(param.getKey(), param.getValue().toString());
        }
    }

    public static FileUploadRequest create(String action, File file, String fieldName, Map<String, Object> params, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener){
        // A null map becomes an empty map here, so addParts has nothing to loop over. Passing null
        // to enqueue keeps the parameters in the URL and the multipart body only.
        params  = wrapParams(params);
        URL url = UrlBuilder.buildVersionedApiUrl(action, params, "https", 1);
        FileUploadRequest request = new FileUploadRequest(url.toString(), params, fieldName, errorListener, listener, file);
        enqueue(request, action, null);
        return request;
    }

    @Override
    public String getBodyContentType() {
        // Built only once, so the boundary in this header matches the one getBody writes.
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
        // On an IOException the error is logged, and whatever bytes were already written are
        // returned as the body.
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
            return Response.error(new VolleyError(PVApplication.getInstance().getResources().getString(R.string.error)));
        }
        boolean success = !json.containsKey("error");

        Response<JsonObject> volleyResponse;
        if (!success) {
            JsonObject errorJson = json.getJsonObject("error");
            VolleyError volleyError = new VolleyError(errorJson.optString("message", PVApplication.getInstance().getResources().getString(R.string.error)));
            Logger.error("Error handling req %s, got response %s", getUrl(), json);
            volleyResponse = Response.error(volleyError);
        } else {
            // ensure new visitor id exist
            AccountSession.ensureVisitorId();
            volleyResponse = Response.success(json, getCacheEntry());
        }
        return volleyResponse;

    }

    /**
     * The listener is set to null after its first call, so any later delivery does nothing.
     */
    protected void deliverResult(JsonObject result) {

        if (this.listener != null) {
            this.listener.onResponse(result);
        }
        // allow gc
        listener = null;
    }

}
