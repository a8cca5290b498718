/*
 * Declares callbacks that receive an EntityDataSource and a list of its entities when they are
 * loaded, added or changed at an offset, and only the source when they are cleared.
 */
package com.norlarix.data.cache;

import com.norlarix.model.Entity;

import java.util.List;

/** Callbacks for item changes of an {@link EntityDataSource}. */
public interface ItemListener<E extends Entity, M extends DataSourceItem> {
	void onItemsLoaded(EntityDataSource<E, M> ds, List<E> entities);

	void onItemsAdded(EntityDataSource<E, M> ds, List<E> entities, int offset);

	void onItemsChanged(EntityDataSource<E, M> ds, List<E> entities, int offset);

	void onItemsCleared(EntityDataSource<E, M> ds);
}
