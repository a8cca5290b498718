/*
 * Displays the signed-in user's mailbox as a pull-to-refresh list backed by MailboxAdapter. The
 * data source is the current user's mailbox from AccountSession. Swiping down loads a fresh first
 * page and swaps it in when it has items, then stops the spinner and refreshes unread counts.
 * onFooterAttached opens the thread at the bound position, clears its unread count locally, and
 * refreshes the user's unread counts half a second later.
 */
package com.norlarix.app.profile;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.baseUI.adapter.GroupedAdapter;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.fragment.DataListFragment;
import com.norlarix.app.baseUI.widgets.recycler_view.GridSpacingDecoration;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.Message;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.ViewUtils;

public class MailboxFragment extends DataListFragment<Message> implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout refreshLayout;

    @Override
    public HeaderFooterRecyclerAdapter createAdapter() {
        return createGroupedAdapter();
    }

    @Override
    protected EntityDataSource<Message, DataSourceItem> createDataSource() {
        // The list reads directly from the mailbox object of the user signed in when the data
        // source is created.
        return AccountSession.getCurrentUser().getMailbox();
    }

    @Override
    protected void initViews(View rootView, Bundle saved) {
        super.initViews(rootView, saved);
        //list
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(GridSpacingDecoration.create(getActivity(),
                R.dimen.separator_height_micro));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        //pull to refresh layout
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.pull_to_refresh_recyclerview_fragment;
    }

    public GroupedAdapter createGroupedAdapter() {
        return new MailboxAdapter(this.dataSource, getActivity());
    }

    @Override
    protected String getEmptyText() {
        return PVApplication.getInstance().getString(R.string.no_messages);
    }

    @Override
    public void onFooterAttached(View footer, final int bindPos) {
        // bindPos is used as an index into the data source. A missing item, or one with no sender
        // (the rows MailboxAdapter hides), is ignored.
        Message item = dataSource.get(bindPos);
        if (item == null || item.getSender() == null) {
            return;
        }
        // The unread count is zeroed before notifyDataSetChanged, so the row loses its blue date
        // highlight at once.
        item.setNewMessageCount(0);
        PVSubActionActivity.startMessages((PVActionBarActivity) getActivity(), item.getSender(), false);
        getAdapter().notifyDataSetChanged();
        // The Handler posts to the current thread's looper after 500 ms. The user is checked again
        // because they may have signed out in the meantime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AccountSession.getCurrentUser() != null) {
                    AccountSession.getCurrentUser().refreshUnreadCounts(null);
                }
            }
        }, 500);
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    protected int getActionBarLayoutId() {
        return 0;
    }

    @Override
    protected boolean hasActionBarMenu() {
        return false;
    }

    @Override
    public void onRefresh() {
        // A new first page replaces the current list; an empty
        // result only shows a toast.
        dataSource.loadFresh(new PageListener<Message, DataSourceItem>() {
            @Override
            public void onPageRefreshed(EntityDataSource<Message, DataSourceItem> dataSource) {
                // The spinner is only stopped here; the onPageLoaded callbacks leave it alone.
                refreshLayout.setRefreshing(false);
                if (AccountSession.getCurrentUser() != null) {
                    AccountSession.getCurrentUser().refreshUnreadCounts(null);
                }
            }

            @Override
            public void onPageLoaded(EntityDataSource<Message, DataSourceItem> dataSource) {
            }

            @Override
            public void onPageLoaded(EntityDataSource<Message, DataSourceItem> dataSource, boolean successful) {
                // The dataSource parameter shadows the field, which is why the
                // MailboxFragment.this qualifiers are needed. A null page counts the same as a
                // total count of 0.
                if (dataSource != null && dataSource.getTotalCount() != 0) {
                    MailboxFragment.this.dataSource.resetFrom(dataSource);
                    MailboxFragment.this.scheduleRefresh();
                } else {
                    ViewUtils.showToast(R.string.refresh_stream_no_new_data, getActivity());
                }
            }
        });
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public String getPageName() {
        return "mailbox";
    }
}
