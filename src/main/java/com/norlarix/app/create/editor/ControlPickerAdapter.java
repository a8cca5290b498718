/*
 * Base adapter for picker lists that show entities from a data source in a grouped adapter,
 * passing 1 as the second constructor argument, and that track one selected position.
 */
package com.norlarix.app.create.editor;

import android.content.Context;

import com.norlarix.app.baseUI.adapter.GroupedAdapter;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Entity;

public abstract class ControlPickerAdapter<E extends Entity> extends GroupedAdapter<E> implements PickerFragment.SelectablePicker
{
    /**
     * -1 means no selection; subclasses compare adapter positions against this value, so no cell
     * matches until a non-negative value is set.
     */
    protected int selectedPosition = -1;
    public ControlPickerAdapter(EntityDataSource<E, DataSourceItem> dataSource, Context context)
    {
        super(dataSource, 1, context);
    }

    @Override
    public void setSelectedPosition(int value)
    {
        selectedPosition = value;
    }
}
