/*
 * Lets a stream fragment reach its host activity's entity source, read entities by position, read
 * the count, and keep the flag for hiding the stream while paused. The host also receives the
 * source's item and page callbacks through the two listener interfaces.
 */
package com.norlarix.app.baseUI.callbacks;

import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.ItemListener;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.Entity;

/**
 * The activity that holds the entities a stream fragment pages through; it hears the source's
 * item changes and page loads.
 */
public interface EntityStreamHost extends ItemListener<Entity, DataSourceItem>, PageListener<Entity, DataSourceItem> {

    /** The entity at the position; nearing the end loads the next page. */
    Entity getEntity(int position);

    EntityDataSource<Entity, DataSourceItem> getEntities();

    int getEntityCount();

    boolean isHideStreamWhenPaused();

    void setHideStreamWhenPaused(boolean hideStreamWhenPaused);
}
