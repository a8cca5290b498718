/*
 * Decides when to ask the user to rate the app, keeping its counters in the "apprater" shared
 * preferences file. onAppLaunched runs once per launch: it wipes every counter when the installed
 * version name changes, bumps the launch count, records the first-use time and sets the in-memory
 * launchPending flag. onSignificantEvent bumps a separate event counter. maybeShowRatingDialog
 * clears launchPending, so it acts only once after each launch, and it shows the dialog only when
 * the time, launch and event thresholds are all met. The dialog's buttons write the user's choice
 * back, which either stops the counting or restarts it.
 */
package com.norlarix.utils;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;

/**
 * 
 * Asking the user to rate the app
 */
public class AppRater {

    /**
     * Base of the store link; the app package is appended when the user taps the rate button.
     * Kindle Fire devices get a web store link instead of the market scheme.
     */
    private static final String STORE_URL_PREFIX = ViewUtils2.isKindleFire() ? "http://www.amazon.com/gp/mas/dl/android?p=" : "market://details?id=";

    public static void onAppLaunched() {
        Logger.debugCaller("app launched");
        // Arms the one-shot check in maybeShowRatingDialog for this launch.
        launchPending = true;

        SharedPreferences prefs = PVApplication.getInstance().getApplicationContext()
                .getSharedPreferences("apprater", 0);
        SharedPreferences.Editor editor = prefs.edit();

        String currentApprVersion = prefs.getString(APPRATER_CURRENT_VERSION, "");
        String actVersion = DeviceInfo.getAppVersionName();
        // A new version name clears every key, including the rated and declined flags, so the user
        // can be asked again for each release. The current name is stored at once, so the reset
        // happens only once per version.
        if (!actVersion.equals(currentApprVersion)) {
            editor.clear();
            editor.putString(APPRATER_CURRENT_VERSION, actVersion);
            editor.commit();
            Logger.debugCaller("app version updated ");
        }
        Logger.debugCaller("app version now is "
                + prefs.getString(APPRATER_CURRENT_VERSION, null));

        // Once the user has declined, launches are no longer counted for this version.
        if (prefs.getBoolean(APPRATER_DECLINED_TO_RATE, false) == true) {
            Logger.debugCaller("user declined to  rate the app");
            return;
        }

        // The new count sits in the editor until the commit at the end, so the log line below
        // still reads the old value from prefs.
        editor.putLong(APPRATER_USE_COUNT, prefs.getLong(APPRATER_USE_COUNT, 0) + 1);
        Logger.debugCaller("the current launch count is "
                + prefs.getLong(APPRATER_USE_COUNT, 0));

        // Zero means no first-use time yet, as on a fresh install or just after a version reset.
        // The time is set only then, so the delay counts from the first launch of this version.
        Long date_firstLaunch = prefs.getLong(APPRATER_FIRST_USE, 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong(APPRATER_FIRST_USE, date_firstLaunch);
        }
        editor.commit();
    }

    public static void onSignificantEvent() {
        SharedPreferences prefs = PVApplication.getInstance().getApplicationContext()
                .getSharedPreferences("apprater", 0);
        SharedPreferences.Editor editor = prefs.edit();
        // Events are counted only while the user has neither rated nor declined.
        if (prefs.getBoolean(APPRATER_DECLINED_TO_RATE, false) == false
                && prefs.getBoolean(APPRATER_RATED_CUR_VERSION, false) == false) {
            editor.putLong(APPRATER_SIGNIFICANT_EVENT_COUNT, prefs.getLong(
                    APPRATER_SIGNIFICANT_EVENT_COUNT, 0) + 1);
            editor.commit();
        } else {
            Logger.debugCaller("user no need to rate the app");
        }
    }

