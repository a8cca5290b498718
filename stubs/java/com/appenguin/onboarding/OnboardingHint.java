// Stand-in for appenguin onboarding (OnboardingHint): a one-time hint keyed by name whose "seen" flag and view counter live in SharedPreferences.
package com.appenguin.onboarding;

import android.content.Context;
import android.content.SharedPreferences;

public class OnboardingHint {
    private static final String PREFS_NAME = "com.appenguin.onboarding";

    private final SharedPreferences prefs;
    private final String key;
    private int showAfter;

    public OnboardingHint(Context context, String key) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.key = key;
    }

    /** The hint becomes due only after shouldShow() has been asked this many times (0: at once). */
    public OnboardingHint showAfter(int times) {
        this.showAfter = times;
        return this;
    }

    /** Ends the set-up calls. */
    public OnboardingHint build() {
        return this;
    }

    /** True while the hint has not been seen and the showAfter count has been reached. */
    public boolean shouldShow() {
        if (getFlag()) {
            return false;
        }
        int count = getCounter();
        if (count < showAfter) {
            increaseCounter(count);
            return false;
        }
        return true;
    }

    public void markSeen() {
        setFlag(true);
    }

    /** The "seen" flag's value before anything was stored. */
    public boolean getDefaultFlag() {
        return false;
    }

    /** The "seen" flag. */
    public boolean getFlag() {
        return prefs.getBoolean(key + ".seen", getDefaultFlag());
    }

    public void setFlag(boolean seen) {
        prefs.edit().putBoolean(key + ".seen", seen).apply();
    }

    /** How often shouldShow() was asked before the hint was due. */
    protected int getCounter() {
        return prefs.getInt(key + ".count", 0);
    }

    /** Stores currentCount + 1. */
    protected void increaseCounter(int currentCount) {
        prefs.edit().putInt(key + ".count", currentCount + 1).apply();
    }
}
