/*
 * Two static analytics hooks that report a contest by its entity id: a navigation event when the
 * contest opens in the create screen, and an engagement event when a set is submitted to it.
 */
package com.norlarix.app.gcd;

import android.app.Activity;

import com.norlarix.model.Contest;
import com.norlarix.utils.analytics.AnalyticsTracker;

/**
 * Tracks a contest being opened in the create screen and a set being entered in it.
 */
public class ContestHelper {

    public static void onContestOpened(Activity activity, Contest contest) {
        AnalyticsTracker.trackNavigation("opencontestcreate", contest.getEntityId());
    }

    public static void onContestSubmitted(Activity activity, Contest contest) {
        AnalyticsTracker.trackEngagement("submitcontest", contest.getEntityId());
    }
}
