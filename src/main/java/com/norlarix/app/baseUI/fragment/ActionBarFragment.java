/*
 * Saves the host activity's action bar state the first time a non-dialog fragment sets up the bar.
 * Subclasses call showMenu() to switch the bar into up-navigation mode, and the saved state is put
 * back when the view is destroyed. setupActionBar() captures display options, drawer indicator,
 * tab visibility and custom view once, guarded by initialized. restoreActionBar() writes them back
 * along with the floating action menu id. Dialog-hosted instances skip both steps, and the tab
 * strip is shown or hidden by whether a TabbedFragment sits in this fragment's parent chain.
 */
package com.norlarix.app.baseUI.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.BaseDrawerActivity;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;

public abstract class ActionBarFragment extends BaseFragment {

    /**
     * True while showMenu() has put the bar into up-navigation mode; restoreActionBar() clears it
     * so the next showMenu() applies again.
     */
    protected boolean menuActive = false;
    protected ActionBar actionBar;
    protected boolean originalTabsVisible;
    protected boolean originalHostFlag;
    protected View customView;
    protected int originalDisplayOptions;

    /**
     * Display options read by showMenu() just before it overrides them; -1 until then.
     */
    private int savedDisplayOptions = -1;
    /**
     * Floating action menu id to put back on restore; -1 means none, and restore then passes 0 to
     * the activity.
     */
    private int fabMenuId;
    private boolean initialized = false;
    private boolean isDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the menu id across recreation; a fresh start begins at -1.
        if (savedInstanceState != null && savedInstanceState.containsKey("ORIGINAL_FAB_MENU_ID_KEY")) {
            fabMenuId = savedInstanceState.getInt("ORIGINAL_FAB_MENU_ID_KEY", -1);
        } else {
            fabMenuId = -1;
        }
        // A non-null dialog marks this instance as dialog-hosted, which skips the options menu,
        // the action bar setup and the restore.
        if (getDialog() != null) {
            isDialog = true;
        }
        if (!isDialog) {
            setHasOptionsMenu(hasActionBarMenu());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ORIGINAL_FAB_MENU_ID_KEY", fabMenuId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (!isDialog) {
            // The cast requires the host activity to be a PVActionBarActivity.
            actionBar = ((PVActionBarActivity) getActivity()).getSupportActionBar();
            setupActionBar();
        }
        super.onActivityCreated(savedInstanceState);

        // The tab strip is visible only when this fragment or an ancestor is a TabbedFragment;
        // this runs for dialog instances too.
        TabLayout layout = (TabLayout) getActivity().findViewById(R.id.tabs);
        if (layout != null) {
            if (isInTabbedFragment()) {
                layout.setVisibility(View.VISIBLE);
            } else {
                layout.setVisibility(View.GONE);
            }
        }

    }

    protected boolean setupActionBar() {
        boolean setupPerformed = false;
        PVActionBarActivity activity = (PVActionBarActivity) getActivity();
        if (activity != null) {
            // The menu id is refreshed from the activity on every call with an attached activity,
            // even when the other state was already captured.
            fabMenuId = activity.getFabMenuId();
            // Originals are captured only once, so a later call cannot overwrite them with values
            // this fragment set itself.
            if (!initialized) {
                if (actionBar == null) {
                    actionBar = activity.getSupportActionBar();
                }
                originalDisplayOptions = actionBar.getDisplayOptions();
                if (activity instanceof BaseDrawerActivity) {
                    originalHostFlag = ((BaseDrawerActivity) activity).isDrawerIndicatorShown();
                }
                TabLayout layout = (TabLayout) activity.findViewById(R.id.tabs);
                if (layout != null)
                    originalTabsVisible = layout.getVisibility() == View.VISIBLE;
                initialized = true;
                customView = actionBar.getCustomView();
                setupPerformed = true;

            }
        }
        return setupPerformed;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (!isDialog) {
            restoreActionBar();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The home (up) button pops the activity's fragment back stack instead of using the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    protected boolean restoreActionBar() {
        boolean restarted = false;
        PVActionBarActivity activity = (PVActionBarActivity) getActivity();
        if (activity != null) {
            if (fabMenuId != -1) {
                activity.setFabMenu(fabMenuId);
            } else {
                activity.setFabMenu(0);
            }
            // Needs actionBar to have been set by onActivityCreated, setupActionBar or showMenu.
            actionBar.setDisplayOptions(originalDisplayOptions);

            TabLayout layout = (TabLayout) activity.findViewById(R.id.tabs);
            if (layout != null)
                layout.setVisibility(originalTabsVisible ? View.VISIBLE : View.GONE);
            if (activity instanceof BaseDrawerActivity)
                ((BaseDrawerActivity) activity).setDrawerIndicator(originalHostFlag);

            // The captured custom view is re-attached, filling the bar in both directions.
            if (customView != null) {
                actionBar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            }

            menuActive = false;
            restarted = true;
        }
        return restarted;
    }

    /**
     * Subclasses return false to keep the fragment out of the options menu; it is read once in
     * onCreate and only for non-dialog instances.
     */
    protected boolean hasActionBarMenu() {
        return true;
    }

    protected void showMenu() {

        // Repeated calls do nothing until restoreActionBar() clears menuActive.
        if (!menuActive) {
            if (!initialized) {
                setupActionBar();
                initialized = true;
            }
            PVActionBarActivity activity = (PVActionBarActivity) getActivity();
            if (actionBar == null)
                actionBar = activity.getSupportActionBar();
            savedDisplayOptions = actionBar.getDisplayOptions();
            // Keeps only home, up arrow and title, dropping every other display flag, such as a
            // custom view.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

            // The drawer toggle is hidden so the up arrow shows instead.
            if (activity instanceof BaseDrawerActivity)
                ((BaseDrawerActivity) activity).setDrawerIndicator(false);

            menuActive = true;
        }
    }

    protected void onSubPageReset() {

    }


    public boolean isDialog() {
        return isDialog;
    }

    /**
     * Returns true if this fragment is a TabbedFragment or if walking getParentFragment() upward
     * reaches one; it stops with false at the top of the chain.
     */
    private boolean isInTabbedFragment() {
        boolean hasParent = true;
        if (!(this instanceof TabbedFragment)) {
            Fragment fragment = this;
            while (!(fragment instanceof TabbedFragment)) {
                if (fragment != null && fragment.getParentFragment() != null)
                    fragment = fragment.getParentFragment();
                else {
                    hasParent = false;
                    break;
                }

            }
        }
        return hasParent;
    }

}
