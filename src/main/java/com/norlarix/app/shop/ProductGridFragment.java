/*
 * Shows shop search results as a product grid and opens a product's detail screen when
 * onFooterAttached is called for its position. Both factories end in the Bundle factory, which
 * adds the grid options to the arguments alongside the filter set. The adapter is a
 * ThingPriceAdapter over the base class's data source and column count.
 */
package com.norlarix.app.shop;

import android.os.Bundle;
import android.view.View;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.DetailStreamActivity;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.adapter.ThingPriceAdapter;
import com.norlarix.app.baseUI.fragment.SearchResultsFragment;
import com.norlarix.model.Thing;
import com.norlarix.model.filter.SearchFilterSet;
import com.norlarix.utils.analytics.AnalyticsTracker;

public class ProductGridFragment extends SearchResultsFragment {
    public static ProductGridFragment newInstance(SearchFilterSet filterSet) {
        Bundle args = new Bundle();
        args.putSerializable("FILTER_SET", filterSet);

        return newInstance(args);
    }

    public static ProductGridFragment newInstance(Bundle args) {
        ProductGridFragment f = new ProductGridFragment();
        f.setArguments(args);

        // Sets two columns and the price overlay, allows filtering, and leaves back presses to the
        // host.
        args.putInt("NUMBER_OF_COLUMN_IN_GRID", 2);
        args.putBoolean("SHOW_PRICE_OVERLAY", true);
        args.putBoolean("CAN_FILTER",true);
        args.putBoolean("HANDLE_BACK_PRESS",false);
        return f;
    }

    @Override
    public void onFooterAttached(View v, int position) {
        // The position indexes the result data source, and a null entry does nothing.
        Thing thing = dataSource.get(position);

        if (thing != null) {
            Bundle bundle = new Bundle();
            // The click is tracked before the detail screen opens, and an empty string and an
            // empty Bundle are passed as the extra arguments.
            AnalyticsTracker.trackShopProductClick(thing);
            DetailStreamActivity.open(getActivity(), thing, "", bundle);
        }
    }

    @Override
    protected HeaderFooterRecyclerAdapter createAdapter() {
        return new ThingPriceAdapter(dataSource, columns, getActivity());
    }

    @Override
    protected boolean isForShopping(){
        return true;
    }

    @Override
    public void onClick(View v) {
        // The filter button is only tracked here, and super.onClick still runs for every view,
        // including the filter, so the base class's handling is kept.
        switch (v.getId()) {
            case R.id.filter:
                AnalyticsTracker.trackClick("filtershop","");
                break;
        }
        super.onClick(v);

    }
}
