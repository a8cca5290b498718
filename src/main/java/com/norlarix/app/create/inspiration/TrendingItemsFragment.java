/*
 * Trending-items tab: an inspiration stream that shows trend rows from TrendingStreamAdapter, with
 * its own empty text, a loading footer, the shared inspiration layout and no action-bar menu,
 * while refresh handling comes from InspirationStreamFragment.
 */
package com.norlarix.app.create.inspiration;

import android.view.View;

import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;

public class TrendingItemsFragment extends InspirationStreamFragment {

    public static TrendingItemsFragment newInstance() {
        return new TrendingItemsFragment();
    }

    @Override
    protected String getEmptyText() {
        return getContext().getString(R.string.no_trending_items);
    }

    @Override
    protected int getFooterLayoutId() {
        return getLoadingLayoutId();
    }

    /**
     * The footer also uses this layout, so changing it changes both the loading view and the
     * footer.
     */
    @Override
    protected int getLoadingLayoutId() {
        return R.layout.loading_dialog;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.inspiration_detail_recyclerview_fragment;
    }

    @Override
    protected boolean hasActionBarMenu() {
        return false;
    }

    /**
     * Nothing needs to be set up on the footer when it is attached.
     */
    @Override
    public void onFooterAttached(View footer, int position) {

    }

    @Override
    protected HeaderFooterRecyclerAdapter createAdapter() {
        TrendingStreamAdapter adapter = new TrendingStreamAdapter(getContext());
        return adapter;
    }
}
