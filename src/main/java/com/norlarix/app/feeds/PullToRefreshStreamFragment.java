/*
 * Vertical stream with swipe-to-refresh. A swipe, or a resume when RELOAD_ON_RESUME is set, calls
 * onRefresh. onRefresh loads a fresh page and swaps it into the data source only when it holds
 * items. The paused flag blocks toasts while the fragment is in the background and tells onResume
 * whether a pause came before.
 */
package com.norlarix.app.feeds;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Toast;

import com.norlarix.R;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.Entity;
import com.norlarix.utils.ViewUtils;

public class PullToRefreshStreamFragment<E extends Entity> extends VerticalStreamFragment<E>
        implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout refreshLayout;
    private boolean reloadOnResume = false;
    /**
     * Becomes true on each pause and goes back to false only in onPageRefreshed.
     */
    private boolean paused = false;

    @Override
    protected void initViews(View contentView, Bundle savedInstanceState) {
        super.initViews(contentView, savedInstanceState);
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.ptr_layout);
        refreshLayout.setOnRefreshListener(this);
        // The arguments must be non-null here.
        reloadOnResume = getArguments().getBoolean("RELOAD_ON_RESUME", false);
    }

    @Override
    protected boolean hasActionBarMenu() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.pull_to_refresh_recyclerview_fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after creation does not reload, because paused is still false. A later
        // resume, with the flag set, clears the source, shows the spinner and refreshes.
        if (paused && reloadOnResume) {
            dataSource.reset();
            refreshLayout.setRefreshing(true);
            onRefresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onRefresh() {
        dataSource.loadFresh(new PageListener<E, DataSourceItem>() {
            @Override
            public void onPageLoaded(EntityDataSource<E, DataSourceItem> d, boolean fromCache) {
                // A null or empty result keeps the current contents, and a toast appears only if
                // the fragment is not paused.
                if (d == null || d.getTotalCount() == 0) {
                    if (!paused) {
                        ViewUtils.showToast(R.string.refresh_stream_no_new_data, getActivity());
                    }
                } else {
                    // Non-empty fresh data replaces the source's contents.
                    dataSource.resetFrom(d);

                    if (!paused) {
                        ViewUtils.showToast(R.string.refresh_stream_yes_new_data, getActivity());
                    }
                }
            }

            @Override
            public void onPageLoaded(EntityDataSource<E, DataSourceItem> d) {
                // This single-argument callback shows a long toast with the generic error message.
                ViewUtils.showToast(R.string.refresh_stream_generic_error_message, Toast.LENGTH_LONG, getActivity());
            }

            @Override
            public void onPageRefreshed(EntityDataSource<E, DataSourceItem> d) {
                // Ends the refresh by hiding the spinner and clearing paused, so later toasts can
                // show again.
                refreshLayout.setRefreshing(false);
                paused = false;
                scheduleRefresh();
            }
        });
    }
}
