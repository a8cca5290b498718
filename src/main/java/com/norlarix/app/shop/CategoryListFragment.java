/*
 * Shows one shop tab's category list and opens search results for a chosen category. onCreate
 * reads the category type from the arguments, fills a static cache for types 1, 2 and 3 on first
 * use, and takes that type's list. createAdapter wraps the list, and onFooterAttached turns the
 * entry at the given position into a shop search filter set for the hosting PVShopActivity. The
 * cache is shared by every instance for the life of the process.
 */
package com.norlarix.app.shop;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.norlarix.AppConfig;
import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.fragment.RecyclerFragment;
import com.norlarix.model.filter.SearchFilter;
import com.norlarix.model.filter.SearchFilterSet;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.analytics.AnalyticsTracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryListFragment extends RecyclerFragment {
    /**
     * This map is static, so it outlives each fragment, and onCreate fills it with keys 1 to 3.
     */
    private static Map<Integer, List<SearchFilter>> categoriesCache = new HashMap<>(3);

    private List<SearchFilter> categories;
    private int category;

    /**
     * The category type goes into the arguments Bundle, so it survives the fragment being
     * recreated from saved state.
     */
    public static CategoryListFragment newInstance(int category) {
        CategoryListFragment f = new CategoryListFragment();
        Bundle args = new Bundle();
        args.putInt("CATEGORY", category);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            category = args.getInt("CATEGORY");
        }

        // The map is filled only when empty, so the raw resource is parsed once per process. Each
        // type uses the same resource and section name but its own tab set from
        // AppConfig.getTabsForType.
        if (categoriesCache.isEmpty()) {
            for (int categoryType : new int[]{1, 2, 3}) {
                List<SearchFilter> categories = ViewUtils2.loadSearchFilters(R.raw.editorcategories,
                        "Categories", AppConfig.getTabsForType(categoryType),
                        AppConfig.getNoCategories()).getAllValues();
                categoriesCache.put(categoryType, categories);
            }
        }

        // A category outside 1 to 3 finds no entry, and categories stays null.
        categories = categoriesCache.get(category);
    }

    @Override
    protected void initViews(View v, Bundle savedInstanceState) {
        super.initViews(v, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
    }

    @Override
    protected boolean hasActionBarMenu() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.shop_category_list_fragment;
    }

    @Override
    protected HeaderFooterRecyclerAdapter createAdapter() {
        return new CategoryListAdapter(getActivity(), categories);
    }

    @Override
    public void onFooterAttached(View v, int position) {
        // The position indexes the same list the adapter shows, so the filter matches the row.
        SearchFilterSet filterSet = SearchFilterSet.create("1.0/shop/search", categories.get(position));
        // This cast assumes PVShopActivity is the host, and any other host throws
        // ClassCastException.
        PVShopActivity activity = (PVShopActivity) getActivity();
        activity.showResults(filterSet);
        AnalyticsTracker.trackClick("shopcategory", filterSet.getFirstLabel());
    }
}
