/*
 * Shows shop trends in a two-column grid and opens shop results for a trend's stored search.
 * onCreate sets the column count and takes the registry's default data source, and createAdapter
 * passes both to TrendGridAdapter.
 */
package com.norlarix.app.shop;

import android.os.Bundle;
import android.view.View;

import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.fragment.ColumnGridFragment;
import com.norlarix.model.TrendModel;
import com.norlarix.utils.DataSourceRegistry;
import com.norlarix.utils.analytics.AnalyticsTracker;

public class TrendsFragment extends ColumnGridFragment<TrendModel> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        columns = 2;
        dataSource = DataSourceRegistry.getInstance().getDefaultSource();
        setupHeaderView();
    }

    @Override
    public String getPageName() {
        return "";
    }

    @Override
    protected HeaderFooterRecyclerAdapter createAdapter() {
        return new TrendGridAdapter(dataSource, columns, getActivity());
    }

    @Override
    public void onFooterAttached(View v, int position) {
        // The trend at the position supplies its own shop search filter set.
        TrendModel model = dataSource.get(position);

        // pass in filter parameters
        PVShopActivity activity = (PVShopActivity) getActivity();
        activity.showResults(model.getShopSearch());
        AnalyticsTracker.trackClick("shoptrend", model.getLabel());
    }

    @Override
    protected boolean hasActionBarMenu() {
        return false;
    }
}
