/*
 * Keeps the category taxonomy as a list of top-level categories sorted by numeric id, plus a map
 * from every category id, children included, to its category. The first `getInstance` call starts
 * a `CachedRequest` for the taxonomy with a two-week max age and then parses the bundled raw
 * resource. Both the network response and the bundled data pass through `parseTaxonomy`, which
 * builds fresh collections and swaps them in under the lock, so each completed parse replaces the
 * previous one. Request errors are ignored.
 */
package com.norlarix.model;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.R;
import com.norlarix.model.filter.FilterTreeNode;
import com.norlarix.network.CachedRequest;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaxonomyManager implements Response.ErrorListener, Response.Listener<JsonObject> {

    private static TaxonomyManager instance;

    private CachedRequest<JsonObject> taxonomyRequest = new CachedRequest<>("1.0/taxonomy",
                    Collections.singletonMap("v", "5"), CachedRequest.jsonParser);
    private Map<String, Category> taxonomyById;
    private List<Category> taxonomyList;

    private final Object lock = new Object();

    private TaxonomyManager() {
        taxonomyRequest.setMaxAge(14 * 24 * 60 * 60); // 2 weeks
    }

    public static TaxonomyManager getInstance() {
        if (instance == null) {
            instance = new TaxonomyManager();
            // `load` runs only when the singleton is first created.
            instance.load();
        }
        return instance;
    }

    private void load() {
        if (taxonomyById == null) {
            taxonomyRequest.load(this, this);
        }
        // The bundled copy is parsed on the calling thread, so data is available without waiting
        // for the network.
        loadBundled();
    }

    private void parseTaxonomy(JsonObject json) {
        JsonArray list = json.optJsonArray("items");
        Map<String, Category> taxonomyById = new HashMap<>();
        List<Category> taxonomyList = new ArrayList<>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.optJsonObject(i) != null) {
                    Category category = (Category) ModelCache.getInstance().getModel(list.optJsonObject(i));
                    taxonomyList.add(category);
                    indexTaxonomy(taxonomyById, category);
                }
            }

            // Sorted by id as integers. For example, "9" comes before "10", unlike string order.
            // Every top-level id must parse as an int, or `parseInt` throws.
            Collections.sort(taxonomyList,
                    new Comparator<Object>() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareIds((Category) o1, (Category) o2);
                        }

                        public int compareIds(Category category1, Category category2) {
                            return Integer.parseInt(category1.getEntityId()) -
                                    Integer.parseInt(category2.getEntityId());
                        }
                    }
            );

            // Reached only when `items` is present, so a payload without it keeps the previous
            // data.
            synchronized (lock) {
                this.taxonomyById = taxonomyById;
                this.taxonomyList = taxonomyList;
            }
        }
    }

    /**
     * Indexes the category and every descendant recursively. A repeated id overwrites the earlier
     * entry.
     */
    private void indexTaxonomy(Map<String, Category> taxonomyById, Category entry) {
        taxonomyById.put(entry.getEntityId(), entry);
        for (Category child : entry.getChildren()) {
            indexTaxonomy(taxonomyById, child);
        }
    }

    /**
     * An empty or unknown id falls back to a tree of all top-level categories.
     */
    public FilterTreeNode getTaxonomyFor(String entityId) {
        if (TextUtils.isEmpty(entityId)) {
            return new FilterTreeNode(taxonomyList);
        } else {
            Category category = getTaxonomy(entityId);
            return category == null ? new FilterTreeNode(taxonomyList) : new FilterTreeNode(category);
        }
    }

    public Category getTaxonomy(String entityId) {
        return taxonomyById.get(entityId);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
    }

    @Override
    public void onResponse(JsonObject json) {
        // Only the `content` object of the response is parsed.
        JsonObject content = json.optJsonObject("content");
        if (content != null) {
            parseTaxonomy(content);
        }
    }

    private void loadBundled() {
        parseTaxonomy(new JsonObject(ViewUtils2.readRawResource(R.raw.taxonomy)));
    }
}
