/*
 * Leaves the drawer screen with no section and no checked item, so navigateTo always opens the
 * picked section from here.
 */
package com.norlarix.app.baseUI.activity;

/**
 * A swipe-through stream screen beside the drawer. It is no section of its own: no drawer item is
 * checked and every section opens from it.
 */
public abstract class BaseStreamActivity extends BaseDrawerActivity {

    @Override
    protected Section getNavigationSection() {
        return null;
    }

    @Override
    protected int getNavigationItemId() {
        return 0;
    }
}
