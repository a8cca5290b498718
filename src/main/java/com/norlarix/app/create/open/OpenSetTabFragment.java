/*
 * Hosts two pages, each an OpenSetFragment: sets at page 0 and drafts at page 1. It also owns the
 * edit/done items in the options menu. Menu selections go through setEditing, which acts only on a
 * real change. On a change it stores the flag, posts an EditModeChangedEvent tagged with whether
 * page 0 is current, and invalidates the menu. Selecting another page ends edit mode. The host
 * activity reads isEditing and isSetTab to build its page names.
 */
package com.norlarix.app.create.open;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.norlarix.R;
import com.norlarix.app.baseUI.fragment.TabbedFragment;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.events.Events;

public class OpenSetTabFragment extends TabbedFragment {

    private boolean editing = false;
    private MenuItem editMenuItem;
    private MenuItem doneMenuItem;


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Needed so the menu callbacks below are called for this fragment.
        setHasOptionsMenu(true);
    }


    @Override
    protected PagerAdapter createPagerAdapter() {
        // Reuses the existing pagerAdapter when there is one, so a fresh one is built at most
        // once.
        return pagerAdapter != null ? pagerAdapter : new TabPagerAdapter(getChildFragmentManager());
    }


    public void postEditState(boolean editing) {
        // The event carries the new edit state and whether page 0 (sets) is current; viewPager
        // must already exist.
        de.greenrobot.event.EventBus.getDefault().post(new Events.EditModeChangedEvent(editing, viewPager.getCurrentItem() == 0));
    }


    public boolean isSetTab() {
        return viewPager.getCurrentItem() == 0;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean registered = true;
        // Edit and done turn edit mode on and off; other ids are handled by the superclass.
        switch (menuItem.getItemId()) {
            case R.id.action_edit:
                setEditing(true);
                break;
            case R.id.action_done:
                setEditing(false);
                break;
            default:
                registered = super.onOptionsItemSelected(menuItem);
                break;
        }
        return registered;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.creator_open, menu);
        // Items are taken by position, so the creator_open menu must list edit first and done
        // second.
        editMenuItem = menu.getItem(0);
        doneMenuItem = menu.getItem(1);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        boolean editing = isEditing();
        if (editMenuItem != null) {
            editMenuItem.setEnabled(editing);
            editMenuItem.setVisible(editing);
        }
        if (doneMenuItem != null) {
            doneMenuItem.setEnabled(!editing);
            doneMenuItem.setVisible(!editing);
        }
    }


    public boolean isEditing() {
        return editing;
    }


    private void setEditing(boolean editing) {
        // The guard stops repeated menu taps from posting duplicate events and invalidating the
        // menu again.
        if (this.editing != editing) {
            this.editing = editing;
            postEditState(this.editing);
            getActivity().invalidateOptionsMenu();
        }
    }


    @Override
    public void onPageSelected(int i) {
        super.onPageSelected(i);
        // Selecting another page always leaves edit mode, which posts an event with editing false.
        if (editing) {
            setEditing(false);
        }
    }


    private static class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * Resolved once when the class is initialised; its length gives the page count, which is
         * two.
         */
        private static String[] TITLES;
        static {
            TITLES = new String[] {ViewUtils.getString(R.string.sets), ViewUtils.getString(R.string.drafts)};
        }


        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            return createFragment(position);
        }


        private Fragment createFragment(int position) {
            // Position 0 creates the sets list and any other position creates the drafts list.
            return position == 0 ? OpenSetFragment.newInstance(true) : OpenSetFragment.newInstance(false);
        }


        @Override
        public int getCount() {
            return TITLES.length;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

    }
}
