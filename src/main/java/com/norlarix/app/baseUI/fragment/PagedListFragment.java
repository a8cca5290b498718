/*
 * Backs an adapter-based list with an EntityDataSource, restoring it from arguments or saved state
 * and observing it as an item listener. Added or loaded items trigger a redraw that sets the
 * loading header or footer and notifies the adapter on the UI thread. A redraw asked for before
 * the activity or list view exists only sets pendingRefresh, which initViews later uses to redraw
 * once the views are built.
 */
package com.norlarix.app.baseUI.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;

import com.norlarix.R;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.ItemListener;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.Entity;
import com.norlarix.utils.DataSourceRegistry;
import com.norlarix.utils.events.Events;

import java.util.List;

public abstract class PagedListFragment<E extends Entity> extends BaseListFragment implements
        PageListener<E, DataSourceItem>, ItemListener<E, DataSourceItem> {
    protected EntityDataSource<E, DataSourceItem> dataSource;

    protected boolean loading = false;

    // set when a refresh was requested before the views existed
    private boolean pendingRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments take priority over saved state.
        Bundle initState = getArguments() != null ? getArguments() : savedInstanceState;
        if (initState != null) {
            this.dataSource = (EntityDataSource<E, DataSourceItem>) DataSourceRegistry.getInstance()
                    .restoreSource(initState);
        }
        setupDataSource();
    }

    /**
     * Moves the observer from the current source to the one createDataSource() returns, and loads
     * the range 0 to 29 only when that source has a non-empty name.
     */
    protected void setupDataSource() {
        if (this.dataSource != null) {
            this.dataSource.removeObserver((ItemListener<E, DataSourceItem>) this);
        }
        this.dataSource = createDataSource();
        if (this.dataSource != null) {
            this.dataSource.addObserver((ItemListener<E, DataSourceItem>) this);
            if (!TextUtils.isEmpty(this.dataSource.getName())) {
                this.dataSource.loadRange(0, 29, this);
            }
        }
    }

    protected EntityDataSource<E, DataSourceItem> createDataSource() {
        return this.dataSource;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only a source that already holds items is redrawn on start; an empty one is left alone.
        if (this.dataSource != null && this.dataSource.getTotalCount() > 0) {
            reload();
        }
    }

    public void onEvent(Events.LoadEvent event) {

        // An empty source loads its first page, while a populated one loads its next page with no
        // page listener.
        if (event.refresh && this.dataSource != null) {

            if (this.dataSource.getTotalCount() == 0) {
                this.dataSource.loadRange(0, 29, this);
            } else {
                // The cast selects the PageListener overload for the null argument.
                this.dataSource.loadNextPage((PageListener<E, DataSourceItem>) null);
            }
        }
    }

    @Override
    protected void initViews(View rootView, Bundle inState) {
        super.initViews(rootView, inState);
        if (pendingRefresh) {
            scheduleRefresh(true);
        }
    }

    /**
     * Without an activity there is no UI thread to post to, so the request is only recorded in
     * pendingRefresh.
     */
    public void scheduleRefresh(final boolean refresh) {

        FragmentActivity activity = getActivity();
        if (activity == null) {
            this.pendingRefresh = true;
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PagedListFragment.this.updateView(refresh);
                }
            });
        }
    }

    private void updateView(boolean refresh) {

        // Views not built yet: the redraw is deferred the same way. Otherwise it assumes
        // dataSource is non-null.
        if (listView == null) {
            this.pendingRefresh = true;
        } else {
            // With more to load, loading adds the header and otherwise the footer; with nothing
            // more, loading removes the header and otherwise the footer.
            if (dataSource.canLoadMore()) {
                if (loading) {
                    addHeaderIfNeeded();
                } else {
                    addFooterIfNeeded();
                }
            } else if (loading) {
                removeHeaderView();
            } else {
                removeFooterView();
            }

            BaseAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected int getHeaderLayoutId() {

        // Loading gives the loading layout to the header and 0 to the footer; otherwise the
        // reverse.
        return this.loading ? getLoadingLayoutId() : 0;
    }

    protected int getLoadingLayoutId() {
        return R.layout.list_loading_view;
    }

    @Override
    protected int getFooterLayoutId() {

        return this.loading ? 0 : getLoadingLayoutId();
    }

    @Override
    public void onPageLoaded(EntityDataSource<E, DataSourceItem> source) {
    }

    @Override
    public void onPageLoaded(EntityDataSource<E, DataSourceItem> source, boolean itemsAdded) {

        // Only an empty result redraws from this callback.
        if (source.getTotalCount() == 0) {
            scheduleRefresh(true);
        }
    }

    @Override
    public void onPageRefreshed(EntityDataSource<E, DataSourceItem> source) {
    }

    @Override
    public void onItemsAdded(EntityDataSource<E, DataSourceItem> source, List<E> items,
                             int pageNumber) {

        // Redraws the whole list; pageNumber is not used.
        reload();
    }

    @Override
    public void onItemsChanged(EntityDataSource<E, DataSourceItem> source, List<E> items,
                               int pageNumber) {
    }

    @Override
    public void onItemsLoaded(EntityDataSource<E, DataSourceItem> source, List<E> items) {

        reload();
    }

    @Override
    public void onItemsCleared(EntityDataSource<E, DataSourceItem> source) {

    }

    /**
     * Reload passes false, while the empty-page and pending paths pass true.
     */
    public void reload() {
        scheduleRefresh(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (this.dataSource != null) {
            this.dataSource.removeObserver((ItemListener<E, DataSourceItem>) this);
        }
    }

    @Override
    public String getPageName() {
        return "list view";
    }
}
