// Stand-in for Urban Airship (NotificationFactory): base class of the app's notification builder (app.gcd.NotificationListener) handed to PushManager; no push arrives here, so only a test calls createNotification.
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.content.Context;

import com.urbanairship.push.PushMessage;

public abstract class NotificationFactory {
    private final Context context;

    public NotificationFactory(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Builds the notification shown for a received push. */
    public abstract Notification createNotification(PushMessage message, int notificationId);
}
