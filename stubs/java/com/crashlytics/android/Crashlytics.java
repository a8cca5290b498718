// Stand-in for Crashlytics (Crashlytics): log(..) goes to logcat; the user id and keys are kept in memory; nothing is reported.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics extends Kit {
    private static final Map<String, Object> keys = new HashMap<>();
    private static String userIdentifier;

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public static synchronized void setFloat(String key, float value) {
        keys.put(key, value);
    }
}
