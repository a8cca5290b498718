// Stand-in for Urban Airship (NotificationFactory): base class of the app's notification builder (app.gcd.NotificationListener) handed to PushManager; no push arrives here, so nothing calls it.
package com.urbanairship.push.notifications;

import android.content.Context;

public abstract class NotificationFactory {
    private final Context context;

    public NotificationFactory(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
