/*
 * Hosts the shop result grid for one filter set. startWithFilters serializes the set under
 * FILTER_SET into the launch intent. onCreate hands the whole extras bundle to
 * ProductGridFragment, which uses the same key in its other factory.
 */
package com.norlarix.app.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.model.filter.SearchFilterSet;

public class PVShopResultGridActivity extends PVActionBarActivity {
    public static void startWithFilters(Context context, SearchFilterSet filterSet) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("FILTER_SET", filterSet);
        Intent intent = new Intent(context, PVShopResultGridActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The grid is added only on a fresh start. After recreation the existing fragment is
        // restored, and adding another would stack a second grid.
        if (savedInstanceState == null) {
            addFragment(ProductGridFragment.newInstance(getIntent().getExtras()),
                    "PVEntityRecyclerGridViewFragment");
        }
    }

    @Override
    public String getPageNamePrefix() {
        return "shop";
    }
}
