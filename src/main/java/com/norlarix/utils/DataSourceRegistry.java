/*
 * Keeps EntityDataSource objects alive across saved-state round trips, keyed by each source's
 * query string. saveSource holds the source both strongly and weakly and writes its key into a
 * Bundle; restoreSource reads that key back and hands out the strongly held instance once,
 * dropping the strong reference. Later restores fall to lookupSource, which uses the weak map if
 * the source is still alive, or else rebuilds a source from the query string's "action"/"params"
 * or "entity_id"/"type" entries. One lazily created instance owns both maps and a lazily built
 * default source.
 */
package com.norlarix.utils;

import android.os.Bundle;

import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Entity;
import com.norlarix.model.EntitySource;
import com.norlarix.model.ModelCache;
import com.norlarix.model.TrendModel;
import com.norlarix.utils.json.JsonObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class DataSourceRegistry {

    /**
     * Weak entries are never removed, so a source handed out by restoreSource can still be found
     * here while other code keeps it alive.
     */
    private final HashMap<String, WeakReference<EntityDataSource<? extends Entity, DataSourceItem>>> weakSources = new HashMap<String, WeakReference<EntityDataSource<? extends Entity, DataSourceItem>>>();
    /**
     * Strong entries keep a saved source from being collected until the first restoreSource call
     * for its key removes it.
     */
    private final HashMap<String, EntityDataSource<? extends Entity, DataSourceItem>> sources = new HashMap<String, EntityDataSource<? extends Entity, DataSourceItem>>();

    private EntityDataSource<TrendModel, DataSourceItem> defaultSource;

    private static DataSourceRegistry instance;

    /**
     * Lazily creates the single registry; synchronized so two first callers cannot each build one.
     */
    public static synchronized DataSourceRegistry getInstance() {
        if (instance == null) {
            instance = new DataSourceRegistry();
        }
        return instance;
    }

    private DataSourceRegistry() {

    }

    /**
     * Store a reference of the {@link EntityDataSource} and save the key
     * in the given Bundle.
     * 
     * @param state
     * @param dataSource
     */
    public void saveSource(Bundle state, EntityDataSource<?, DataSourceItem> dataSource) {
        // Both maps use the query string as key, so saving a second source with an equal query
        // string replaces the first in both maps.
        weakSources.put(dataSource.getQueryString(), new WeakReference<EntityDataSource<? extends Entity, DataSourceItem>>(dataSource));
        sources.put(dataSource.getQueryString(), dataSource);
        // The Bundle carries only the key, never the source itself.
        state.putString("DATASOURCE_KEY", dataSource.getQueryString());
    }

    /**
     * Given the provided bundle, restore a reference to the {@link EntityDataSource} used.
     * 
     * @param bundle
     * @return {@link EntityDataSource} if it exists, or null
     */
    public EntityDataSource<?, DataSourceItem> restoreSource(Bundle bundle) {
        EntityDataSource<?, DataSourceItem> dataSource = null;
        // A Bundle that never went through saveSource yields null.
        if (!bundle.containsKey("DATASOURCE_KEY")) {
            return dataSource;
        }

        String queryString = bundle.getString("DATASOURCE_KEY");

        if (sources.containsKey(queryString)) {
            dataSource = sources.get(queryString);
            // Removal makes the strong hold one-shot: restoring the same Bundle again goes through
            // lookupSource and depends on the weak reference or a rebuild.
            sources.remove(queryString);
        }
        else {
            dataSource = lookupSource(queryString);
        }

        return dataSource;
    }

    /**
     * Given a {@link EntityDataSource#getQueryString()}, return the corresponding {@link EntityDataSource}.
     * 
     * @param queryString
     * @return {@link EntityDataSource} or <b>null</b> if not found.
     */
    public EntityDataSource<Entity, DataSourceItem> lookupSource(String queryString) {
        @SuppressWarnings("unchecked")
        EntityDataSource<Entity, DataSourceItem> dataSource = null;

        // The query string is wrapped as a JsonObject up front, because the two fallback branches
        // read "action", "params", "entity_id" and "type" from it.
        JsonObject jsonObjectQueryString = new JsonObject(queryString);
        WeakReference<?> weakReference = weakSources.get(queryString);

        if (weakReference != null && weakReference.get() != null) {
            dataSource = (EntityDataSource<Entity, DataSourceItem>) weakReference.get();
        }
        else if(jsonObjectQueryString.containsKey("action")) {
            // Since we missed it, try to instantiate it
            JsonObject params = jsonObjectQueryString.getMap("params");
            // The rebuilt source is not put into either map, so each miss builds a new instance.
            dataSource = new EntityDataSource<Entity, DataSourceItem>(jsonObjectQueryString.getString("action"), params);
        }
        else if (jsonObjectQueryString.containsKey("entity_id")) {
            // Only a cached entity that is an EntitySource can supply a source; any other result
            // leaves dataSource null.
            Entity entity = ModelCache.getInstance().getByKey(jsonObjectQueryString.getString("entity_id"));
            if (entity instanceof EntitySource) {
                String type = jsonObjectQueryString.getString("type");
                return (EntityDataSource<Entity, DataSourceItem>) ((EntitySource) entity).findEntities(type);
            }
        }

        return dataSource;
    }

    /**
     * @return The default {@link EntityDataSource} -- namely the shops stream.
     */
    public EntityDataSource<TrendModel, DataSourceItem> getDefaultSource() {
        // Built on first request and then reused for every later call.
        if (defaultSource == null) {
            JsonObject configParams = new JsonObject();
            configParams.put("type", "shop");

            defaultSource = new EntityDataSource<TrendModel, DataSourceItem>("1.0/splash_trend/shop_search/stream", configParams);
        }

        return defaultSource;
    }
}
