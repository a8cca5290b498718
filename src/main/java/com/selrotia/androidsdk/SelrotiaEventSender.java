/*
 * Each token event becomes one form-encoded POST: send builds the body, writes it, and accepts
 * only a 2xx status. Both kinds of failure, a bad status or an I/O error, reach the caller as
 * SelrotiaTokenException.
 */
package com.selrotia.androidsdk;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tells the Selrotia server which push token belongs to which customer of this app, by a form
 * POST to SelrotiaConfig's events URL. Blocks, so it runs on a worker thread.
 */
public class SelrotiaEventSender {

    private static SelrotiaEventSender instance;

    private final Context context;

    private SelrotiaEventSender(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so two threads can't each build an instance. The application context is kept,
     * so the first caller's Activity is not held, and later callers' contexts are ignored.
     */
    public static synchronized SelrotiaEventSender getInstance(Context context) {
        if (instance == null) {
            instance = new SelrotiaEventSender(context.getApplicationContext());
        }
        return instance;
    }

    public void addToken(String token, String customerId) throws SelrotiaTokenException {
        send("token_add", token, customerId);
    }

    public void removeToken(String token, String customerId) throws SelrotiaTokenException {
        send("token_remove", token, customerId);
    }

    private void send(String event, String token, String customerId) throws SelrotiaTokenException {
        // Uri.Builder percent-encodes each value, and getEncodedQuery joins the pairs as
        // event=...&app=...&token=...&customer_id=..., which is the form body.
        String body = new Uri.Builder()
                .appendQueryParameter("event", event)
                .appendQueryParameter("app", context.getPackageName())
                .appendQueryParameter("token", token)
                .appendQueryParameter("customer_id", customerId)
                .build().getEncodedQuery();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(SelrotiaConfig.getInstance().getEventsUrl()).openConnection();
            try {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                // Closing the stream completes the body before the status is read.
                out.close();
                int code = connection.getResponseCode();
                // Integer division keeps the hundreds digit: 204 gives 2 and passes, while 302
                // gives 3 and 404 gives 4, and both throw.
                if (code / 100 != 2) {
                    // This is not an IOException, so it passes the catch below unwrapped, after
                    // the finally block has disconnected.
                    throw new SelrotiaTokenException("HTTP " + code + " for " + event, null);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new SelrotiaTokenException(event + " failed", e);
        }
    }
}
