/*
 * Shows FollowingGroupsAdapter in a vertical list inside a swipe-to-refresh layout. The empty
 * state is the adapter's upsell header: setEmptyVisible expands or collapses it, and no separate
 * empty view is used. After a page refresh, a section listener expands the upsell when every
 * section has loaded with no content items. A JOIN action collapses the upsell and sets
 * refreshPending, and onResume then runs the refresh. onRefresh collapses the upsell, resets the
 * adapter and swaps in a listener that also stops the spinner.
 */
package com.norlarix.app.following;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.fragment.RecyclerFragment;
import com.norlarix.app.baseUI.widgets.recycler_view.GridSpacingDecoration;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.Entity;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.json.JsonObject;

public class FollowingGroupsFragment extends RecyclerFragment implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout refreshLayout;
    /**
     * Set by a JOIN event and consumed once by the next onResume.
     */
    private boolean refreshPending = false;

    public static FollowingGroupsFragment newInstance() {
        FollowingGroupsFragment contestsFragment = new FollowingGroupsFragment();
        return contestsFragment;
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        recyclerView.addItemDecoration(GridSpacingDecoration.create(
                getActivity(), R.dimen.inspiration_list_menu_horizontal_padding,
                R.dimen.inspiration_list_view_divider_height,  R.dimen.inspiration_list_menu_horizontal_padding,
                R.dimen.inspiration_list_item_bottom_margin,  1));

        // The layout comes from getLayoutId. onStart, onResume and onRefresh's listener all
        // dereference this field.
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);
        refreshLayout.setOnRefreshListener(this);

        if (adapter instanceof FollowingGroupsAdapter) {
            final FollowingGroupsAdapter groupsAdapter = (FollowingGroupsAdapter) adapter;

            groupsAdapter.setSectionListener(new PageListener<Entity, DataSourceItem>() {
                @Override
                public void onPageLoaded(EntityDataSource<Entity, DataSourceItem> source) { }

                @Override
                public void onPageLoaded(EntityDataSource<Entity, DataSourceItem> source, boolean hasMoreResults) { }

                @Override
                public void onPageRefreshed(EntityDataSource<Entity, DataSourceItem> source) {
                    // The getActivity check skips the update once the fragment is no longer
                    // attached. Empty means every section has loaded and there are 0 content
                    // items.
                    if (getActivity() != null && groupsAdapter.isAllLoaded() && groupsAdapter.getContentItemCount() == 0)
                        setEmptyVisible(true);
                }
            });
        }
    }

    @Override
    public void setEmptyVisible(boolean visible) {
        ((FollowingGroupsAdapter) adapter).setExpanded(visible);
    }

    public void onEventMainThread(Events.ActionEvent actionEvent) {
        // The upsell is hidden right away, but the reload waits for onResume.
        if (actionEvent.action == Entity.ActivityType.JOIN && adapter instanceof FollowingGroupsAdapter) {
            refreshPending = true;
            ((FollowingGroupsAdapter)adapter).setExpanded(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (refreshPending) {
            // The flag is cleared first so a pending join triggers exactly one refresh. The
            // spinner is turned on by hand because calling onRefresh directly does not show it.
            refreshPending = false;
            refreshLayout.setRefreshing(true);
            onRefresh();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears any spinner left over from an earlier refresh.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        if (adapter instanceof FollowingGroupsAdapter) {
            // The upsell is collapsed before the reset so it does not stay visible while the data
            // reloads.
            setEmptyVisible(false);
            ((FollowingGroupsAdapter) getAdapter()).reset();

            final FollowingGroupsAdapter groupsAdapter = ((FollowingGroupsAdapter) adapter);

            // Replaces the listener installed in initViews. This one also stops the spinner on
            // each page refresh, then re-expands the upsell if the result is empty.
            groupsAdapter.setSectionListener(new PageListener<Entity, DataSourceItem>() {
                @Override
                public void onPageLoaded(EntityDataSource<Entity, DataSourceItem> source) {

                }

                @Override
                public void onPageLoaded(EntityDataSource<Entity, DataSourceItem> source, boolean hasMoreResults) {

                }

                @Override
                public void onPageRefreshed(EntityDataSource<Entity, DataSourceItem> source) {
                    if (getActivity() != null) {
                        refreshLayout.setRefreshing(false);
                        if (groupsAdapter.isAllLoaded() && groupsAdapter.getContentItemCount() == 0)
                            setEmptyVisible(true);
                    }
                }
            });
        }
    }

    @Override
    protected String getEmptyText() {
        return PVApplication.getInstance().getString(R.string.no_group_activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.pull_to_refresh_recyclerview_fragment;
    }

    @Override
    protected int getFooterLayoutId() {
        return getLoadingLayout();
    }

    protected int getLoadingLayout() {
        return R.layout.loading_dialog;
    }

    @Override
    public void onFooterAttached(View footerView, int footerViewType) { }

    @Override
    public HeaderFooterRecyclerAdapter createAdapter() {
        // The adapter's sources are keyed by the user id at the time the adapter is created.
        return new FollowingGroupsAdapter(getContext(), new JsonObject().put("id", AccountSession.getCurrentUserId()));
    }

    @Override
    protected boolean hasActionBarMenu() {
        return false;
    }

    @Override
    public boolean handleBack() {
        return false;
    }
}
