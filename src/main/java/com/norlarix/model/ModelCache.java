package com.norlarix.model;

import android.text.TextUtils;

import com.norlarix.utils.json.JsonObject;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This cache just holds references to the {@link Entity} instances created so far.
 */
public class ModelCache {
    private static ModelCache instance = new ModelCache();

    /**
     * Object-class name used by getById for each model type; types not listed give a null class.
     */
    private static final com.google.common.collect.ImmutableMap<Class<? extends Entity>, String> classNames = new com.google.common.collect.ImmutableMap.Builder<Class<? extends Entity>, String>()
            .put(Collection2.class, "lookbook")
            .put(SetModel.class, "collection")
            .put(Thing.class, "thing")
            .put(User.class, "user")
            .put(Contest.class, "contest")
            .put(Group.class, "group")
            .put(GroupAnnouncement.class, "group-announcement")
            .put(GroupMember.class, "group-member")
            .build();

    private ModelCache() {
    }

    public static ModelCache getInstance() {
        return instance;
    }

    /**
     * Map of cached references to data. See {@link WeakReference} for more details.
     */
    private Map<String, WeakReference<Entity>> cache = new ConcurrentHashMap<String, WeakReference<Entity>>();

    /**
     * Returns the live cached entity if there is one, otherwise parses the key as JSON and builds
     * the model from it, so the key must be valid JSON.
     */
    public Entity getByKey(final String key) {
        return (!TextUtils.isEmpty(key)) && cache.containsKey(key) && cache.get(key).get() != null ? cache.get(key)
                .get()
                : getModel(new JsonObject(key));
    }

    /**
     * Returns an instance cached or created from a json representation of the instance.
     * 
     * @param jsonObject the data used to generate the {@link Entity} instance
     * @return Entity/{@link Entity} subclass
     */
    public Entity getModel(final JsonObject jsonObject) {
        // Entries hold weak references, so a model with no other holders can be collected and
        // later rebuilt from JSON.
        final String cacheKey = ModelFactory.buildKey(jsonObject);
        // First check to see if there is a cached instance
        Entity entity = null;
        // containsKey, get and dereference are separate steps, so a concurrent change or a
        // collection can turn the found entity null; that case falls through to creating a new
        // one.
        if ((!TextUtils.isEmpty(cacheKey)) && cache.containsKey(cacheKey)
                && cache.get(cacheKey).get() != null) {
            entity = cache.get(cacheKey).get();
        }
        // If no cached instance is found, create a new instance
        if (entity == null) {
            entity = ModelFactory.createModel(jsonObject);
            if (entity != null && !TextUtils.isEmpty(cacheKey)) {
                // update the cache with the new entity
                cache.put(cacheKey, new WeakReference<Entity>(entity));
            }
        } else {
            // A reused instance takes the new JSON fields, so every holder of it sees the update.
            entity.readFields(jsonObject);
        }
        return entity;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> T getById(final Class<T> clazz, final String id) {
        // A SetModel is keyed under "collection", which buildKey turns into "set", so getById
        // returns the same instance as JSON lookups.
        return (T) getModel(new JsonObject().put("id", id).put("object_class",
                classNames.get(clazz)));
    }

    /**
     * Restores default values for the models still referenced by the cache.
     */
    public void refresh() {
        // Cleared references stay in the map; only live models get reset.
        for (final WeakReference<Entity> reference : cache.values()) {
            if (reference != null) {
                final Entity model = reference.get();
                if (model != null) {
                    model.reset();
                }
            }
        }
    }
}
