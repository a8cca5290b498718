/*
 * Holds the brand, color and display-URL facet arrays of a search response and turns them into
 * string lists. parseResponse reads one of two response shapes: "result.filters", whose facet
 * entries each carry an "items" array, or "content.facets", whose arrays are stored directly. The
 * arrays are kept as raw JSON and converted only when a getter runs, so brands and display URLs
 * are filtered and sorted again on each call.
 */
package com.norlarix.model.filter;

import android.text.TextUtils;

import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchFacets implements Serializable {
    // Values starting with a letter sort before the others, then case-insensitively.
    private static Comparator<String> valueOrder = new Comparator<String>() {
        @Override
        public int compare(String lValue, String rValue) {
            // The 'A'..'z' range also admits the six ASCII symbols between 'Z' and 'a'. Example:
            // "apple" vs "3M": head is in range and head2 is not, so the inner test fails and -1
            // puts "apple" first. Two in-range heads or two out-of-range heads fall through to
            // compareToIgnoreCase. charAt(0) needs non-empty values, which the getters ensure by
            // dropping empties first.
            char head = lValue.charAt(0);
            char head2 = rValue.charAt(0);
            if ((head >= 'A' && head <= 'z') || (head2 < 'A' || head2 > 'z')) {
                return (head2 >= 'A' && head2 <= 'z') || (head < 'A' || head > 'z') ? lValue.compareToIgnoreCase(rValue) : -1;
            }
            return 1;
        }
    };
    private JsonArray brands;
    private JsonArray colors;
    private JsonArray displayUrls;

    /**
     * All three arrays stay null here, so each getter returns an empty list until parseResponse
     * runs.
     */
    public SearchFacets() {
    }

    public SearchFacets(JsonObject response) {
        parseResponse(response);
    }

    public void parseResponse(JsonObject json) {
        // json must be non-null. A present "result" selects the filters shape, and the content
        // shape is read only when it is absent.
        JsonObject result = json.getJsonObject("result");
        if (result != null) {
            parseFilters(result.getJsonObject("filters"));
        } else {
            parseFacets(json.getJsonObject("content"));
        }
    }

    public List<String> getBrands() {
        List<String> result = new ArrayList();
        if (this.brands != null) {
            for (int i = 0; i < this.brands.size(); i++) {
                String brand = this.brands.getJsonObject(i).getString("value");
                if (!TextUtils.isEmpty(brand)) {
                    result.add(brand);
                }
            }
            // The sort sits inside the null check, so a missing array gives an empty, unsorted
            // list.
            Collections.sort(result, valueOrder);
        }
        return result;
    }

    public List<String> getDisplayUrls() {
        List<String> result = new ArrayList();
        if (this.displayUrls != null) {
            for (int i = 0; i < this.displayUrls.size(); i++) {
                String displayUrl = this.displayUrls.getJsonObject(i).getString("value");
                if (!TextUtils.isEmpty(displayUrl)) {
                    result.add(displayUrl);
                }
            }
            Collections.sort(result, valueOrder);
        }
        return result;
    }

    public List<String> getColors() {
        List<String> result = new ArrayList();
        if (this.colors != null) {
            for (int i = 0; i < this.colors.size(); i++) {
                // Unlike the other getters, empty values are kept and no sort is applied, so order
                // follows the response.
                result.add(this.colors.getJsonObject(i).getString("value"));
            }
        }
        return result;
    }

    private void parseFilters(JsonObject filters) {
        if (filters != null) {
            JsonObject color = filters.getJsonObject("color");
            JsonObject brand = filters.getJsonObject("brand");
            JsonObject displayUrl = filters.getJsonObject("displayurl");
            // An absent facet entry leaves its field unchanged, so values from an earlier parse
            // survive.
            if (color != null) {
                this.colors = color.getJsonArray("items");
            }
            if (brand != null) {
                this.brands = brand.getJsonArray("items");
            }
            if (displayUrl != null) {
                this.displayUrls = displayUrl.getJsonArray("items");
            }
        }
    }

    private void parseFacets(JsonObject json) {
        if (json != null) {
            JsonObject facets = json.getJsonObject("facets");
            if (facets != null) {
                // In this shape display URLs are read from "host" instead of "displayurl", and
                // each element must still hold a "value" string.
                this.brands = facets.getJsonArray("brand");
                this.colors = facets.getJsonArray("color");
                this.displayUrls = facets.getJsonArray("host");
            }
        }
    }
}
