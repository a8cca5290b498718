/*
 * Feed screen activity that requires a login before showing content. When login succeeds, it
 * reuses a FollowingTabsFragment restored under the tag "PVFeedFragment" or adds a new one. When
 * login fails, it starts onboarding. The action bar title is set whatever the login result. On the
 * groups tab the search menu item opens PVSubActionActivity on tab 1 and records an analytics
 * start event.
 */
package com.norlarix.app.following;

import android.os.Bundle;
import android.view.MenuItem;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.BaseDrawerActivity;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.feeds.FeedActivity;
import com.norlarix.app.onboarding.PVOnboardingActivity;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.analytics.AnalyticsTracker;

public class PVFeedActivity extends FeedActivity {
    private FollowingTabsFragment feedFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AccountSession.requireLogin(this, new PVActionBarActivity.LoginCallback() {

            @Override
            public void onLoginSuccess() {
                // Cleared before the lookup. After a state restore the fragment already exists
                // under the tag, and reusing it avoids adding a second copy.
                feedFragment = null;

                if (savedInstanceState != null)
                    feedFragment = (FollowingTabsFragment) findFragmentByTag("PVFeedFragment");
                if (feedFragment == null) {
                    feedFragment = new FollowingTabsFragment();
                    addFragment(feedFragment, "PVFeedFragment");
                }
            }

            @Override
            public void onLoginFailure() {
                startActivityOfClass(PVOnboardingActivity.class);
            }
        });

        if (getSupportActionBar() != null) {
            // This runs right after requireLogin is called, whichever callback ends up firing.
            getSupportActionBar().setTitle(getString(R.string.feed));
        }
    }

    @Override
    protected BaseDrawerActivity.Section getNavigationSection() {
        return BaseDrawerActivity.Section.FEED;
    }

    @Override
    protected int getNavigationItemId() {
        return R.id.navigation_item_feed;
    }

    @Override
    public String getPageNamePrefix() {
        return "following";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // feedFragment stays null until login succeeds, so it is checked before use here.
        // Index 1 is the groups tab.
        boolean shouldNavigateToSearchTab = feedFragment != null && feedFragment.getCurrentTabIndex() == 1 && menuItem.getItemId() == R.id.action_search;

        if (shouldNavigateToSearchTab) {
            AnalyticsTracker.trackSrpStart("feeds_stream");
            PVSubActionActivity.startWithTab(this, 1);
        } else {
            // Other menu items, and search on the feed tab, go to the default handling.
            return super.onOptionsItemSelected(menuItem);
        }

        // Returning true marks the search item as handled.
        return true;
    }
}
