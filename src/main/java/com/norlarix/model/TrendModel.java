/*
 * Holds a trend read from JSON. Its id comes from `id` and its label from `title`, its `items`
 * feed a lazily created items source named `PVTREND_DS_ITEMS`, and its `shop_search` object
 * becomes a `SearchFilterSet` for the fixed shop search path. The trend's image is the first
 * item's image.
 */
package com.norlarix.model;

import com.norlarix.model.filter.SearchFilterSet;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.utils.imagecache.ImageSpec;
import com.norlarix.utils.json.JsonObject;

import java.net.URL;

public class TrendModel extends Entity {

    private SearchFilterSet shopSearch;
    private EntityDataSource<Thing, DataSourceItem> itemsSource;

    public TrendModel(JsonObject json) {
        super(json);
    }

    public static String getIdFromJson(JsonObject json) {
        return json.getString("id");
    }

    @Override
    public void readFields(JsonObject json) {
        super.readFields(json);
        readLabel(json, "title");
        getItems().addEntries(json.optJsonArray("items"));
        // The filter set is rebuilt on every read, using `getSearchPath` as the search path.
        shopSearch = SearchFilterSet.createFromParams(getSearchPath(), json.optJsonObject("shop_search"));
    }

    @Override
    protected String readEntityId(JsonObject json) {
        return getIdFromJson(json);
    }

    @Override
    public void reset() {
    }

    @Override
    public URL buildImageUrl(ImageSpec spec) {
        // Returns null when the items source has no entries. Otherwise it delegates to the first
        // item, so a trend with 3 items shows item 0's image.
        return (getItems().getTotalCount() > 0 ? getItems().get(0).buildImageUrl(spec) : null);
    }

    public EntityDataSource<Thing, DataSourceItem> getItems() {
        if (itemsSource == null) {
            itemsSource = new EntityDataSource<Thing, DataSourceItem>(this, "PVTREND_DS_ITEMS");
        }
        return itemsSource;
    }

    public Thing getItem(int position) {
        return getItems().get(position);
    }

    public SearchFilterSet getShopSearch() {
        return shopSearch;
    }

    public String getSearchPath() {
        return "1.0/shop/search";
    }
}
