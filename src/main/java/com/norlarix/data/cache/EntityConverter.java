/*
 * Turns one parsed JSON object into a list entity, looked up through the shared ModelCache, and
 * into its companion model, built by ModelFactory. When the concrete type arguments can be read by
 * reflection, each result is checked against them, and a mismatch is logged and returned as null.
 * Both conversions call resolveTypeArguments before that check, and the two Class fields stay null
 * until it succeeds.
 */
package com.norlarix.data.cache;

import com.norlarix.model.Entity;
import com.norlarix.model.ModelCache;
import com.norlarix.model.ModelFactory;
import com.norlarix.utils.Logger;
import com.norlarix.utils.json.JsonObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

abstract class EntityConverter<E extends Entity, M extends DataSourceItem> {
    Class<E> entityClass;
    Class<M> modelClass;

    public M toModel(JsonObject json) {
        M model = null;
        if (json != null) {
            // The cast to M is unchecked, so it cannot fail here. The real type check happens only
            // through modelClass below.
            model = (M) ModelFactory.createRecord(json);
            resolveTypeArguments();
            // if there's explicit generic type args use that to validate the type
            if (modelClass != null) {
                try {
                    // Class.cast passes null through unchanged, so only a non-null object of
                    // another type reaches the catch.
                    model = modelClass.cast(model);
                } catch (ClassCastException e) {
                    Logger.error("%s converted to %s, which is not of type %s",
                            json,
                            model,
                            modelClass);
                    model = null;
                }
            }
        }
        return model;
    }

    /**
     * Reads the actual type arguments of the runtime subclass's generic superclass and fills only
     * the fields that are still null. If that superclass is not parameterized, or an argument is
     * not a Class (a type variable, for example), the cast throws. The exception is swallowed, the
     * fields stay null, the conversions skip validation, and the attempt repeats on the next call.
     */
    private void resolveTypeArguments() {
        try {
            Type superclass = getClass().getGenericSuperclass();
            if (entityClass == null) {
                entityClass = (Class<E>)
                ((ParameterizedType) superclass).getActualTypeArguments()[0];
            }
            if (modelClass == null) {
                modelClass = (Class<M>)
                ((ParameterizedType) superclass).getActualTypeArguments()[1];
            }
        } catch (Exception e) {
            // do nothing - just won't be able to use typesafe conversion
            return;
        }
    }

    public E toEntity(JsonObject json) {
        E entity = null;
        if (json != null) {
            // The cache either resolves the JSON to a model or creates one. The unchecked cast to
            // E defers the real check to entityClass.
            entity = (E) ModelCache.getInstance().getModel(
                    json);
            resolveTypeArguments();
            // if there's explicit generic type args use that to validate the type
            if (entityClass != null) {
                try {
                    entity = entityClass.cast(entity);
                } catch (ClassCastException e) {
                    Logger.error("%s converted to %s, which is not of type %s",
                            json,
                            entity,
                            entityClass);
                    entity = null;
                }
            }
        }
        return entity;
    }
}
