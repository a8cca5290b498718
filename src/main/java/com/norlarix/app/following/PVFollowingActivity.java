/*
 * Shows the following screen. onCreate hands setup to ActivityUtils.runWithCallback with a
 * FollowingInitCallback that carries the saved state, then sets the action bar title. The
 * overrides give the base activity the FOLLOWING navigation section, its menu item id and the page
 * name.
 */
package com.norlarix.app.following;

import android.os.Bundle;

import com.norlarix.R;
import com.norlarix.app.base.BaseActivity;
import com.norlarix.app.baseUI.activity.BaseNavigation;
import com.norlarix.utils.ActivityUtils;

public class PVFollowingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.runWithCallback(this, new FollowingInitCallback(this, savedInstanceState));
        getSupportActionBar().setTitle(getString(R.string.following));
    }

    @Override
    protected BaseNavigation.NavigationSection getNavigationSection() {
        return BaseNavigation.NavigationSection.FOLLOWING;
    }

    @Override
    protected int getNavigationItemId() {
        return R.id.navigation_item_following;
    }

    @Override
    public String getPageName() {
        return "following";
    }
}
