/*
 * Shop tab, which lists autocomplete suggestions filtered by the typed text and opens the shop
 * result grid on a click or on a submit. It does not page results itself. Suggestions are loaded
 * once per process into static storage shared by all instances; the loaded and loading flags keep
 * a second request from starting. pending names the newest instance waiting, which receives the
 * finished list. A QueryChangedEvent updates currentLabel and the filter, and SuggestionAdapter
 * shows currentLabel as an extra first row.
 */
package com.norlarix.app.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.common.base.Strings;
import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.adapter.FilterableArrayAdapter;
import com.norlarix.app.baseUI.fragment.SubPageFragment;
import com.norlarix.app.shop.PVShopResultGridActivity;
import com.norlarix.model.filter.SearchFilter;
import com.norlarix.model.filter.SearchFilterSet;
import com.norlarix.utils.DeviceInfo;
import com.norlarix.utils.SearchFilterLoader;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopSearchFragment extends SubPageFragment implements AdapterView.OnItemClickListener, SearchFilterLoader.FilterCallback {
    /**
     * Both caches are filled by SearchFilterLoader; openSearch looks up the map by the lowercased
     * query.
     */
    private static List<SearchFilter> cachedSuggestions = new ArrayList();
    private static Map<String, SearchFilter> suggestionCache = new HashMap();
    private static boolean loaded = false;
    private static volatile boolean loading = false;
    /**
     * Latest instance waiting for the suggestions; it receives them when loading ends.
     */
    private static ShopSearchFragment pending;
    /**
     * Per-instance array copy of cachedSuggestions, which backs the adapter.
     */
    private SearchFilter[] suggestions;
    private ListView listView;
    private FilterableArrayAdapter<SearchFilter> adapter;
    /**
     * An empty string means no typed-text row above the suggestions.
     */
    private String currentLabel = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(false);
        // Once a load has finished, a new instance copies the shared list instead of requesting it
        // again.
        if(!loaded) {
            this.fetchSuggestions();
        } else {
            this.suggestions = cachedSuggestions.toArray(new SearchFilter[cachedSuggestions.size()]);
        }

    }

    private void fetchSuggestions() {
        // pending is updated even while a load runs. If instance A starts the load and instance B
        // asks before it ends, B becomes pending, and A's callback forwards to B.
        pending = this;
        if(!loading) {
            loading = true;
            Map<String, Object> params = new HashMap();
            params.put(".cacheable", Integer.valueOf(1));
            params.put("inc_men", Integer.valueOf(1));
            params.put("ship_region", DeviceInfo.getCountryCode());
            // cachedSuggestions and suggestionCache are passed in to be filled, and this instance
            // is the callback.
            SearchFilterLoader.loadSearchFilters("autocomplete.shop", params, cachedSuggestions, suggestionCache, true, this);
        }

    }

    @Override
    public void onFinished() {
        // A callback that lands on an older instance is passed on to the pending one, which then
        // finishes the load, including the static flags.
        if(pending != null && pending != this) {
            pending.onFinished();
            return;
        }

        pending = null;
        // An empty result gives a zero-length array, so the adapter below is still created.
        if(cachedSuggestions.size() == 0) {
            this.suggestions = new SearchFilter[0];
        } else {
            this.suggestions = cachedSuggestions.toArray(new SearchFilter[cachedSuggestions.size()]);
        }

        loaded = true;
        loading = false;
        this.adapter = new com.norlarix.app.search.ShopSearchFragment.SuggestionAdapter(PVApplication.getInstance().getApplicationContext(), R.layout.default_text_list_item, this.suggestions);
        // With no list yet, the adapter waits; initViews attaches one built from suggestions once
        // views exist.
        if(this.listView != null) {
            this.listView.setAdapter(this.adapter);
        }

        // The list is filtered at once by the parent's current text.
        this.filterSuggestions(this.getParentQuery());
    }

    private void filterSuggestions(String query) {
        // Asking to filter before the load ends starts or joins the load, so the text is applied
        // when onFinished runs.
        if(!loaded) {
            this.fetchSuggestions();
        } else if(this.adapter != null && query != null) {
            this.adapter.getFilter().filter(query);
        }

    }

    private String getParentQuery() {
        Fragment parent = this.getParentFragment();
        if(parent instanceof SearchTabsFragment) {
            String initialQuery = ((SearchTabsFragment)parent).getSearchQuery();
            return initialQuery;
        } else {
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.filterSuggestions(this.getParentQuery());
    }

    @Override
    protected void initViews(View root, Bundle savedInstanceState) {
        super.initViews(root, savedInstanceState);
        this.listView = (ListView)root.findViewById(android.R.id.list);
        // With no suggestions yet, the list stays without an adapter until onFinished supplies
        // one.
        if(this.suggestions != null && this.suggestions.length > 0) {
            this.adapter = new com.norlarix.app.search.ShopSearchFragment.SuggestionAdapter(this.getActivity(), R.layout.default_text_list_item, this.suggestions);
            this.listView.setAdapter(this.adapter);
        }

        this.listView.setOnItemClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.search_results_list;
    }

    @Override
    protected int getActionBarLayoutId() {
        return 0;
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // The clicked row's label, with "" for a null filter or label; row 0 may be the typed-text
        // row.
        String keywords = this.getSuggestionText((SearchFilter)l.getAdapter().getItem(position));
        // firstNonNull turns a missing parent query into "".
        AnalyticsTracker.trackSrpClickQuery("thing", keywords, com.google.common.base.MoreObjects.firstNonNull(this.getParentQuery(), ""));
        this.openSearch(keywords);
    }

    private String getSuggestionText(SearchFilter filter) {
        return filter != null?(filter.getLabel() == null?"":filter.getLabel()):"";
    }

    public void openSearch(String query) {
        if(query != null) {
            SearchFilter filter;
            // A known suggestion keeps its own filter settings; other text becomes a plain query
            // filter with the text as both label and query.
            if(suggestionCache.containsKey(query.toLowerCase())) {
                filter = suggestionCache.get(query.toLowerCase());
            } else {
                filter = new SearchFilter();
                filter.setLabel(query);
                filter.getParams().put("query", query);
                filter.setFilterType(SearchFilter.SearchFilterType.PVSearchFilterTypeQuery);
            }

            SearchFilterSet filterSet = SearchFilterSet.create("1.0/shop/search", filter);
            PVShopResultGridActivity.startWithFilters(this.getActivity(), filterSet);
        }

    }

    public void onEventMainThread(Events.QueryChangedEvent event) {
        // There is no tab check here, so this list follows typing made on any tab; null text
        // becomes "", which removes the extra row.
        this.currentLabel = Strings.nullToEmpty(event.query);
        this.filterSuggestions(event.query);
    }

    public void onEventMainThread(Events.QuerySubmitEvent event) {
        // 2 is this fragment's pager position, so submits made on other tabs do not open a search.
        if(event.tabIndex == 2) {
            this.openSearch(event.query);
        }

    }

    // Shows the typed text as an extra first row above the suggestions
    private class SuggestionAdapter extends FilterableArrayAdapter {
        private SuggestionAdapter(Context context, int list_view, SearchFilter[] data) {
            super(context, list_view, data);
        }

        /**
         * With a typed text, row 0 is that text and every later row is shifted by one, so
         * suggestion 0 sits at row 1; without one, the rows are the suggestions.
         */
        public SearchFilter getItemAt(int position) {
            int echo = "".equals(ShopSearchFragment.this.currentLabel)?0:1;
            // Example: with currentLabel "abc", row 0 is a new filter labelled "abc" with
            // noRefinements set, and row 2 returns suggestion 1.
            return position < echo?new SearchFilter((new JsonObject()).put("label", ShopSearchFragment.this.currentLabel).put("noRefinements", true)):(SearchFilter)super.getItem(position - echo);
        }

        @Override
        public int getCount() {
            int count = super.getCount();
            // With three suggestions after filtering and text typed, the count is 4; with no text
            // it stays 3.
            return count + ("".equals(ShopSearchFragment.this.currentLabel)?0:1);
        }

        @Override
        public Object getItem(int position) {
            return this.getItemAt(position);
        }
    }
}
