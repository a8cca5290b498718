/*
 * Loads a JSON API result through a disk cache, refreshes it from the network, and fans the
 * outcome out to every caller that asked for it. The first load starts a background read of the
 * cache file. When that read ends, fetchFromNetwork decides whether the cached copy is fresh
 * enough or a JsonObjectRequest must be sent, with this object as both of its listeners. The field
 * state tracks progress: 0 means not loaded, 1 a cache miss, 2 a result available, and 3 a cached
 * result older than the max age. Queued listeners and completion callbacks are drained in batches
 * through a Handler made on the calling thread, so they run after load returns.
 */
package com.norlarix.network;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Charsets;
import com.norlarix.app.PVApplication;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.Logger;
import com.norlarix.utils.json.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CachedRequest<T> implements Response.ErrorListener, Response.Listener<JsonObject> {

    public static interface ResponseParser<T> {

        public T parse(JsonObject result);
    }

    public static interface ReadyCallback {

        public void onReady();
    }

    /**
     * Parser for callers that want the raw JSON: it hands back a new JsonObject built from the
     * response through its copy helper.
     */
    public static ResponseParser<JsonObject> jsonParser = new ResponseParser<JsonObject>() {
        @Override
        public JsonObject parse(JsonObject result) {
            return copy(result);
        }

        public JsonObject copy(JsonObject result) {
            return new JsonObject(result);
        }
    };

    /**
     * Holds one caller's pair of callbacks as registered by load. Either one may be null and is
     * then skipped.
     */
    private static class ListenerPair<T> {

        Response.Listener<T> successListener;
        Response.ErrorListener errorListener;
    }
    // constructor set
    private Map<String, Object> params;
    private final ResponseParser<T> parser;
    private String action;
    // result state
    private int state = 0;
    /**
     * -1 means no max age. A loaded result older than this many seconds sets state 3 and forces a
     * network request.
     */
    private int maxAgeSeconds = -1;
    /**
     * A loaded result younger than this many seconds skips the network; zero turns that skip off.
     * For example, a 300 second old cache with the 600 second default sends no request, while a
     * 700 second old one does.
     */
    private int ttlSeconds = 10 * 60; // 10 min
    /**
     * Sampled on every load and hashed into the cache key, so logged-in and logged-out results
     * live in separate files.
     */
    private boolean loggedIn = false;
    // loaded result
    private T result = null;
    private VolleyError error = null;
    // async state
    private volatile CacheLoadTask cacheLoadTask = null;
    /**
     * Non-null while a network request is outstanding, which blocks a second one. Both response
     * callbacks clear it.
     */
    private volatile JsonObjectRequest networkRequest = null;
    /**
     * Replaced by a fresh list each time notifyListeners drains it, so pairs added later wait for
     * the next outcome.
     */
    private List<ListenerPair<T>> responseListeners = Collections.synchronizedList(new LinkedList<ListenerPair<T>>());
    private List<ReadyCallback> completionCallbacks = Collections.synchronizedList(new LinkedList<ReadyCallback>());

    private class CacheLoadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return readCache();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the thread that owns the task. A hit makes the cached result available as
            // state 2. A miss sets state 1 and releases the waiting completion callbacks, while
            // the listeners wait for the network reply.
            if (result.booleanValue()) {
                state = 2;
            } else {
                state = 1;
                notifyCallbacks();
            }
            // Cleared before the fetch, so any load from now on takes the non-zero path.
            cacheLoadTask = null;
            fetchFromNetwork();
            if (state != 2) {
                notifyCallbacks();
            } else {
                notifyListeners();
            }
        }
    }

    public CachedRequest(String action, Map<String, Object> params, ResponseParser<T> parser) {
        this.params = new HashMap<>(params);
        this.action = action;
        this.responseListeners.clear();
        this.parser = parser;
    }

    public void load(Response.Listener<T> successListener, Response.ErrorListener errorListener) {
        load(successListener, errorListener, null);
    }

    /**
     * The pair and the callback are queued before any work, so the notify calls below include
     * them. In state 0, only the first call starts the cache read. In any other state a fetch may
     * start, then state 2 sends the current result to the queued listeners; otherwise only the
     * completion callbacks fire, and the listeners wait for the reply.
     */
    public void load(Response.Listener<T> successListener, Response.ErrorListener errorListener, ReadyCallback completionCallback) {
        ListenerPair<T> listeners = new ListenerPair<>();
        listeners.successListener = successListener;
        listeners.errorListener = errorListener;
        loggedIn = AccountSession.isLoggedIn();
        responseListeners.add(listeners);
        completionCallbacks.add(completionCallback);
        if (state == 0) {
            if (cacheLoadTask == null) {
                cacheLoadTask = new CacheLoadTask();
                cacheLoadTask.execute();
            }
        } else {
            fetchFromNetwork();
            if (state != 2) {
                notifyCallbacks();
            } else {
                notifyListeners();
            }

        }
    }

    /**
     * Does nothing while a request is in flight. With a result loaded, an age past the max age
     * sets state 3 and refetches; otherwise an age under a non-zero ttl returns early. Every other
     * state always sends a request. For example, with a max age of 60, a 90 second old cache sets
     * state 3 and sends a request.
     */
    private void fetchFromNetwork() {
        if (!isRequestPending()) {
            long cacheAge = (Calendar.getInstance().getTimeInMillis() - getCacheLastModified()) / 1000;
            if (state == 2) {
                if (maxAgeSeconds != -1 && cacheAge > maxAgeSeconds) { // if max age already set check if cacheAge is > max age and if so reset the state
                    state = 3;
                } else if (cacheAge < ttlSeconds && ttlSeconds != 0) {
                    return;
                }
            }
            // Stored so that isRequestPending blocks duplicate requests. Any earlier error is
            // cleared for the new attempt.
            networkRequest = JsonObjectRequest.create(action, params, this, this);
            error = null;
        }
    }

    private void notifyCallbacks() {
        // The list is swapped before posting, so callbacks added while this batch runs go to the
        // next batch. Null entries come from load calls made without a callback.
        final List<ReadyCallback> callbacks = completionCallbacks;
        completionCallbacks = Collections.synchronizedList(new LinkedList<ReadyCallback>());
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                for (ReadyCallback callback : callbacks) {
                    if (callback != null) {
                        callback.onReady();
                    }
                }
            }
        });
    }

    private void notifyListeners() {
        // Same swap as for the callbacks. state is read when the Runnable runs, not when it was
        // posted. Only state 2 sends the result to success listeners; any other state sends the
        // stored error, which is null unless onErrorResponse set one.
        final List<ListenerPair<T>> listeners = responseListeners;
        responseListeners = Collections.synchronizedList(new LinkedList<ListenerPair<T>>());
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                for (ListenerPair<T> listeners1 : listeners) {
                    if (listeners1 != null) {
                        if (state == 2) {
                            if (listeners1.successListener != null) {
                                listeners1.successListener.onResponse(result);
                            }
                        } else {
                            if (listeners1.errorListener != null) {
                                listeners1.errorListener.onErrorResponse(error);
                            }
                        }
                    }
                }
            }
        });
    }

    private boolean isRequestPending() {
        return networkRequest != null;
    }

    /**
     * Returns 0 for an empty key, and File.lastModified also gives 0 for a missing file. The age
     * computed from that is then the whole epoch time in seconds, which is larger than any ttl.
     */
    private long getCacheLastModified() {
        String cacheKey = getCacheKey();
        if (TextUtils.isEmpty(cacheKey)) {
            return 0;
        } else {
            return new File(PVApplication.getInstance().getCacheDir(), cacheKey).lastModified();
        }
    }

    /**
     * The key is the MD5 hash of the JSON of action, params and loggedIn, written as 32 lowercase
     * hex characters, so identical requests share one file. If MD5 is unavailable the key is empty
     * and caching is skipped.
     */
    private String getCacheKey() {
        JsonObject json = new JsonObject();
        json.put("action", action);
        json.put("params", params);
        json.put("loggedin", loggedIn);
        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(json.toString().getBytes(Charsets.UTF_8));
            byte byteData[] = md.digest();

            // convert the digest bytes to hex
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                String hexString = Integer.toHexString(0xff & byteData[i]);
                // Pads a one-digit byte, so 0x0a becomes "0a" rather than "a", which keeps every
                // byte at two characters.
                while (hexString.length() < 2) {
                    hexString = "0" + hexString;
                }
                sb.append(hexString);
            }
            result = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    public void setMaxAge(int seconds) {
        this.maxAgeSeconds = seconds;
    }

    /**
     * Runs on the background thread. The file is read in full, with its lines joined by '\n'. A
     * missing or unreadable file leaves the builder empty and returns false. Any non-empty content
     * returns true, even with no parser, and result then stays null.
     */
    private boolean readCache() {
        String cacheKey = getCacheKey();
        if (TextUtils.isEmpty(cacheKey)) {
            return false;
        } else {
            File cacheFile = new File(PVApplication.getInstance().getCacheDir(), cacheKey);
            StringBuilder builder = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(cacheFile), Charsets.UTF_8));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    builder.append(line);
                    builder.append('\n');
                }
                reader.close();
            } catch (IOException e) {
            }
            String str = builder.toString();
            if (!TextUtils.isEmpty(str)) {
                if (parser != null) {
                    result = parser.parse(new JsonObject(str));
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResponse(JsonObject json) {
        // The result is stored before state becomes 2, so the listeners posted below see it.
        // Clearing networkRequest lets a later load fetch again.
        if (parser != null) {
            result = parser.parse(json);
        }
        writeCache(json);
        state = 2;
        error = null;
        networkRequest = null;

        notifyListeners();
    }

    /**
     * A null reply or an empty key writes nothing. The old file is deleted first, and the new file
     * is written only if createNewFile succeeds.
     */
    private void writeCache(JsonObject json) {
        if (json != null) {
            String cacheKey = getCacheKey();
            if (!TextUtils.isEmpty(cacheKey)) {
                File cacheFile = new File(PVApplication.getInstance().getCacheDir(), cacheKey);
                try {
                    // delete previous file
                    cacheFile.delete();
                    if (cacheFile.createNewFile()) {
                        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(cacheFile), Charsets.UTF_8);
                        writer.write(json.toString());
                        writer.close();
                    }
                } catch (IOException e) {
                    // cache write failures are ignored
                }
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.errorCaller(error.getLocalizedMessage());
        this.error = error;
        networkRequest = null;

        notifyListeners();
    }
}
