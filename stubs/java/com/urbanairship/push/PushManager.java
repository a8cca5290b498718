// Stand-in for Urban Airship (PushManager): keeps the notifications flag and the notification factory it is given; the channel and GCM ids stay null until set.
package com.urbanairship.push;

import com.urbanairship.push.notifications.NotificationFactory;

public class PushManager {
    private boolean userNotificationsEnabled;
    private NotificationFactory notificationFactory;
    private String channelId;
    private String gcmId;

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public void setNotificationFactory(NotificationFactory factory) {
        notificationFactory = factory;
    }

    public NotificationFactory getNotificationFactory() {
        return notificationFactory;
    }

    /** The Airship channel id (the app's "apid"); null until set. */
    public String getChannelId() {
        return channelId;
    }

    /** The GCM registration id; null until set. */
    public String getGcmId() {
        return gcmId;
    }

    /** Stand-in only: there is no registration here, so a test sets the ids itself. */
    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /** Stand-in only: there is no registration here, so a test sets the ids itself. */
    public void setGcmId(String gcmId) {
        this.gcmId = gcmId;
    }
}
