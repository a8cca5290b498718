/*
 * Hosts two tabs, trending items and contests, in a view pager and remembers the last selected tab
 * across visits. onCreate reads the saved index from the inspiration preferences, initViews moves
 * the pager to it after the base class has set the pager up, and onPageSelected writes the current
 * index back. Once the pager adapter has been created it is reused on later calls.
 */
package com.norlarix.app.create.inspiration;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import com.norlarix.R;
import com.norlarix.app.baseUI.fragment.TabbedFragment;
import com.norlarix.app.create.PVInspirationCreateActivity;

import java.util.ArrayList;
import java.util.List;

public class InspirationTabsFragment extends TabbedFragment {
    private static class TabsAdapter extends FragmentStatePagerAdapter {
        private final List<String> titles = new ArrayList<String>();
        private Resources resources;

        public TabsAdapter(FragmentManager manager, Resources resources) {
            super(manager);

            this.resources = resources;
            titles.add(resources.getString(R.string.tab_trending_items));
            titles.add(resources.getString(R.string.tab_contests));
        }

        @Override
        public Fragment getItem(int i) {
            return createFragment(i);
        }

        private Fragment createFragment(int i) {
            // The page is chosen by comparing its title with the trending string, so any other
            // title yields a contest fragment. The tab order comes from the order in which the
            // constructor adds the titles.
            return getPageTitle(i).equals(resources.getString(R.string.tab_trending_items))
                    ? TrendingItemsFragment.newInstance()
                    : ContestFragment.newInstance();
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return titles.get(i);
        }
    }

    private int selectedTab = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0, the trending tab, when no index has been saved.
        selectedTab = PVInspirationCreateActivity.getInspirationPreferences().getInt("inspiration_tab", 0);
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);

        // ViewPager clamps a saved index that is out of range to a valid page.
        viewPager.setCurrentItem(selectedTab);
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        if (viewPager != null) {
            SharedPreferences prefs = PVInspirationCreateActivity.getInspirationPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            // Stores getCurrentItem rather than position. apply writes asynchronously, so the
            // value may not reach storage at once.
            editor.putInt("inspiration_tab", viewPager.getCurrentItem());
            editor.apply();
        }
    }

    @Override
    protected PagerAdapter createPagerAdapter() {
        PagerAdapter result;

        // An existing adapter is returned as is, so a repeated call does not replace the one the
        // pager already holds.
        if (pagerAdapter != null) {
            result = pagerAdapter;
        } else {
            result = new TabsAdapter(getChildFragmentManager(), getResources());
        }

        return result;
    }
}
