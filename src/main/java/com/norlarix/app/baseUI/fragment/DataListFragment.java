/*
 * Backs a recycler list with an EntityDataSource, restoring the source from the arguments or saved
 * state, observing it as an item listener and loading its first range when the fragment starts.
 * Source callbacks either update rows directly or post a full refresh, and each refresh first sets
 * the loading header or footer from whether more pages exist and whether loading is set.
 * setDataSource swaps sources at runtime, moving the observer from the old source to the new one
 * and reloading from the start.
 */
package com.norlarix.app.baseUI.fragment;

import android.os.Bundle;
import android.view.View;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.adapter.GroupedAdapter;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.ItemListener;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.Entity;
import com.norlarix.utils.DataSourceRegistry;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.events.Events;

import java.util.List;

public abstract class DataListFragment<E extends Entity> extends RecyclerFragment implements PageListener<E, DataSourceItem>, ItemListener<E, DataSourceItem> {
    protected EntityDataSource<E, DataSourceItem> dataSource;
    protected boolean loading = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments take priority over saved state, so a saved bundle is only read when the
        // fragment was created without arguments.
        Bundle initState = getArguments() != null ? getArguments() : savedInstanceState;
        if(initState != null) {
            dataSource = (EntityDataSource<E, DataSourceItem>) DataSourceRegistry.getInstance().restoreSource(initState);
        }
        setupHeaderView();
    }

    /**
     * Despite its name, this detaches the current source, replaces it with createDataSource() and
     * re-attaches, so a subclass override decides which source is observed; the default keeps the
     * restored one.
     */
    protected void setupHeaderView() {
        if(dataSource != null) {
            dataSource.removeObserver((ItemListener<E, DataSourceItem>) this);
        }
        dataSource = createDataSource();
        if(dataSource != null) {
            dataSource.addObserver((ItemListener<E, DataSourceItem>) this);
        }
    }

    protected EntityDataSource<E, DataSourceItem> createDataSource() {
        return dataSource;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (dataSource != null) {
            if (dataSource.hasQuery()) {
                setEmptyVisible(true);
            }
            // Requests the range 0 to 29 with this fragment as page listener, so the page
            // callbacks below decide when to redraw.
            dataSource.loadRange(0, 29, this);
        }
    }

    public void onEvent(Events.LoadEvent event) {
        if (event.refresh && dataSource != null) {
            if (dataSource.getTotalCount() == 0) {
                dataSource.loadRange(0, 29, this);
            } else {
                // The null is cast to PageListener to pick that overload; no page callback comes
                // back for this load.
                dataSource.loadNextPage((PageListener<E, DataSourceItem>) null);
            }
        }
    }

    public void scheduleRefresh() {

        ViewUtils.post(new Runnable() {
            @Override
            public void run() {
                refreshView();
            }
        });
    }

    /**
     * Needs dataSource to be non-null whenever recyclerView exists. With more to load, loading
     * shows the header and otherwise the footer; with nothing more, loading hides the header and
     * otherwise the footer.
     */
    private void updateViewState() {
        if(recyclerView != null) {
            if (dataSource.canLoadMore()) {
                if (loading) {
                    showHeader();
                } else {
                    showFooter();
                }
            } else if (loading) {
                hideHeader();
            } else {
                hideFooter();
            }
        }
    }

    private void refreshView() {
        updateViewState();
        HeaderFooterRecyclerAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getHeaderLayoutId() {
        // Header and footer use the same loading layout and exclude each other: loading gives it
        // to the header, otherwise the footer gets it.
        return loading ? getLoadingLayoutId() : 0;
    }

    protected int getLoadingLayoutId() {
        return R.layout.list_loading_view;
    }

    @Override
    protected int getFooterLayoutId() {
        return loading ? 0 : getLoadingLayoutId();
    }

    @Override
    public void onPageLoaded(EntityDataSource<E, DataSourceItem> source, boolean itemsAdded) {
        // Redraws only when the source is empty or has no more pages, which is when
        // updateViewState hides the loading row.
        if (source.getTotalCount() == 0 || !source.canLoadMore()) {
            scheduleRefresh();
        }
    }

    @Override
    public void onPageLoaded(EntityDataSource<E, DataSourceItem> source) {

    }

    @Override
    public void onPageRefreshed(EntityDataSource<E, DataSourceItem> source) {
        hideLoading();
        // Reads the count from the field, not from the passed source.
        setEmptyVisible(dataSource.getTotalCount() == 0);
    }

    @Override
    public void onItemsAdded(EntityDataSource<E, DataSourceItem> source, List<E> items, int startIndex) {
        updateViewState();
        // The count is clamped to what the source holds past startIndex. Example: 15 items at
        // startIndex 20 with a total of 30 notify 10 inserted rows.
        adapter.notifyItemsInserted(startIndex, Math.min(items.size(), source.getTotalCount() - startIndex));
    }

    @Override
    public void onItemsChanged(EntityDataSource<E, DataSourceItem> source, List<E> items, int startIndex) {
        // The source sends deletes here: the rows of the removed items go. With no data left, a
        // full redraw is used instead.
        if(dataSource != null && dataSource.getTotalCount() > 0) {
            updateViewState();
            // Each removal is at startIndex because later rows shift up after each one: 3 items at
            // index 5 remove row 5 three times.
            for (int i = 0; i < items.size(); i++) {
                adapter.notifyDataItemRemoved(startIndex);
            }
        } else {
            scheduleRefresh();
        }
    }

    @Override
    public void onItemsLoaded(EntityDataSource<E, DataSourceItem> source, List<E> items) {
        scheduleRefresh();
    }

    @Override
    public void onItemsCleared(EntityDataSource<E, DataSourceItem> source) {
        scheduleRefresh();
    }

    protected void setDataSource(EntityDataSource<E, DataSourceItem> dataSource, boolean clearExistingData) {
        // An equal source is ignored, so setting the same source twice neither reloads it nor adds
        // a second observer.
        if (this.dataSource == null || !this.dataSource.equals(dataSource)) {
            if (this.dataSource != null) {
                this.dataSource.removeObserver((ItemListener<E, DataSourceItem>) this);
            }
            this.dataSource = dataSource;

            final PVActionBarActivity activity = (PVActionBarActivity) getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.invalidateOptionsMenu();
                    }
                });
            }

            if (adapter != null) {
                ((GroupedAdapter) adapter).setSection(this.dataSource);
            }
            if (this.dataSource != null && this.dataSource.hasQuery()) {
                if (emptyView != null) {
                    emptyView.setVisibility(View.INVISIBLE);
                }
                if (clearExistingData && activity != null) {
                    activity.showLoading();
                }
            }
            if (this.dataSource != null) {
                this.dataSource.addObserver((ItemListener<E, DataSourceItem>) this);
                // The new source starts with the range 0 to 15, not the 0 to 29 used in onStart.
                this.dataSource.loadRange(0, 15, this);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (dataSource != null) {
            dataSource.removeObserver((ItemListener<E, DataSourceItem>) this);
        }
    }
}
