/*
 * Holds a search's filters in two maps keyed by filter type: parsed entries, built from a JSON
 * parameter object or handed to a factory, and selected entries, set one type at a time by the
 * setters. Both maps feed the outputs: toParams and toRequestParams merge parsed entries first and
 * selected entries second, so a selected filter overwrites a parsed one that writes the same key.
 * toSearchRequest picks one of those two outputs, depending on whether UrlBuilder treats the key
 * as an API action. labels() prefers a selected filter's display label over the parsed one for
 * each type and falls back to "Fashion". The price, brand, display URL, color and category getters
 * read selected entries, while the is* checks read parsed entries.
 */
package com.norlarix.model.filter;

import android.text.TextUtils;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.norlarix.R;
import com.norlarix.app.baseUI.fragment.ColorPickerFragment;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Category;
import com.norlarix.model.TaxonomyManager;
import com.norlarix.model.Thing;
import com.norlarix.model.filter.SearchFilter.PriceFilterRange;
import com.norlarix.model.filter.SearchFilter.SearchFilterType;
import com.norlarix.utils.UrlBuilder;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.json.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchFilterSet implements Serializable {
    /**
     * Passed unchanged to the EntityDataSource built by toSearchRequest; UrlBuilder.isApiAction on
     * it decides which parameter map is sent.
     */
    private final String key;
    /**
     * At most one filter per SearchFilterType; a later filter of the same type replaces the
     * earlier one.
     */
    private final Map<SearchFilterType, SearchFilter> parsedEntries;
    /**
     * Each setter first removes its type and then re-adds it, so this also holds at most one
     * filter per type.
     */
    private final Map<SearchFilterType, SearchFilter> selectedEntries;
    /**
     * Request keys that toRequestParams gathers into the nested "filter" JSON string; every other
     * key goes to the top level of the request.
     */
    private static final List<String> FILTER_KEYS = ImmutableList.of("color", "price", "max_age",
            "on_sale", "size_class", "discount");

    /**
     * Private, so instances come only from the two static factories.
     */
    private SearchFilterSet(String key) {
        parsedEntries = new HashMap();
        selectedEntries = new HashMap();
        this.key = key;
    }

    /**
     * Only the parsed map is filled; the selected map starts empty.
     */
    public static SearchFilterSet createFromParams(String key, JsonObject entity) {
        SearchFilterSet searchFilterSet = new SearchFilterSet(key);
        searchFilterSet.parseParams(entity);

        return searchFilterSet;
    }

    /**
     * The filter is stored under whatever getFilterType() returns, so the caller should set its
     * type before passing it in.
     */
    public static SearchFilterSet create(String key, SearchFilter filter) {
        SearchFilterSet searchFilterSet = new SearchFilterSet(key);
        searchFilterSet.addParsed(filter);

        return searchFilterSet;
    }

    /**
     * Folds both the four coarse ranges and their finer sub-ranges onto four tiers, e.g. "100-250"
     * gives TwoDollarSigns; any other string, such as "0-25", leaves the result at Any.
     */
    private PriceFilterRange parsePriceRange(String s) {
        PriceFilterRange range = PriceFilterRange.PriceFilterRangeAny;

        switch (s) {
            case "0-50":
                range = PriceFilterRange.PriceFilterRangeOneDollarSign;
                break;

            case "50-250":
                range = PriceFilterRange.PriceFilterRangeTwoDollarSigns;
                break;

            case "250-1000":
                range = PriceFilterRange.PriceFilterRangeThreeDollarSigns;
                break;

            case "1000-":
                range = PriceFilterRange.PriceFilterRangeFourDollarSigns;
                break;

            case "50-100":
                range = PriceFilterRange.PriceFilterRangeTwoDollarSigns;
                break;

            case "100-250":
                range = PriceFilterRange.PriceFilterRangeTwoDollarSigns;
                break;

            case "250-500":
                range = PriceFilterRange.PriceFilterRangeThreeDollarSigns;
                break;

            case "500-1000":
                range = PriceFilterRange.PriceFilterRangeFourDollarSigns;
                break;
        }

        return range;
    }

    /**
     * Tiers map to one to four dollar signs and Any maps to a localized string; any other value
     * gives "".
     */
    private String priceRangeLabel(PriceFilterRange range) {
        return range == PriceFilterRange.PriceFilterRangeOneDollarSign ? "$"
                : (range == PriceFilterRange.PriceFilterRangeTwoDollarSigns ? "$$"
                : (range == PriceFilterRange.PriceFilterRangeThreeDollarSigns ? "$$$"
                : (range == PriceFilterRange.PriceFilterRangeFourDollarSigns ? "$$$$"
                : (range == PriceFilterRange.PriceFilterRangeAny ? ViewUtils.getString(R.string.any_price)
                : ""))));
    }

    /**
     * Returns only the coarse key of each tier, so a round trip loses detail: "100-250" parses to
     * TwoDollarSigns and comes back as "50-250". Any falls to the default and gives "".
     */
    private String priceRangeKey(PriceFilterRange range) {
        String s = "";

        switch (range) {
            case PriceFilterRangeOneDollarSign:
                s = "0-50";
                break;

            case PriceFilterRangeTwoDollarSigns:
                s = "50-250";
                break;

            case PriceFilterRangeThreeDollarSigns:
                s = "250-1000";
                break;

            case PriceFilterRangeFourDollarSigns:
                s = "1000-";
                break;

            default:
                break;
        }

        return s;
    }

    /**
     * Flat merge of every filter's getParams. Selected entries are merged last, so with parsed
     * brand=a and selected brand=b the result holds brand=b.
     */
    public Map<String, Object> toParams() {
        Map<String, Object> params = new HashMap();

        for (SearchFilter filter : parsedEntries.values()) {
            Map<String, String> filterParams = filter.getParams();
            params.putAll(filterParams);
        }

        for (SearchFilter filter : selectedEntries.values()) {
            Map<String, String> filterParams = filter.getParams();
            params.putAll(filterParams);
        }

        return params;
    }

    /**
     * Splits each filter's toRequestMap between a nested filter object, for keys in FILTER_KEYS,
     * and top-level parameters, then adds fixed limits.
     */
    public Map<String, Object> toRequestParams() {
        Map<String, Object> requestParams = new HashMap();

        JsonObject filterJson = new JsonObject();
        for (SearchFilter filter : parsedEntries.values()) {
            Map<String, Object> filterParams = filter.toRequestMap();
            for (String key : filterParams.keySet()) {
                if (FILTER_KEYS.contains(key)) {
                    filterJson.put(key, filterParams.get(key));
                } else {
                    requestParams.put(key, filterParams.get(key));
                }
            }
        }

        // Running after the parsed loop lets a selected filter overwrite a parsed value with the
        // same key in both filterJson and the top-level map.
        for (SearchFilter filter : selectedEntries.values()) {
            Map<String, Object> filterParams = filter.toRequestMap();
            for (String key : filterParams.keySet()) {
                if (FILTER_KEYS.contains(key)) {
                    filterJson.put(key, filterParams.get(key));
                } else {
                    requestParams.put(key, filterParams.get(key));
                }
            }
        }

        // The "filter" entry is added only when at least one key matched FILTER_KEYS, and it is
        // sent as a JSON string, not as a nested map.
        if (filterJson.size() > 0) {
            requestParams.put("filter", filterJson.toString());
        }

        // These three entries are written after the loops, so they replace any value a filter
        // supplied under the same key.
        int brandLimit = 100;
        requestParams.put("brand_limit", brandLimit);
        int hostLimit = 100;
        requestParams.put("host_limit", hostLimit);
        requestParams.put("use_hex_color", true);
        return requestParams;
    }

    /**
     * put replaces any parsed filter of the same type.
     */
    private void addParsed(SearchFilter filter) {
        parsedEntries.put(filter.getFilterType(), filter);
    }

    /**
     * put replaces any selected filter of the same type.
     */
    private void addSelected(SearchFilter filter) {
        selectedEntries.put(filter.getFilterType(), filter);
    }

    /**
     * Joins the labels with ", ", skipping those in ignoreStrings. For example, labels ["Dresses",
     * "$$"] with "$$" ignored give "Dresses", and if every label is ignored the result is "".
     */
    public String toLabel(Set<String> ignoreStrings) {
        String label = "";
        ArrayList<String> labels = labels();
        if (labels.size() == 0) {
            label = "";
        } else {
            StringBuilder builder = new StringBuilder();
            for (String s : labels) {
                if (!ignoreStrings.contains(s)) {
                    builder.append(s);
                    builder.append(", ");
                }
            }
            // A non-zero length means at least one label was appended, so the last two characters
            // are always a trailing ", " separator.
            int len = builder.length();
            if (len > 0) {
                builder.setLength(len - 2);
            }

            label = builder.toString();
        }

        return label;
    }

    /**
     * Builds one label per filter type, at most, and never returns an empty list.
     */
    private ArrayList<String> labels() {
        ArrayList<String> labels = new ArrayList();
        if (parsedEntries.size() == 0 && selectedEntries.size() == 0) {
            labels.add("Fashion");
        } else {
            // Labels follow the declaration order of SearchFilterType, not the order in which
            // filters were added.
            for (SearchFilterType type : SearchFilterType.values()) {
                SearchFilter parsedFilter = parsedEntries.get(type);
                SearchFilter selectedFilter = selectedEntries.get(type);

                // A selected filter with an empty display label does not hide the parsed one; the
                // code falls back to the parsed label for that type.
                if (selectedFilter != null && !TextUtils.isEmpty(selectedFilter.getDisplayLabel())) {
                    labels.add(selectedFilter.getDisplayLabel());
                } else if (parsedFilter != null && !TextUtils.isEmpty(parsedFilter.getDisplayLabel())) {
                    labels.add(parsedFilter.getDisplayLabel());
                }
            }

            // Filters may exist and still carry no display label, e.g. a category id the taxonomy
            // did not know, so the fallback is applied again here.
            if (labels.size() == 0) {
                labels.add("Fashion");
            }
        }
        return labels;
    }

    private void parseParams(JsonObject entity) {
        // Only the parsed map is reset; any selected filters survive a re-parse.
        parsedEntries.clear();

        for (String param : entity.keySet()) {
            // JSON nulls and the "price.currency" key never become filters.
            if (!entity.isNull(param)) {
                if (param.equals("price.currency")) {
                    continue;
                }
                Object obj = entity.get(param);
                // The string form of the value is what gets stored as the filter's parameter, even
                // for non-string JSON values.
                String value = entity.getString(param);

                boolean itemsToAdd = true;
                // Only empty strings are skipped here; values of any other JSON type always reach
                // the key checks below.
                if (obj instanceof String && value.equals("")) {
                    itemsToAdd = false;
                }
                if (itemsToAdd) {
                    SearchFilter filter = null;
                    if (param.equals("category_id")) {
                        // A category id of "1" is not turned into a filter. An id the taxonomy
                        // does not know still gives a filter, but without a label.
                        if (!value.equals("") && !value.equals("1")) {
                            filter = new SearchFilter();
                            String category = entity.getString(param);
                            Category taxonomy = TaxonomyManager.getInstance().getTaxonomy(category);
                            if (taxonomy != null) {
                                filter.setLabel(taxonomy.getCategoryLabel());
                            }
                        }
                    } else if (param.equals("brand")) {
                        // The empty-value check comes after the filter is built, but continue
                        // skips the addParsed step, so the filter is dropped.
                        filter = new SearchFilter();
                        filter.setLabel(value);

                        if (TextUtils.isEmpty(value)) {
                            //clear brand value just discard
                            continue;
                        }
                    } else if (param.equals("query")) {
                        filter = new SearchFilter();
                        filter.setLabel(value);

                        if (TextUtils.isEmpty(value)) {
                            continue;
                        }
                    } else if (param.equals("displayurl") || param.equals("host")) {
                        filter = new SearchFilter();
                        filter.setLabel(value);

                        if (TextUtils.isEmpty(value)) {
                            //clear displayurl value just discard
                            continue;
                        }
                    } else if (param.equals("sale")) {
                        filter = new SearchFilter();
                        filter.setLabel(ViewUtils.getString(R.string.on_sale));
                    } else if (param.equals("date")) {
                        // Only the string "week" is recognized; any other date value adds no
                        // filter.
                        if (obj instanceof String && obj.equals("week")) {
                            filter = new SearchFilter();
                            filter.setLabel(ViewUtils.getString(R.string.just_in));
                        }
                    } else if (param.equals("price_range")) {
                        // A string the tier table does not know still adds a filter, labelled with
                        // the Any text, and its raw value is kept in the params.
                        if (obj instanceof String) {
                            PriceFilterRange range = parsePriceRange((String) obj);
                            filter = new SearchFilter();
                            filter.setLabel(priceRangeLabel(range));
                        }
                    } else if (param.equals("color")) {
                        if (obj instanceof String) {
                            filter = new SearchFilter();
                            filter.setLabel(ColorPickerFragment.getColorName((String) obj));
                        }
                    } else if (param.equals("size_class") && "plus".equals(obj)) {
                        if (obj instanceof String) {
                            filter = new SearchFilter();
                            filter.setLabel(ViewUtils.getString(R.string.plus_size));
                        }
                    } else if (param.equals("filter")) {
                        if (obj instanceof JsonObject) {
                            parseFilterParams((JsonObject) obj);
                        }
                    }

                    // The type comes from the parameter name, and the params hold the single
                    // original pair, so toParams later emits exactly what was parsed. The
                    // singleton map cannot be modified.
                    if (filter != null) {
                        filter.setFilterType(SearchFilter.filterTypeForName(param));
                        filter.setParams(Collections.singletonMap(param, value));
                        addParsed(filter);
                    }
                }
            }
        }
    }

    /**
     * Inside the nested filter object, only on_sale and discount produce filters, and both are
     * added to the parsed map.
     */
    private void parseFilterParams(JsonObject entity) {
        if (entity == null) {
            return;
        }
        for (String param : entity.keySet()) {
            if (!entity.isNull(param)) {
                SearchFilter filter = null;
                Object obj = entity.get(param);
                String value = entity.getString(param);
                boolean itemToAdd = true;

                if (obj instanceof String && value.equals("")) {
                    itemToAdd = false;
                }

                if (itemToAdd) {
                    // Any non-null, non-empty on_sale value counts; the value is not checked for
                    // truth.
                    if ("on_sale".equals(param)) {
                        filter = new SearchFilter();
                        filter.setLabel(ViewUtils.getString(R.string.on_sale));
                    } else if ("discount".equals(param)) {
                        if (obj instanceof JsonObject) {
                            filter = new SearchFilter();
                            // The discount object is stored as its JSON text, because the params
                            // map holds only strings.
                            value = obj.toString();
                        }
                    }

                    if (filter != null) {
                        filter.setFilterType(SearchFilter.filterTypeForName(param));
                        filter.setParams(Collections.singletonMap(param, value));
                        addParsed(filter);
                    }
                }
            }
        }
    }

    /**
     * Parsed entries of the same type are left untouched.
     */
    public void removeSelected(SearchFilterType filterType) {
        selectedEntries.remove(filterType);
    }

    /**
     * Reads only the selected map, so a price range that came from parsing reports Any here.
     */
    public PriceFilterRange getPriceRange() {
        PriceFilterRange range = PriceFilterRange.PriceFilterRangeAny;

        if (selectedEntries.containsKey(SearchFilterType.PVSearchFilterTypePriceRange)) {
            Map<String, String> params = selectedEntries.get(SearchFilterType.PVSearchFilterTypePriceRange).getParams();
            range = parsePriceRange(params.get("price_range"));
        }

        return range;
    }

    /**
     * Any clears the selection; any other tier stores its coarse key, e.g. ThreeDollarSigns gives
     * price_range=250-1000 with the label "$$$".
     */
    public void setPriceRange(PriceFilterRange range) {
        removeSelected(SearchFilterType.PVSearchFilterTypePriceRange);

        if (range != PriceFilterRange.PriceFilterRangeAny) {
            SearchFilter filter = new SearchFilter();
            filter.setLabel(priceRangeLabel(range));

            Map<String, String> map = new HashMap();
            String value = priceRangeKey(range);

            map.put("price_range", value);

            filter.setParams(map);
            filter.setFilterType(SearchFilterType.PVSearchFilterTypePriceRange);
            addSelected(filter);
        }
    }

    /**
     * True only for a selection made through setOnSale, not for a parsed sale parameter.
     */
    public boolean hasOnSale() {
        return selectedEntries.containsKey(SearchFilterType.PVSearchFilterTypeOnSale);
    }

    /**
     * Writes sale=1, the same key that parseParams recognizes; false only removes the selection.
     */
    public void setOnSale(boolean onSale) {
        removeSelected(SearchFilterType.PVSearchFilterTypeOnSale);
        if (onSale) {
            SearchFilter filter = new SearchFilter();
            filter.setLabel(ViewUtils.getString(R.string.on_sale));
            Map<String, String> map = new HashMap();
            map.put("sale", "1");
            filter.setParams(map);
            filter.setFilterType(SearchFilterType.PVSearchFilterTypeOnSale);
            addSelected(filter);
        }
    }

    public boolean hasNewlyArrived() {
        return selectedEntries.containsKey(SearchFilterType.PVSearchFilterTypeNewlyArrived);
    }

    /**
     * Writes date=week, the only date value that parseParams turns into a filter.
     */
    public void setNewlyArrived(boolean newlyArrived) {
        removeSelected(SearchFilterType.PVSearchFilterTypeNewlyArrived);
        if (newlyArrived) {
            SearchFilter filter = new SearchFilter();
            filter.setLabel(ViewUtils.getString(R.string.just_in));
            Map<String, String> map = new HashMap();
            map.put("date", "week");
            filter.setParams(map);
            filter.setFilterType(SearchFilterType.PVSearchFilterTypeNewlyArrived);
            addSelected(filter);
        }
    }

    public boolean hasPlusSize() {
        return selectedEntries.containsKey(SearchFilterType.PVSearchFilterTypeSize);
    }

    /**
     * Writes size_class=plus under the Size type; false only removes it.
     */
    public void setPlusSize(boolean plusSize) {
        removeSelected(SearchFilterType.PVSearchFilterTypeSize);
        if (plusSize) {
            SearchFilter filter = new SearchFilter();
            filter.setLabel(ViewUtils.getString(R.string.plus_size));
            Map<String, String> map = new HashMap();
            map.put("size_class", "plus");
            filter.setParams(map);
            filter.setFilterType(SearchFilterType.PVSearchFilterTypeSize);
            addSelected(filter);
        }
    }

    /**
     * The brand is read back from the label, which setBrand sets to the same string as the brand
     * parameter.
     */
    public String getBrand() {
        String brand = "";

        if (selectedEntries.containsKey(SearchFilterType.PVSearchFilterTypeBrand)) {
            brand = selectedEntries.get(SearchFilterType.PVSearchFilterTypeBrand).getLabel();
        }

        return brand;
    }

    /**
     * Unlike parseParams, an empty brand is still stored, as brand= with an empty value.
     */
    public void setBrand(String brand) {
        removeSelected(SearchFilterType.PVSearchFilterTypeBrand);

        SearchFilter filter = new SearchFilter();
        filter.setLabel(brand);
        Map<String, String> map = new HashMap();
        map.put("brand", brand);
        filter.setParams(map);
        filter.setFilterType(SearchFilterType.PVSearchFilterTypeBrand);
        addSelected(filter);
    }

    /**
     * The label holds the same string that setDisplayUrl wrote under the displayurl parameter.
     */
    public String getDisplayUrl() {
        String displayurl = "";

        if (selectedEntries.containsKey(SearchFilterType.PVSearchFilterTypeDisplayURL)) {
            displayurl = selectedEntries.get(SearchFilterType.PVSearchFilterTypeDisplayURL).getLabel();
        }

        return displayurl;
    }

    /**
     * The value is always sent under the key displayurl, never under host, even though parseParams
     * accepts both.
     */
    public void setDisplayUrl(String displayurl) {
        removeSelected(SearchFilterType.PVSearchFilterTypeDisplayURL);

        SearchFilter filter = new SearchFilter();
        filter.setLabel(displayurl);
        Map<String, String> map = new HashMap();
        map.put("displayurl", displayurl);
        filter.setParams(map);
        filter.setFilterType(SearchFilterType.PVSearchFilterTypeDisplayURL);
        addSelected(filter);
    }

    /**
     * Unlike getBrand, this reads the raw color parameter rather than a label.
     */
    public String getColor() {
        String color = "";

        if (selectedEntries.containsKey(SearchFilterType.PVSearchFilterTypeColor)) {
            Map<String, String> params = selectedEntries.get(SearchFilterType.PVSearchFilterTypeColor).getParams();
            color = params.get("color");
        }

        return color;
    }

    /**
     * No label is set; the readable color name goes into the alias instead.
     */
    public void setColor(String color) {
        removeSelected(SearchFilterType.PVSearchFilterTypeColor);

        SearchFilter filter = new SearchFilter();
        Map<String, String> map = new HashMap();
        map.put("color", color);
        filter.setParams(map);
        filter.setAlias(ColorPickerFragment.getColorName(color));
        filter.setFilterType(SearchFilterType.PVSearchFilterTypeColor);
        addSelected(filter);
    }

    public String getCategoryLabel() {
        String categoryLabel = "";

        if (selectedEntries.containsKey(SearchFilterType.PVSearchFilterTypeCategory)) {
            categoryLabel = selectedEntries.get(SearchFilterType.PVSearchFilterTypeCategory).getLabel();
        }

        return categoryLabel;
    }

    /**
     * Returns the category_id parameter of the selected category, not the parsed one; see
     * getParsedCategoryId for that.
     */
    public String getCategoryId() {
        String categoryId = "";

        if (selectedEntries.containsKey(SearchFilterType.PVSearchFilterTypeCategory)) {
            Map<String, String> params = selectedEntries.get(SearchFilterType.PVSearchFilterTypeCategory).getParams();
            categoryId = params.get("category_id");
        }

        return categoryId;
    }

    /**
     * The label and the id are stored independently, with no check against the taxonomy.
     */
    public void setCategory(String categoryLabel, String categoryId) {
        removeSelected(SearchFilterType.PVSearchFilterTypeCategory);

        SearchFilter filter = new SearchFilter();
        filter.setLabel(categoryLabel);
        Map<String, String> map = new HashMap();
        map.put("category_id", categoryId);
        filter.setParams(map);
        filter.setFilterType(SearchFilterType.PVSearchFilterTypeCategory);
        addSelected(filter);
    }

    /**
     * Because labels() is never empty, this returns "Fashion" when no filter has a display label.
     */
    public String getFirstLabel() {
        ArrayList<String> labels = labels();
        String label = "";

        if (labels != null && labels.size() != 0) {
            label = labels.get(0);
        }

        return label;
    }

    /**
     * True when no category was parsed. An empty id gives false, and otherwise the result is true
     * only when the taxonomy knows the id and that category has children.
     */
    public boolean isCategoryActive() {
        boolean categoryActive = true;

        SearchFilter searchFilter = parsedEntries.get(SearchFilterType.PVSearchFilterTypeCategory);
        if (searchFilter != null) {
            Map<String, String> params = searchFilter.getParams();
            String categoryId = params.get("category_id");
            if (TextUtils.isEmpty(categoryId)) {
                categoryActive = false;
            } else {
                Category category = TaxonomyManager.getInstance().getTaxonomy(categoryId);
                categoryActive = category != null && category.hasChildren();
            }
        }

        return categoryActive;
    }

    /**
     * A parsed category with a non-empty id decides the result alone, through hasPlusSizes, and
     * the query and size checks are skipped. Without one, a parsed query or size filter makes the
     * result false.
     */
    public boolean isUnrestricted() {
        boolean unrestricted = true;

        SearchFilter searchFilter = parsedEntries.get(SearchFilterType.PVSearchFilterTypeCategory);
        if (searchFilter != null) {
            Map<String, String> params = searchFilter.getParams();
            String categoryId = params.get("category_id");
            if (!TextUtils.isEmpty(categoryId)) {
                Category category = TaxonomyManager.getInstance().getTaxonomy(categoryId);
                return category != null && category.hasPlusSizes();
            }
        }

        if (parsedEntries.containsKey(SearchFilterType.PVSearchFilterTypeQuery)) {
            unrestricted = false;
        } else if (parsedEntries.containsKey(SearchFilterType.PVSearchFilterTypeSize)) {
            unrestricted = false;
        }

        return unrestricted;
    }

    /**
     * Checks only the parsed map; a brand set through setBrand does not count.
     */
    public boolean isBrandEmpty() {
        SearchFilter searchFilter = parsedEntries.get(SearchFilterType.PVSearchFilterTypeBrand);
        return searchFilter == null || TextUtils.isEmpty(searchFilter.getLabel());
    }

    /**
     * Looks at the color parameter, since parsed color filters are labelled by color name rather
     * than by raw value.
     */
    public boolean isColorEmpty() {
        SearchFilter searchFilter = parsedEntries.get(SearchFilterType.PVSearchFilterTypeColor);
        return searchFilter == null || TextUtils.isEmpty((CharSequence) searchFilter.getParams().get("color"));
    }

    /**
     * Checks the label, which parseParams sets to the displayurl or host value.
     */
    public boolean isDisplayUrlEmpty() {
        SearchFilter searchFilter = parsedEntries.get(SearchFilterType.PVSearchFilterTypeDisplayURL);
        return searchFilter == null || TextUtils.isEmpty(searchFilter.getLabel());
    }

    /**
     * Checks only whether a filter is present, because parseParams adds one only for date=week.
     */
    public boolean isNewlyArrivedAbsent() {
        return parsedEntries.get(SearchFilterType.PVSearchFilterTypeNewlyArrived) == null;
    }

    public boolean isOnSaleAbsent() {
        return parsedEntries.get(SearchFilterType.PVSearchFilterTypeOnSale) == null;
    }

    /**
     * A parsed price_range with an unknown value still counts as present.
     */
    public boolean isPriceRangeAbsent() {
        return parsedEntries.get(SearchFilterType.PVSearchFilterTypePriceRange) == null;
    }

    /**
     * Compares only the two filter maps; the key is ignored, so sets built for different keys with
     * the same filters are equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqual = true;

        if (this == o) {
            isEqual = true;
        } else if (o == null) {
            isEqual = false;
        } else if (!(o instanceof SearchFilterSet)) {
            isEqual = false;
        } else {
            SearchFilterSet other = (SearchFilterSet) o;

            if (!parsedEntries.equals(other.parsedEntries) || !selectedEntries.equals(other.selectedEntries)) {
                isEqual = false;
            }
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        // Hashes the same two maps that equals compares, which keeps the two methods consistent.
        return Objects.hashCode(parsedEntries, selectedEntries);
    }

    /**
     * Parsed entries do not count here.
     */
    public boolean hasSelected() {
        return !selectedEntries.isEmpty();
    }

    /**
     * Parsed entries are kept, so the set falls back to its parsed state.
     */
    public void clearSelected() {
        selectedEntries.clear();
    }

    /**
     * Reads the category_id parameter from the parsed category filter, or returns "" when there is
     * none.
     */
    public String getParsedCategoryId() {
        String result = "";

        if (parsedEntries.containsKey(SearchFilterType.PVSearchFilterTypeCategory)) {
            result = (String) parsedEntries.get(SearchFilterType.PVSearchFilterTypeCategory).getParams().get("category_id");
        }

        return result;
    }

    /**
     * For API action keys the structured request map is sent, with the nested filter JSON and the
     * fixed limits; any other key gets the flat merge from toParams.
     */
    public EntityDataSource<Thing, DataSourceItem> toSearchRequest() {
        if (UrlBuilder.isApiAction(key)) {
            return new EntityDataSource<Thing, DataSourceItem>(key, new JsonObject(toRequestParams()));
        }

        return new EntityDataSource<Thing, DataSourceItem>(key, new JsonObject(toParams()));
    }
}
