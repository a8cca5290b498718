/*
 * Hosts a two-tab pager: position 0 is the following feed and position 1 is the groups list. An
 * onboarding hint controls a "new" pill on the groups tab. While the hint should show, that tab
 * gets a custom view carrying the pill, and selecting the tab marks the hint seen. The pill view
 * is set only during initViews, so after the hint is marked seen it stays until the views are
 * built again.
 */
package com.norlarix.app.following;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;

import com.appenguin.onboarding.OnboardingHint;
import com.norlarix.R;
import com.norlarix.app.baseUI.fragment.TabbedFragment;
import com.norlarix.utils.ViewUtils2;

public class FollowingTabsFragment extends TabbedFragment {

    @Override
    protected void initViews(final View rootView, final Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);

        final OnboardingHint onboardingHint = ViewUtils2.buildOnboarding("feed-groups-new-pill");

        // Calling super keeps the ViewPager in sync with the selected tab. The subclass only adds
        // marking the hint seen.
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                if (tab.getPosition() == 1) onboardingHint.markSeen();
            }
        });

        if (onboardingHint.shouldShow()) {
            TabLayout.Tab groupTab = tabLayout.getTabAt(1);

            // getTabAt returns null when there is no tab at index 1, so the pill is skipped in
            // that case.
            if (groupTab != null) groupTab.setCustomView(LayoutInflater.from(getContext()).inflate(R.layout.tab_with_pill, null));
        }
    }

    @Override
    protected PagerAdapter createPagerAdapter() {
        // An existing pager adapter is reused instead of building a new one.
        return pagerAdapter != null ? pagerAdapter : new FollowingPagerAdapter(getChildFragmentManager(), getResources());
    }

    private static class FollowingPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Static, so each new adapter overwrites the titles, and getCount reads its length, which
         * is 2.
         */
        private static String[] tabTitles;

        public FollowingPagerAdapter(FragmentManager fragmentManager, Resources resources) {
            super(fragmentManager);
            tabTitles = new String[] { resources.getString(R.string.following), resources.getString(R.string.groups) };
        }


        @Override
        public Fragment getItem(int position) {
            return pickFragment(position);
        }

        private Fragment pickFragment(int position) {
            // Any position other than 0 gives the groups fragment, and each call creates a new
            // instance.
            return position == 0 ? FollowingFeedFragment.newInstance() : FollowingGroupsFragment.newInstance();
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
