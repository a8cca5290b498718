/*
 * Checks how SearchFilterSet turns picked and parsed filters into request parameters for
 * 1.0/shop/search and into labels. Brand, host, category and query stay as top-level keys. Colour,
 * price, sale and age are packed into one filter value sent as a JSON string. Every request also
 * carries the fixed brand_limit, host_limit and use_hex_color entries. A filter the user picks
 * overrides a parsed one of the same type until the pick is removed.
 */
package com.norlarix.search;

import com.norlarix.StandIn;
import com.norlarix.model.filter.SearchFilter;
import com.norlarix.model.filter.SearchFilter.PriceFilterRange;
import com.norlarix.model.filter.SearchFilter.SearchFilterType;
import com.norlarix.model.filter.SearchFilterSet;
import com.norlarix.utils.json.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The query parameters a filter set sends to 1.0/shop/search, and how parsed and picked filters combine. */
@RunWith(RobolectricTestRunner.class)
public class SearchFilterSetTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void filterKeysGoIntoTheFilterObjectAndTheOthersStayTopLevel() {
        SearchFilter linen = new SearchFilter();
        linen.setLabel("linen");
        linen.setParams(Collections.singletonMap("query", "linen"));
        linen.setFilterType(SearchFilterType.PVSearchFilterTypeQuery);
        SearchFilterSet set = SearchFilterSet.create("1.0/shop/search", linen);
        Map<String, Object> plain = set.toRequestParams();
        // A set made from one query filter sends only that query beside the fixed entries. No
        // filter key appears while nothing has gone into it.
        assertEquals(Map.of("query", "linen", "brand_limit", 100, "host_limit", 100, "use_hex_color", true), plain);

        set.setBrand("Ondine");
        set.setDisplayUrl("shop.example");
        set.setColor("#ffffff");
        set.setPriceRange(PriceFilterRange.PriceFilterRangeTwoDollarSigns);
        set.setOnSale(true);
        set.setNewlyArrived(true);
        Map<String, Object> params = set.toRequestParams();
        assertEquals("Ondine", params.get("brand"));
        assertEquals("shop.example", params.get("host")); // a store is sent as its host
        // Every value in the filter object is a string. The two-dollar range becomes from 50 to
        // 250, on sale becomes 1, and newly arrived becomes the ISO 8601 duration P8D.
        assertEquals(new JsonObject("{\"color\": \"#ffffff\", \"price\": {\"from\": \"50\", \"to\": \"250\"}, \"on_sale\": \"1\","
                + " \"max_age\": \"P8D\"}"), new JsonObject((String) params.get("filter")));

        set.setPriceRange(PriceFilterRange.PriceFilterRangeFourDollarSigns); // open-ended
        assertEquals(new JsonObject("{\"from\": \"1000\"}"), new JsonObject((String) set.toRequestParams().get("filter")).getJsonObject("price"));
        set.setPriceRange(PriceFilterRange.PriceFilterRangeAny);
        // The Any range removes price from the filter object rather than sending an empty range.
        assertFalse(new JsonObject((String) set.toRequestParams().get("filter")).containsKey("price"));
    }

    @Test
    public void pickedFiltersOverrideParsedOnesWhichComeBackWhenThePickIsRemoved() {
        SearchFilterSet set = SearchFilterSet.createFromParams("1.0/shop/search", new JsonObject(
                "{\"category_id\": \"11\", \"brand\": \"Strada\", \"price.currency\": \"EUR\", \"query\": \"\", \"filter\": {\"on_sale\": 1}}"));
        Map<String, Object> params = set.toRequestParams();
        // The parsed numeric on_sale comes back as the string 1. price.currency and the empty
        // query are not sent at all.
        assertEquals(new JsonObject("{\"on_sale\": \"1\"}"), new JsonObject((String) params.remove("filter")));
        assertEquals(Map.of("category_id", "11", "brand", "Strada", "brand_limit", 100, "host_limit", 100, "use_hex_color", true), params);
        assertEquals("Dresses", set.getFirstLabel()); // the category's label from the taxonomy
        // The label joins the brand and the sale filter and leaves out the labels in the given
        // set, here the category's.
        assertEquals("Strada, On sale", set.toLabel(Collections.singleton("Dresses")));

        set.setBrand("Ondine");
        assertEquals("Ondine", set.toRequestParams().get("brand"));
        set.removeSelected(SearchFilterType.PVSearchFilterTypeBrand);
        assertEquals("Strada", set.toRequestParams().get("brand"));

        // category 1 is every product: no filter, and with nothing else the label is "Fashion"
        SearchFilterSet all = SearchFilterSet.createFromParams("1.0/shop/search", new JsonObject("{\"category_id\": \"1\"}"));
        assertFalse(all.toRequestParams().containsKey("category_id"));
        assertEquals("Fashion", all.getFirstLabel());

        // a category the taxonomy doesn't know still filters, without a label
        SearchFilterSet unknown = SearchFilterSet.createFromParams("1.0/shop/search", new JsonObject("{\"category_id\": \"999\", \"brand\": \"Strada\"}"));
        assertEquals("999", unknown.toRequestParams().get("category_id"));
        assertEquals("Strada", unknown.getFirstLabel());
    }
}
