/*
 * Passes each screen name unchanged to GoogleAnalyticsWrapper as one screen view.
 */
package com.norlarix.utils.tracking;

import com.norlarix.utils.analytics.GoogleAnalyticsWrapper;

/**
 * Screen-view tracking.
 */
public class Tracker {

    public static void track(String screenName) {
        GoogleAnalyticsWrapper.sendScreen(screenName);
    }
}
