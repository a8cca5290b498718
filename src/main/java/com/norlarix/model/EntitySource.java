package com.norlarix.model;

import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;

/**
 * Implemented by classes that create {@link EntityDataSource}s.
 */
public interface EntitySource {
    /**
     * Fetches entities using the specified search query.
     * @param searchQuery - The query to execute.
     * @return An {@link EntityDataSource} populated with entities matching the search query.
     */
    EntityDataSource<? extends Entity, DataSourceItem> findEntities(String searchQuery);
}
