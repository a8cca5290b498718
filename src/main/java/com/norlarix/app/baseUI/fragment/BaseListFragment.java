/*
 * Base for fragments that show a ListView with an optional header, footer and empty view.
 * initViews binds the list from the layout and adds the header and footer a subclass asks for
 * through nonzero layout ids. It then sets the adapter from createAdapter and registers this
 * fragment as the item click listener. The headerView and footerView fields also mark a view as
 * already added, so each add method puts at most one view on a given list. Each add or remove
 * keeps the empty view's visibility as it was. Subclasses supply the adapter and the click
 * handling.
 */
package com.norlarix.app.baseUI.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.PVApplication;

public abstract class BaseListFragment extends SubPageFragment implements AdapterView.OnItemClickListener {
    private View headerView;
    private View footerView;
    protected ListView listView;
    private BaseAdapter adapter;
    protected TextView emptyView;

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);
        View view = rootView.findViewById(android.R.id.list);
        if (view instanceof ListView) {
            // A different ListView instance means the views were rebuilt, so the old header and
            // footer references are dropped and the views get added again to the new list.
            if (view != listView) {
                headerView = null;
                footerView = null;
            }
            listView = (ListView) view;
        }
        // The header and footer go in before setAdapter, which older ListView versions require.
        addHeaderIfNeeded();
        addFooterIfNeeded();
        adapter = createAdapter();
        listView.setAdapter(adapter);
        emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        emptyView.setText(getEmptyText());
        listView.setEmptyView(emptyView);
        // The empty view starts hidden; the list shows it once the adapter reports no items.
        emptyView.setVisibility(View.GONE);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.default_list;
    }

    protected void addHeaderIfNeeded() {
        // A layout id of 0 means no header; a non-null headerView means it is already on this
        // list.
        if (getHeaderLayoutId() != 0 && headerView == null) {
            addHeaderView(getHeaderLayoutId());
        }
    }

    protected void addFooterIfNeeded() {
        if (getFooterLayoutId() != 0 && footerView == null) {
            addFooterView(getFooterLayoutId());
        }
    }

    protected String getEmptyText() {
        return PVApplication.getInstance().getString(R.string.no_results);
    }

    protected int getHeaderLayoutId() {
        return 0;
    }

    private void addHeaderView(int layout) {
        if (listView != null) {
            LayoutInflater inflater = (LayoutInflater) PVApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            headerView = inflater.inflate(layout, null);
            final View emptyView = listView.getEmptyView();
            if (emptyView != null) {
                // Adding a header can make the ListView recompute the empty view's visibility, so
                // the value is saved and put back afterwards; the false flag makes the header not
                // selectable.
                int visibility = emptyView.getVisibility();
                listView.addHeaderView(headerView, null, false);
                emptyView.setVisibility(visibility);
            } else {
                listView.addHeaderView(headerView, null, false);
            }
        }
    }

    protected int getFooterLayoutId() {
        return 0;
    }

    private void addFooterView(int layout) {
        if (listView != null) {
            LayoutInflater inflater = (LayoutInflater) PVApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            footerView = inflater.inflate(layout, null);
            View view = listView.getEmptyView();
            if (view != null) {
                int visibility = view.getVisibility();
                listView.addFooterView(footerView, null, false);
                view.setVisibility(visibility);
            } else {
                listView.addFooterView(footerView, null, false);
            }
        }
    }

    protected void removeHeaderView() {
        if (listView != null && headerView != null) {
            final View emptyView = listView.getEmptyView();
            if (emptyView != null) {
                int visibility = emptyView.getVisibility();
                listView.removeHeaderView(headerView);
                emptyView.setVisibility(visibility);
            } else {
                listView.removeHeaderView(headerView);
            }
            headerView = null;
        }
    }

    protected void removeFooterView() {
        if (listView != null && footerView != null) {
            // ListView only wraps its adapter in a HeaderViewListAdapter when headers or footers
            // were added. footerView is cleared either way, so a later addFooterIfNeeded can add
            // the footer again.
            if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                View emptyView = listView.getEmptyView();
                if (emptyView != null) {
                    int visibility = emptyView.getVisibility();
                    listView.removeFooterView(footerView);
                    emptyView.setVisibility(visibility);
                } else {
                    listView.removeFooterView(footerView);
                }
            }
            footerView = null;
        }
    }

    /**
     * The index is a position in the adapter the ListView holds, which counts headers: with one
     * header, index 1 is the first data item. Returns null when there is no list or adapter.
     */
    protected Object getListItem(int index) {
        return listView != null && listView.getAdapter() != null ? listView.getAdapter().getItem(index) : null;
    }

    protected abstract BaseAdapter createAdapter();

    /**
     * Returns the adapter from createAdapter, not the header wrapper the list may use.
     */
    protected BaseAdapter getAdapter() {
        return adapter;
    }
}
