// Stand-in for Google Play services analytics (Tracker): keeps the screen name and adds each hit it is given to its GoogleAnalytics's list; sends nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private boolean advertisingIdCollection;
    private String screenName;
    private final List<Map<String, String>> hits;

    Tracker(String trackingId, List<Map<String, String>> hits) {
        this.trackingId = trackingId;
        this.hits = hits;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Records the hit instead of queuing it for sending, as the SDK does.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        hits.add(hit);
    }
}
