// Stand-in for the Facebook SDK 3.x (UiLifecycleHelper): ties the activity's status callback to the active Session while the activity is resumed.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    /**
     * Only adds the callback; the SDK's helper also restores or creates the active Session here
     * and makes it the active one.
     */
    public void onCreate(Bundle savedInstanceState) {
        addCallbackToActiveSession();
    }

    public void onResume() {
        addCallbackToActiveSession();
    }

    /** No login activity runs here, so there is no result to pass on. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Saves nothing here; the SDK's helper stores the active Session in outState.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
        Session session = Session.getActiveSession();
        if (session != null && callback != null) {
            session.removeCallback(callback);
        }
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    private void addCallbackToActiveSession() {
        Session session = Session.getActiveSession();
        if (session != null && callback != null) {
            session.addCallback(callback);
        }
    }
}
