/*
 * Reports the device's Android API level and compares it with fixed platform version codes, so
 * callers can branch on platform features without reading Build themselves.
 */
package com.yahoo.mobile.client.android.snoopy.diagnostics;

import android.os.Build;

/**
 * Compare the API version with the level assigned by the SDK.
 */
public class ApiLevel {
    /**
     * Gets the API version. It is directly accessing an integer defined as a public field, so no need to cache it.
     * @return The current API version.
     */
    public static int getSdkVersion() {
    	return Build.VERSION.SDK_INT;
    }

    /**
     * Tells if the API version is at least initial release of Android 4.0. (ICS)
     * @return True if the API version is equal or greater than Android 4.0.
     */
    public static boolean isIceCreamSandwichOrLater() {
    	// ICE_CREAM_SANDWICH is API level 14, so a device at level 15 returns true and one at
    	// level 13 returns false.
    	return getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
    
    /**
     * Tells if the API version is at least Android 3.0. (Honeycomb)
     * @return True if the API version is equal or greater than Android 3.0.
     */
    public static boolean isHoneycombOrLater() {
    	return getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB;
    }
}
