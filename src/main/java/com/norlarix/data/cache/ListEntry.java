/*
 * Pairs one entity with its optional model inside a data source. The data source sets the
 * package-private fields directly. Equality compares both parts, while the data source
 * de-duplicates by entity alone.
 */
package com.norlarix.data.cache;

import com.google.common.base.Objects;
import com.norlarix.model.Entity;

public class ListEntry<E extends Entity, M extends DataSourceItem> {
    E entity = null;
    M model = null;

    public E getEntity() {
        return entity;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ListEntry<?, ?>)) {
            return false;
        }
        ListEntry<?, ?> other = (ListEntry<?, ?>) obj;
        // Equal only when both the entity and the model are equal, with nulls compared safely.
        return !(!Objects.equal(entity, other.entity) || !Objects.equal(model, other.model));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(new Object[] { entity, model });
    }
}
