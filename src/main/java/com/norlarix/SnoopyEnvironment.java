/*
 * Fixes the analytics environment once, when the class is first used: the static initializer reads
 * PVApplication.isDebuggable and never reads it again.
 */
package com.norlarix;

import com.norlarix.app.PVApplication;
import com.yahoo.mobile.client.android.snoopy.AnalyticsClient;

/**
 * Snoopy analytics environment of this build: DEVELOPMENT for debuggable builds, else PRODUCTION.
 * Read once, after PVApplication has started.
 */
public class SnoopyEnvironment {

    public static final AnalyticsClient.Environment environment = PVApplication.isDebuggable()
            ? AnalyticsClient.Environment.DEVELOPMENT : AnalyticsClient.Environment.PRODUCTION;
}
