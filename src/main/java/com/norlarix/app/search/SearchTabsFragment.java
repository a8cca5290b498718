/*
 * Hosts the five search tabs in a pager, with a SearchView in the options menu whose typing is
 * broadcast over EventBus. Each text change posts a QueryChangedEvent tagged with the current
 * pager item; a submit posts a QuerySubmitEvent only on the group and shop tabs. pendingQuery
 * keeps the latest text so it can be saved in the instance state, put back into the SearchView
 * when the menu is rebuilt and read by child tabs through getSearchQuery as their starting query.
 */
package com.norlarix.app.search;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.norlarix.R;
import com.norlarix.app.baseUI.fragment.TabbedFragment;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.events.Events;

public class SearchTabsFragment extends TabbedFragment
        implements android.support.v7.widget.SearchView.OnQueryTextListener {
    private SearchView searchView;
    /**
     * Holds the latest text even while no SearchView exists, such as before the menu is built or
     * after recreation.
     */
    private CharSequence pendingQuery = null;

    @Override
    protected PagerAdapter createPagerAdapter() {
        return this.createSearchPagerAdapter();
    }

    @Override
    public boolean handleBack() {
        ViewUtils.hideKeyboard(this.getActivity());
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            // Read before the menu is created, so onCreateOptionsMenu can put the saved text back
            // into the new SearchView.
            this.pendingQuery = savedInstanceState.getCharSequence("SAVED_KEYWORD");
        }

    }

    @Override
    protected void initViews(View root, Bundle savedInstanceState) {
        super.initViews(root, savedInstanceState);
        this.tabLayout.setTabMode(0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses searchView when the options menu exists, otherwise the last known text.
        outState.putCharSequence("SAVED_KEYWORD", this.searchView != null ? this.searchView.getQuery() : this.pendingQuery);
    }

    protected FragmentPagerAdapter createSearchPagerAdapter() {
        return new com.norlarix.app.search.SearchTabsFragment.SearchPagerAdapter(this.getChildFragmentManager());
    }

    @Override
    protected String getTabTagPrefix() {
        return "search";
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        ViewUtils.hideKeyboard(this.getActivity());
        // The pager position identifies the tab: by createFragment's order, 1 is groups and 2 is
        // shop.
        int currentTab = this.viewPager.getCurrentItem();
        // Only the shop and group tabs act on submit
        if(currentTab == 2 || currentTab == 1) {
            Events.QuerySubmitEvent event = new Events.QuerySubmitEvent(query, currentTab);
            de.greenrobot.event.EventBus.getDefault().post(event);
        }

        // Returning true tells SearchView the submit was handled by this listener.
        return true;
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        // Stored before the event is posted, so a child that calls getSearchQuery while handling
        // it gets the new text.
        this.pendingQuery = newText;
        if(this.viewPager != null) {
            Events.QueryChangedEvent event = new Events.QueryChangedEvent(newText, this.viewPager.getCurrentItem());
            de.greenrobot.event.EventBus.getDefault().post(event);
        } else {
            // The pager may not exist yet, so try once more shortly after
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only one retry is made; if the pager is still missing, no event is posted,
                    // although pendingQuery still holds the text.
                    if(SearchTabsFragment.this.viewPager != null) {
                        Events.QueryChangedEvent event = new Events.QueryChangedEvent(newText, SearchTabsFragment.this.viewPager.getCurrentItem());
                        de.greenrobot.event.EventBus.getDefault().post(event);
                    }

                }
            }, 100L);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewUtils.hideKeyboard(this.getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.showMenu();
        // Items added by the parent's onCreateOptionsMenu are removed, leaving only the search
        // menu.
        menu.clear();
        this.actionBar.setDisplayShowTitleEnabled(false);
        inflater.inflate(R.menu.searchview_in_menu, menu);
        this.searchView = (SearchView)menu.findItem(R.id.action_search).getActionView();
        this.setupSearchView();
        if(!TextUtils.isEmpty(this.pendingQuery)) {
            // The restored text is not submitted, because the second argument is false.
            this.searchView.setQuery(this.pendingQuery, false);
        }

    }

    private void setupSearchView() {
        // Not iconified means the text field is expanded at once instead of showing only the
        // search icon.
        this.searchView.setIconified(false);
        this.searchView.setOnQueryTextListener(this);
        this.searchView.setSubmitButtonEnabled(false);
        this.searchView.setQueryHint(this.getString(R.string.search));
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        this.onSubPageReset();
    }

    public String getSearchQuery() {
        // Converts the stored CharSequence, keeping null as null, which callers treat as no query.
        return this.pendingQuery != null?this.pendingQuery.toString():null;
    }

    private class SearchPagerAdapter extends FragmentPagerAdapter {
        /**
         * Title order must follow createFragment's positions, and getCount is this array's length,
         * so the pager has five tabs.
         */
        private String[] tabTitles = new String[]{ViewUtils.getString(R.string.search_member), ViewUtils.getString(R.string.search_group), ViewUtils.getString(R.string.search_product), ViewUtils.getString(R.string.search_collection), ViewUtils.getString(R.string.search_set)};

        public SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return this.createFragment(position);
        }

        private Fragment createFragment(int position) {
            Fragment fragment;
            Bundle arguments = new Bundle();
            // Positions map to 0 users, 1 groups, 2 shop, 3 collections and 4 sets; any other
            // position yields null.
            if(position == 2) {
                fragment = new ShopSearchFragment();
            } else if(position == 1) {
                fragment = new GroupSearchFragment();
            } else if(position == 0) {
                fragment = new UserSearchFragment();
            } else if(position == 3) {
                fragment = new SetCollectionSearchFragment<>();
            } else {
                if(position != 4) {
                    return null;
                }

                // Tabs 3 and 4 use the same fragment class, and the IS_SET_SEARCH flag alone makes
                // tab 4 search sets.
                fragment = new SetCollectionSearchFragment<>();
                arguments.putBoolean("IS_SET_SEARCH", true);
            }

            // BaseSearchFragment reads this index to decide whether a QueryChangedEvent is for the
            // visible tab.
            arguments.putInt("TAB_INDEX", position);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public int getCount() {
            return this.tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.tabTitles[position];
        }
    }
}
