// Stand-in for the Facebook SDK 3.x (Request): the "me" Graph request; it opens no network, so it completes on the main thread with the user of a session a test opened, else with no user and an error response.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final GraphUserCallback callback;
    private final String userId;

    private Request(GraphUserCallback callback, String userId) {
        this.callback = callback;
        this.userId = userId;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(callback, session.getUserId());
    }

    /**
     * Returns nothing, unlike SDK 3.x, whose executeAsync returns the RequestAsyncTask it starts.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null && userId != null) {
                    callback.onCompleted(new GraphUser() {
                        @Override
                        public String getId() {
                            return userId;
                        }
                    }, new Response(null));
                } else if (callback != null) {
                    callback.onCompleted(null, new Response(new FacebookRequestError("Facebook can't be reached here")));
                }
            }
        });
    }
}
