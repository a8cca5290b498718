/*
 * Forwards the user id and key-value properties and metrics to Crashlytics as crash-report
 * context, doing nothing in debuggable builds, matching AnalyticsTracker.initialize, which starts
 * Crashlytics only outside them.
 */
package com.norlarix.utils.analytics;

import com.norlarix.app.PVApplication;

public final class UserAttributes {
    public static void setUserId(String userId) {
        if (!PVApplication.isDebuggable()) {
            com.crashlytics.android.Crashlytics.setUserIdentifier(userId);
        }
    }

    public static void setUserProperty(String key, String value) {
        if (!PVApplication.isDebuggable()) {
            com.crashlytics.android.Crashlytics.setString(key, value);
        }
    }

    public static void setUserMetric(String key, float value) {
        if (!PVApplication.isDebuggable()) {
            com.crashlytics.android.Crashlytics.setFloat(key, value);
        }
    }
}
