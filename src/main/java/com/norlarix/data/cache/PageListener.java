package com.norlarix.data.cache;

import com.norlarix.model.Entity;

/** Callbacks for page events of an {@link EntityDataSource}. */
public interface PageListener<E extends Entity, M extends DataSourceItem> {
    /**
     * The flag tells the listener whether the page was loaded in reverse order.
     */
    void onPageLoaded(EntityDataSource<E, M> ds, boolean reverse);

    /** Called when the page request failed; ds may be null. */
    void onPageLoaded(EntityDataSource<E, M> ds);

    void onPageRefreshed(EntityDataSource<E, M> ds);
}
