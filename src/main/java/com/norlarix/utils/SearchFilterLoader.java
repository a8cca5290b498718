/*
 * Fetches search filter suggestions with one JSON request and adds SearchFilter objects to a list
 * and a map owned by the caller. On a response, loadSearchFilters passes each group under ac_data
 * to parseFilterItems: brand, displayurl and category_id, plus query when isPopular is set.
 * FilterCallback is invoked on the null-response, parsed and error paths to tell the caller that
 * loading has ended.
 */
package com.norlarix.utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.model.filter.SearchFilter;
import com.norlarix.model.filter.SearchFilter.SearchFilterType;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFilterLoader {

    /**
     * The hook the caller uses to learn that the request has finished.
     */
    public interface FilterCallback {
        public void onFinished();
    }

    public static void loadSearchFilters(String path, Map<String, Object> params,
            final List<SearchFilter> searchFilters,
            final Map<String, SearchFilter> filtersMap,
            final boolean isPopular,
            final FilterCallback callback) {
        JsonObjectRequest.request(path, params, new Response.Listener<JsonObject>() {

            @Override
            public void onResponse(JsonObject json) {
                // A null body ends the load with no filters added, but the callback is still
                // notified.
                if (json == null) {
                    if (null != callback) {
                        callback.onFinished();
                    }
                    return;
                }
                JsonObject ac_data = json.getJsonObject("ac_data");
                if (ac_data != null) {
                    // Groups are parsed in this order, so the list holds brands first, then
                    // display URLs, then categories and, if isPopular, queries.
                    parseFilterItems(searchFilters, filtersMap, ac_data, "brand", SearchFilterType.PVSearchFilterTypeBrand);
                    parseFilterItems(searchFilters, filtersMap, ac_data, "displayurl", SearchFilterType.PVSearchFilterTypeDisplayURL);
                    parseFilterItems(searchFilters, filtersMap, ac_data, "category_id", SearchFilterType.PVSearchFilterTypeCategory);
                    if (isPopular) {
                        parseFilterItems(searchFilters, filtersMap, ac_data, "query", SearchFilterType.PVSearchFilterTypeQuery);
                    }
                    if (null != callback) {
                        callback.onFinished();
                    }
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged, and the list and map keep what they already held.
                Logger.errorCaller("Error for items search filters");
                if (null != callback) {
                    callback.onFinished();
                }
            }
        });
    }

    private static void parseFilterItems(List<SearchFilter> filters, Map<String, SearchFilter> filtersMap, JsonObject acData, String filterType,
            SearchFilterType searchFilterType) {
        // A missing group is skipped; each element of the group's items array becomes one filter.
        JsonObject obj = acData.getJsonObject(filterType);
        if (obj != null) {
            JsonArray tempFilters = obj.getJsonArray("items");
            for (int i = 0; i < tempFilters.size(); i++) {
                JsonObject jso = tempFilters.getJsonObject(i);
                SearchFilter sf = new SearchFilter();
                Map<String, String> params = new HashMap<String, String>();
                // A category shows its label but filters by its value: label "Shoes" with value
                // "12" gives params {category_id: 12}. Other types use the value for both, so
                // brand value "red" gives label "red" and params {brand: red}.
                if (searchFilterType == SearchFilterType.PVSearchFilterTypeCategory) {
                    sf.setLabel(jso.getString("label"));
                    params.put(filterType, jso.getString("value"));
                } else {
                    sf.setLabel(jso.getString("value"));
                    params.put(filterType, sf.getLabel());
                }

                if (searchFilterType == SearchFilterType.PVSearchFilterTypeQuery) {
                }
                sf.setParams(params);
                sf.setFilterType(searchFilterType);
                filters.add(sf);
                // The map key is the lowercased label, so when labels differ only in case, the
                // last one added wins in the map while the list keeps them all.
                filtersMap.put(sf.getLabel().toLowerCase(), sf);
            }
        }
    }
}