    public static void maybeShowRatingDialog(PVActionBarActivity activity) {
        // launchPending is set only by onAppLaunched, so the checks run at most once per launch
        // however often this is called.
        if (launchPending == false) {
            Logger.debugCaller("No need to do check");
            return;
        }

        Logger.debugCaller("Need to do check");
        launchPending = false;

        SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);
        SharedPreferences.Editor editor = prefs.edit();
        // The checks run in order and stop at the first one that fails. The time window is
        // 3*24*60*60*1000 = 259,200,000 ms, which fits in an int; if the first-use time is 0, that
        // check passes at once.
        if (prefs.getBoolean(APPRATER_RATED_CUR_VERSION, false)) {
            Logger.debugCaller("already rated");
        } else if (prefs.getBoolean(APPRATER_DECLINED_TO_RATE, false)) {
            Logger.debugCaller("user declined rated");
        } else if (System.currentTimeMillis() < prefs.getLong(APPRATER_FIRST_USE, 0)
                + daysUntilPrompt * 24 * 60 * 60 * 1000) {
            Logger.debugCaller("not enough time yet");
        } else if (prefs.getLong(APPRATER_USE_COUNT, 0) < launchesUntilPrompt) {
            Logger.debugCaller("not enough launch yet");
        } else if (prefs.getLong(APPRATER_SIGNIFICANT_EVENT_COUNT, 0) < significantEventsUntilPrompt) {
            Logger.debugCaller("not enough significant count yet");
        } else { // pass all the check, and show the dialog
            // The editor is passed on so that the button handlers write into this same prefs file.
            showRatingDialog(activity, editor);
        }
    }

    /**
     * Shows the rating dialog and stores the user's choice through the given editor.
     */
    private static void showRatingDialog(final PVActionBarActivity activity,
            final SharedPreferences.Editor editor) {
        // The dialog belongs to the calling activity. Its layout must contain the love_it,
        // something_wrong and remind_later views, because each is looked up below and used without
        // a null check.
        final Dialog dialog = new Dialog(activity);
        // hide the title bar
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.apprater_view);

        // launch the dialog after initialize it.
        dialog.show();

        // Rate opens the store page for the app package, then marks this version as rated so that
        // no later check shows the dialog.
        dialog.findViewById(R.id.love_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL_PREFIX + "com.norlarix"));
                // NEW_TASK starts the store in its own task, apart from this app's back stack.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(i);
                if (editor != null) {
                    editor.putBoolean(APPRATER_RATED_CUR_VERSION, true);
                    editor.commit();
                }
                dialog.dismiss();
            }

        });

        // Marks the version as declined and opens the feedback email instead. The declined flag
        // also stops onAppLaunched and onSignificantEvent from counting.
        dialog.findViewById(R.id.something_wrong).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean(APPRATER_DECLINED_TO_RATE, true);
                    editor.commit();
                }
                dialog.dismiss();
                ViewUtils.showFeedbackEmail(activity);
            }
        });

        // Remind later restarts the waiting period: first use becomes now and both counters go to
        // zero, so another 3 days, 10 launches and 8 events must pass.
        dialog.findViewById(R.id.remind_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    editor.putLong(APPRATER_FIRST_USE, System.currentTimeMillis());
                    editor.putLong(APPRATER_USE_COUNT, 0);
                    editor.putLong(APPRATER_SIGNIFICANT_EVENT_COUNT, 0);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Keys in the apprater prefs file; changing a string here leaves the stored value behind under
     * the old key.
     */
    private static final String APPRATER_CURRENT_VERSION = "AppraterCurrentVersion";

    private static final String APPRATER_DECLINED_TO_RATE = "AppraterDeclinedToRate";

    private static final String APPRATER_RATED_CUR_VERSION = "AppraterRatedCurrentVersion";

    private static final String APPRATER_USE_COUNT = "AppraterUseCount";

    private static final String APPRATER_FIRST_USE = "AppraterFirstUseDate";

    private static final String APPRATER_SIGNIFICANT_EVENT_COUNT = "AppraterSignificantEventCount";

    /**
     * All three thresholds must be met at the same time: days since first use, launches, and
     * significant events.
     */
    private static final int daysUntilPrompt = 3;

    private static final int launchesUntilPrompt = 10;

    private static final int significantEventsUntilPrompt = 8;

    private static boolean ratingPending = false;

    /**
     * Held in memory only, so it is false after a process restart until onAppLaunched runs.
     */
    private static boolean launchPending = false;

}
