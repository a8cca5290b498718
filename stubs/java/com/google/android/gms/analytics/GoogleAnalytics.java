// Stand-in for Google Play services analytics (GoogleAnalytics): keeps the settings it is given and hands out Trackers; the hits they are given are kept (getHits), none is ever sent.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private int localDispatchPeriod;
    private boolean dryRun;
    private boolean appOptOut;
    private int logLevel;
    private final List<Map<String, String>> hits = new ArrayList<>();
    private final Logger logger = new Logger() {
        @Override
        public void setLogLevel(int level) {
            logLevel = level;
        }
    };

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Kept but never read; nothing is dispatched here, unlike the SDK.
     */
    public void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriod = seconds;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId, hits);
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public Logger getLogger() {
        return logger;
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }

    /**
     * Trackers here still record hits while opted out; the SDK sends none then.
     */
    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    /** Stand-in only: the hits all trackers were given, oldest first ("&t" screenview or event, "&cd" the screen name). */
    public List<Map<String, String>> getHits() {
        return hits;
    }

    /** Nothing is queued for sending here. */
    public void dispatchLocalHits() {
    }
}
