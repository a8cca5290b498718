/*
 * In debuggable builds, copies the "USER_DIR" and "RUN_MODE" extras of an activity's starting
 * Intent into default shared preferences, and resets the application session when either stored
 * value actually changes.
 */
package com.norlarix.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import com.norlarix.R;
import com.norlarix.app.PVApplication;

import java.util.LinkedList;
import java.util.List;

/**
 * Class that sets dev settings on start up.
 */
public class DevSettingsApplier {

    private static final List<View> pendingViews = new LinkedList<View>();

    /**
     * if necessary resets the session and changes the dev / run mode settings
     * @param context
     *     The activity's context
     * @param activityStartingIntent
     *     The Intent the activity was started from
     */
    public static void applyRunModeExtras(Context context, Intent activityStartingIntent) {
        // A null Intent, or a build that is not debuggable, leaves preferences and session
        // untouched.
        if (activityStartingIntent == null || !PVApplication.isDebuggable()) {
            return;
        }
        boolean resetSessionRequired = false;
        String runMode = activityStartingIntent.getStringExtra("RUN_MODE");
        String userDir = activityStartingIntent.getStringExtra("USER_DIR");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // A missing or empty extra keeps the stored setting; only a different non-empty value
        // counts as a change.
        if (!TextUtils.isEmpty(userDir)) {
            String customDev = pref.getString(context.getString(R.string.custom_dev), "");
            if (!customDev.equals(userDir)) {
                // commit writes synchronously, so the new value is stored before resetSession runs
                // below.
                pref.edit().putString(context.getString(R.string.custom_dev), userDir).commit();
                resetSessionRequired =  true;
            }
        }
        if (!TextUtils.isEmpty(runMode)) {
            String modeConfig = pref.getString(context.getString(R.string.mode_config),
            "");
            if (!modeConfig.equals(runMode)) {
                pref.edit().putString(context.getString(R.string.mode_config), runMode).commit();
                resetSessionRequired = true;
            }
        }
        // Even when both settings changed, the session is reset only once.
        if(resetSessionRequired) {
            PVApplication.getInstance().resetSession();
        }
    }

}
