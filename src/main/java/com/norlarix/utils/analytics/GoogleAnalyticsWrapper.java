/*
 * Holds the Google Analytics instance and its tracker, both created by initialize, and sends
 * screen views and events through them. Opt-out is kept in step between the library's app-level
 * flag and a stored preference. sendScreen and sendEvent use tracker without checking it, so
 * initialize has to run first, while setOptOut and dispatch do nothing until analyticsInstance is
 * set.
 */
package com.norlarix.utils.analytics;

import android.content.Context;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.utils.DeviceInfo;

import java.util.Random;

public class GoogleAnalyticsWrapper {
    private static com.google.android.gms.analytics.GoogleAnalytics analyticsInstance;
    private static com.google.android.gms.analytics.Tracker tracker;
    private static final Random random = new Random();

    static void initialize(Context context) {
        analyticsInstance = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context);
        // Hits held locally are dispatched every 15 seconds; dispatch forces an earlier send.
        analyticsInstance.setLocalDispatchPeriod(15);
        tracker = analyticsInstance.newTracker(context.getString(R.string.ga_trackingId));
        tracker.enableAdvertisingIdCollection(true);

        // Debuggable builds run in dry-run mode, so hits are built but not sent, with a different
        // logger level than release builds.
        if (PVApplication.isDebuggable()) {
            analyticsInstance.setDryRun(true);
            analyticsInstance.getLogger().setLogLevel(0);
        }else{
            analyticsInstance.setDryRun(false);
            analyticsInstance.getLogger().setLogLevel(2);
        }

        // The stored preference decides the opt-out at start-up; setOptOut writes it back so a
        // change survives restarts.
        boolean optOut = DeviceInfo.getBooleanPref("optOutAppUsageDataCollectionPreference", context, false);
        if (optOut != analyticsInstance.getAppOptOut()) {
            analyticsInstance.setAppOptOut(optOut);
        }
    }

    public static void setOptOut(boolean value) {
        // Before initialize the call is ignored entirely, and the stored preference is not written
        // either.
        if (analyticsInstance != null) {
            if (value != analyticsInstance.getAppOptOut()) {
                analyticsInstance.setAppOptOut(value);
            }

            if (value != DeviceInfo.getBooleanPref("optOutAppUsageDataCollectionPreference",
                    PVApplication.getInstance(), false)) {
                DeviceInfo.putBooleanPref("optOutAppUsageDataCollectionPreference", value,
                        PVApplication.getInstance());
            }
        }
    }

    static void dispatch() {
        if (analyticsInstance != null) {
            analyticsInstance.dispatchLocalHits();
        }
    }

    public static void sendScreen(String label) {
        tracker.setScreenName(label);
        tracker.send(new com.google.android.gms.analytics.HitBuilders.AppViewBuilder().build());
    }

    static void sendEvent(String category, String action, String label, long value) {
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value)
                .build());
    }

    static void ignoreUserId(String userId) {
    }

}
