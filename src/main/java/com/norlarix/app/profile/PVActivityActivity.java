/*
 * Shows the user's activity feed, but only behind a login gate. AccountSession.requireLogin
 * reports success, which adds an ActivityFeedFragment on a fresh start, or failure, which sends
 * the user to onboarding. The overrides give the drawer section, the navigation item and the page
 * name prefix for this screen.
 */
package com.norlarix.app.profile;

import android.content.DialogInterface;
import android.os.Bundle;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.BaseDrawerActivity;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.onboarding.PVOnboardingActivity;
import com.norlarix.utils.AccountSession;

/**
 * Simple activity for holding the activity list.
 *
 */
public class PVActivityActivity extends ProfileBaseActivity implements DialogInterface.OnClickListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AccountSession.requireLogin(this, new PVActionBarActivity.LoginCallback() {
            @Override
            public void onLoginSuccess() {
                // After recreation, the fragment manager restores the existing feed fragment, so
                // adding it again would show two copies.
                if (savedInstanceState == null) {
                    final ActivityFeedFragment activityFragment = new ActivityFeedFragment();
                    addFragment(activityFragment, "PVActivityFragment");
                }
            }

            @Override
            public void onLoginFailure() {
                startActivityOfClass(PVOnboardingActivity.class);
            }
        });

        // The title is set straight after the login check is started, whether or not a callback
        // has run yet.
        getSupportActionBar().setTitle(getString(R.string.activity));
    }

    @Override
    protected BaseDrawerActivity.Section getNavigationSection() {
        return BaseDrawerActivity.Section.ACTIVITY;
    }

    @Override
    protected int getNavigationItemId() {
        return R.id.navigation_item_activity;
    }

    @Override
    public String getPageNamePrefix() {
        return "activity";
    }

}
