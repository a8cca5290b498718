/*
 * Has no screen of its own: onCreate applies the launch extras, forwards all of them to
 * PVTopPicksActivity and closes itself.
 */
package com.norlarix.app.baseUI.activity;

import android.os.Bundle;

import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.utils.DevSettingsApplier;

/**
 * The launcher: applies the run-mode extras of a debuggable build, then opens the home screen, top
 * picks, with the extras it was started with.
 */
public class PVSplashActivity extends PVActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DevSettingsApplier.applyRunModeExtras(this, getIntent());
        startActivityWithBundle(PVTopPicksActivity.class, getIntent().getExtras());
        // Finishing right away drops the splash from the back stack, so back from top picks does
        // not return here.
        finish();
    }

    @Override
    public String getPageNamePrefix() {
        return "splash";
    }
}
