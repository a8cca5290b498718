/*
 * Shows open contests in a vertical list. The base recycler fragment drives loading and binding
 * through the adapter returned by createAdapter, and this class supplies the layout, the spacing
 * decoration, the empty-list text and a loading footer. The adapter is built with a request bundle
 * that holds the current user id and a filter asking only for open contests.
 */
package com.norlarix.app.create.inspiration;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.fragment.RecyclerFragment;
import com.norlarix.app.baseUI.widgets.recycler_view.GridSpacingDecoration;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.json.JsonObject;

public class ContestFragment extends RecyclerFragment {

    public static ContestFragment newInstance() {
        return new ContestFragment();
    }

    @Override
    protected void initViews(View view, Bundle bundle) {
        super.initViews(view, bundle);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The four dimension resources go to the spacing decoration in the order its factory takes
        // them, and the horizontal padding resource fills both the first and the third slot.
        recyclerView.addItemDecoration(GridSpacingDecoration.create(getActivity(), R.dimen.inspiration_list_menu_horizontal_padding,
                R.dimen.inspiration_list_view_divider_height, R.dimen.inspiration_list_menu_horizontal_padding,
                R.dimen.inspiration_list_item_bottom_margin));
    }

    @Override
    protected String getEmptyText() {
        return getContext().getString(R.string.no_open_contests);
    }

    @Override
    protected int getFooterLayoutId() {
        return getLoadingLayoutRes();
    }

    /**
     * A separate hook lets a subclass swap the footer layout without overriding getFooterLayoutId.
     */
    protected int getLoadingLayoutRes() {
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
     * Left empty because the footer needs no setup beyond its inflated layout.
     */
    @Override
    public void onFooterAttached(View footer, int position) {

    }

    @Override
    protected HeaderFooterRecyclerAdapter createAdapter() {
        JsonObject filters = new JsonObject();
        // The open flag is sent as the number 1 rather than as a boolean.
        filters.putNumber("open", 1);

        JsonObject bundle = new JsonObject()
                .putValue("id", AccountSession.getCurrentUserId())
                .putObject("filter", filters);
        ContestStreamAdapter adapter = new ContestStreamAdapter(getContext(), bundle);
        return adapter;
    }
}
