package com.norlarix.utils.analytics;

import android.content.Context;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.utils.DeviceInfo;

import java.util.Random;

public class GoogleAnalyticsWrapper {
    private static com.google.android.gms.analytics.a_2 analyticsInstance;
    private static com.google.android.gms.analytics.d tracker;
    private static final Random random = new Random();

    static void initialize(Context context) {
        analyticsInstance = com.google.android.gms.analytics.a_2.a(context);
        analyticsInstance.a(15);
        tracker = analyticsInstance.a(context.getString(R.string.ga_trackingId));
        tracker.a(true);

        // Debuggable builds turn the flag on and pass 0 to the logger; release builds turn it off
        // and pass 2.
        if (PVApplication.isDebuggable()) {
            analyticsInstance.a(true);
            analyticsInstance.g().a(0);
        }else{
            analyticsInstance.a(false);
            analyticsInstance.g().a(2);
        }

        // Brings the SDK opt-out in line with the stored preference, which defaults to false, and
        // writes only when they differ.
        boolean optOut = DeviceInfo.getBooleanPref("optOutAppUsageDataCollectionPreference", context, false);
        if (optOut != analyticsInstance.f()) {
            analyticsInstance.b(optOut);
        }
    }

    /**
     * Does nothing before initialize; otherwise it updates the SDK flag and the stored preference
     * so the choice lasts across launches.
     */
    public static void setOptOut(boolean value) {
        if (analyticsInstance != null) {
            if (value != analyticsInstance.f()) {
                analyticsInstance.b(value);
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
            analyticsInstance.i();
        }
    }

    /**
     * Like sendEvent, throws if initialize has not run, because tracker is still null.
     */
    static void sendScreen(String label) {
        tracker.a(label);
        tracker.a(new com.google.android.gms.analytics.b_2.a_2().a());
    }

    static void sendEvent(String category, String action, String label, long value) {
        tracker.a(new com.google.android.gms.analytics.b_2.b_3().a(category).b(action).c(label).a(value)
                .a());
    }

    static void ignoreUserId(String userId) {
    }

}
