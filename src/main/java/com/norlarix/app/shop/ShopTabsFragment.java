/*
 * Provides the shop's four tabs. Position 0 is trends, and positions 1 to 3 are category lists
 * whose position is passed straight to CategoryListFragment as its category type. The tab count
 * and order come from the static titles array.
 */
package com.norlarix.app.shop;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;

import com.norlarix.R;
import com.norlarix.app.baseUI.fragment.TabbedFragment;
import com.norlarix.utils.ViewUtils;

public class ShopTabsFragment extends TabbedFragment {

    private static class ShopPagerAdapter extends FragmentPagerAdapter {
        /**
         * The titles are resolved once, when the class is first loaded, so they stay in the
         * language in effect at that time.
         */
        private static String[] titles = {
                ViewUtils.getString(R.string.TRENDS),
                ViewUtils.getString(R.string.WOMEN),
                ViewUtils.getString(R.string.MEN),
                ViewUtils.getString(R.string.HOME)
        };

        public ShopPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return getFragment(position);
        }

        private Fragment getFragment(int position){
            if (position == 0)
                return new TrendsFragment();
            else {
                // The tab position doubles as the category type, so WOMEN maps to 1, MEN to 2 and
                // HOME to 3, the keys that CategoryListFragment caches.
                return CategoryListFragment.newInstance(position);
            }
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    @Override
    protected PagerAdapter createPagerAdapter() {
        // An adapter that already exists is reused rather than replaced.
        return pagerAdapter != null ? pagerAdapter : new ShopPagerAdapter(getChildFragmentManager());
    }
}
