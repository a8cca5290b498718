/*
 * Base for fragments that show a PVRecyclerView through a HeaderFooterRecyclerAdapter. initViews
 * inflates the header when getHeaderLayoutId is nonzero and creates the subclass adapter. It gives
 * the adapter the header view and footer layout and registers this fragment for attach callbacks.
 * Header and footer are then shown or hidden on the adapter, and setEmptyVisible switches the
 * optional empty view.
 */
package com.norlarix.app.baseUI.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.widgets.recycler_view.PVRecyclerView;

public abstract class RecyclerFragment extends SubPageFragment implements HeaderFooterRecyclerAdapter.OnItemAttachListener {
    private View headerView;
    protected PVRecyclerView recyclerView;
    protected HeaderFooterRecyclerAdapter adapter;

    protected TextView emptyView;

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);
        recyclerView = (PVRecyclerView) rootView.findViewById(R.id.recycler_view);
        // The header must exist before the adapter is made, so it can be handed over right after.
        setupHeaderView();
        adapter = createAdapter();
        if (headerView != null) {
            adapter.setHeaderView(headerView);
        }
        // A footer layout id of 0 is passed as is; showFooter and hideFooter do nothing in that
        // case.
        adapter.setFooterLayoutRes(getFooterLayoutId());
        adapter.setOnItemAttachListener(this);
        recyclerView.setAdapter(adapter);

        emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        // The layout may lack an empty view, so each use checks for null.
        if (emptyView != null) {
            emptyView.setText(getEmptyText());
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.recyclerview_fragment;
    }

    private void setupHeaderView() {
        // The header is inflated only once the recycler view was found, with no parent, so it
        // takes no layout params from one.
        if (recyclerView != null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            int headerLayoutId = getHeaderLayoutId();
            if (headerLayoutId != 0) {
                headerView = inflater.inflate(headerLayoutId, null);
            }
        }
    }

    @Override
    public void onHeaderAttached(View headerView, int pos) {

    }

    @Override
    public void onItemAttached(View itemView, int pos) {

    }

    protected View getHeaderView() {
        return headerView;
    }

    protected abstract HeaderFooterRecyclerAdapter createAdapter();

    public void setEmptyVisible(boolean visible) {
        if (emptyView != null) {
            emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected String getEmptyText() {
        return PVApplication.getInstance().getString(R.string.no_results);
    }

    protected int getHeaderLayoutId() {
        return 0;
    }

    protected void showHeader() {
        // Does nothing when no header was inflated.
        if (recyclerView != null && headerView != null) {
            adapter.setHeaderVisible(true);
        }
    }

    protected void showFooter() {
        if (recyclerView != null && getFooterLayoutId() != 0) {
            adapter.setFooterVisible(true);
        }
    }

    protected void hideHeader() {
        if (recyclerView != null && headerView != null) {
            adapter.setHeaderVisible(false);
        }
    }

    protected void hideFooter() {
        if (recyclerView != null && getFooterLayoutId() != 0) {
            adapter.setFooterVisible(false);
        }
    }

    protected int getFooterLayoutId() {
        return 0;
    }

    protected HeaderFooterRecyclerAdapter getAdapter() {
        return adapter;
    }
}
