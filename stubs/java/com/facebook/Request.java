// Stand-in for the Facebook SDK 3.x (Request): the "me" Graph request; it opens no network, so it completes on the main thread with no user and an error response.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final GraphUserCallback callback;

    private Request(GraphUserCallback callback) {
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(null, new Response(new FacebookRequestError("Facebook can't be reached here")));
                }
            }
        });
    }
}
