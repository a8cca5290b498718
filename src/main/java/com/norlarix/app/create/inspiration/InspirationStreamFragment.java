/*
 * Vertical stream fragment for the inspiration screens that hides the action-bar menu, uses the
 * inspiration list layout, and resets its data source when a refresh event arrives.
 */
package com.norlarix.app.create.inspiration;

import android.os.Bundle;
import android.view.View;

import com.norlarix.R;
import com.norlarix.app.feeds.VerticalStreamFragment;
import com.norlarix.model.Entity;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.events.Events;

public class InspirationStreamFragment<E extends Entity> extends VerticalStreamFragment<E> {

    @Override
    protected void initViews(View view, Bundle bundle) {
        super.initViews(view, bundle);
    }

    @Override
    protected boolean hasActionBarMenu() {
        return false;
    }

    /**
     * Receives each RefreshEvent on the main thread. It takes effect only for a signed-in user
     * whose data source has already been set up.
     */
    public void onEventMainThread(Events.RefreshEvent e) {
        resetDataSource();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.inspiration_detail_recyclerview_fragment;
    }

    private void resetDataSource() {
        if (AccountSession.isLoggedIn() && dataSource != null) {
            dataSource.reset();
            // The header is set up again after the reset so that it follows the emptied source.
            setupHeaderView();
        }
    }
}
