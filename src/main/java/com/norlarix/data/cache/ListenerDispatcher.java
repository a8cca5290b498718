/*
 * Wraps an optional PageListener and forwards loaded, failed and refreshed notifications only when
 * a listener was given. It also carries public, mutable index, lastIndex and cursor fields for its
 * callers.
 */
package com.norlarix.data.cache;

import com.norlarix.model.Entity;

class ListenerDispatcher<E extends Entity, M extends DataSourceItem> {
    public int index = -1;
    public int lastIndex = -1;
    public String cursor = null;
    private final PageListener<E, M> l;

    ListenerDispatcher(PageListener<E, M> l) {
        this.l = l;
    }

    public void notifyLoaded(EntityDataSource<E, M> ds, boolean reverseOrder) {
        if (l != null) {
            l.onPageLoaded(ds, reverseOrder);
        }
    }


    /**
     * A failure is reported through the one-argument onPageLoaded overload rather than a separate
     * callback.
     */
    public void notifyFailed(EntityDataSource<E, M> ds) {
        if (l != null) {
            l.onPageLoaded(ds);
        }
    }

    public void notifyRefreshed(EntityDataSource<E, M> ds) {
        if (l != null) {
            l.onPageRefreshed(ds);
        }
    }

    public PageListener<E, M> getListener() {
        return l;
    }
}
