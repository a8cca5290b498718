/*
 * The "Open" screen, which hosts OpenSetTabFragment. It is always started for a result with
 * request code 1025, optionally with a default tab index. That index is forwarded to the
 * fragment's arguments. getPageNamePrefix builds a page name from the fragment's edit state and
 * current tab.
 */
package com.norlarix.app.create.open;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;

public class PVOpenSetActivity extends PVActionBarActivity {

    /**
     * Stays 0 unless the starting intent carries DEFAULT_TAB_INDEX.
     */
    private int tabIndex = 0;


    public static void startFromFragment(FragmentActivity activity) {
        Intent i = new Intent(activity, PVOpenSetActivity.class);
        // Both starters use request code 1025, so the caller handles the result the same way
        // whichever one was used.
        activity.startActivityForResult(i, 1025);
    }

    public static void startWithTab(Activity activity, int index) {
        Intent i = new Intent(activity, PVOpenSetActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("DEFAULT_TAB_INDEX", index);
        i.putExtras(bundle);
        activity.startActivityForResult(i, 1025);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // A missing key also gives 0.
            tabIndex = bundle.getInt("DEFAULT_TAB_INDEX", 0);
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.open));
        // The fragment is added only on a fresh start; after recreation, the fragment manager
        // restores the existing one, so adding it again would duplicate it.
        if (savedInstanceState == null) {
            addOpenSetTabFragment();
        }

    }


    private void addOpenSetTabFragment() {
        OpenSetTabFragment openSetTabFragment = new OpenSetTabFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("DEFAULT_TAB_INDEX", tabIndex);
        openSetTabFragment.setArguments(bundle);
        // The tag must match the lookup in getPageNamePrefix, or that method always falls back
        // to "openSet".
        addFragment(openSetTabFragment, "PVOpenSetTabFragment");
    }


    @Override
    public String getPageNamePrefix() {
        // For example, editing on the drafts tab gives "openSet-edit-draft", and browsing the sets
        // tab gives "openSet-set".
        OpenSetTabFragment openSetTabFragment = (OpenSetTabFragment) findFragmentByTag("PVOpenSetTabFragment");
        if (openSetTabFragment == null) {
            return "openSet";
        }
        String viewType = "";
        if (openSetTabFragment.isEditing()) {
            viewType += "openSet-edit-";
        } else {
            viewType += "openSet-";
        }
        if (openSetTabFragment.isSetTab()) {
            viewType += "set";
        } else {
            viewType += "draft";
        }
        return viewType;
    }



}
