/*
 * A drawer-based screen that hosts the experiment list fragment and marks itself as the
 * experiments section in navigation.
 */
package com.norlarix.app.experiment;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.BaseDrawerActivity;

/**
 * The experiment view for use in the slide menu
 */
public class PVExperimentListActivity extends BaseDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).setScrollFlags(0);

        getSupportActionBar().setTitle(getString(R.string.experiments));

        // The fragment is added only on first creation; after recreation the restored fragment is
        // kept, so no duplicate is added.
        if (savedInstanceState == null) {
            setContentFragment(new ExperimentListFragment());
        }
    }

    @Override
    protected Section getNavigationSection() {
        return Section.EXPERIMENTS;
    }

    @Override
    protected int getNavigationItemId() {
        return R.id.navigation_item_experiments;
    }
}
