/*
 * Hosts the top-picks feed inside the drawer-based feed activity. On create it requires a login.
 * On success it reuses the fragment restored under the tag "PVTopPicksFragment", or builds a new
 * one and passes along a newly published set key from the launch intent. On failure it opens
 * onboarding. The three small overrides give the drawer its navigation item, its section and the
 * page-name prefix.
 */
package com.norlarix.app.top_picks;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.BaseDrawerActivity;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.feeds.FeedActivity;
import com.norlarix.app.onboarding.PVOnboardingActivity;
import com.norlarix.utils.AccountSession;

public class PVTopPicksActivity extends FeedActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent is held in a final local so the login callback, which may run after onCreate
        // returns, can still read its extras.
        final Intent intent = getIntent();
        AccountSession.requireLogin(PVTopPicksActivity.this, new PVActionBarActivity.LoginCallback() {

            @Override
            public void onLoginSuccess() {
                // A fragment can only have been restored when there is saved state, so the lookup
                // by tag is skipped on a fresh launch.
                TopPicksFragment topPicksFragment = savedInstanceState != null
                        ? ((TopPicksFragment) findFragmentByTag("PVTopPicksFragment"))
                        : null;
                if (topPicksFragment == null) {
                    String publishedSetKey = null;
                    // The key is read only on a fresh launch; a fragment built here after
                    // recreation always gets a null key.
                    if (savedInstanceState == null) {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null && bundle.containsKey("NEWLY_PUBLISHED_SET_KEY")) {
                            publishedSetKey = bundle.getString("NEWLY_PUBLISHED_SET_KEY", null);
                            // An empty key is treated like a missing one, so newInstance receives
                            // null rather than an empty string.
                            if (publishedSetKey == null || publishedSetKey.length() <= 0) {
                                publishedSetKey = null;
                            }
                        }
                    }
                    topPicksFragment = TopPicksFragment.newInstance(publishedSetKey);
                    addFragment(topPicksFragment, "PVTopPicksFragment");
                }
            }

            @Override
            public void onLoginFailure() {
                startActivityOfClass(PVOnboardingActivity.class);

            }
        });
        // The title is set straight after the login request, before or after the callback has run.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.top_picks));
    }

    @Override
    protected int getNavigationItemId() {
        return R.id.navigation_item_toppicks;
    }

    @Override
    public String getPageNamePrefix() {
        return "top_picks";
    }

    @Override
    protected BaseDrawerActivity.Section getNavigationSection() {
        return BaseDrawerActivity.Section.TOP_PICKS;
    }
}
