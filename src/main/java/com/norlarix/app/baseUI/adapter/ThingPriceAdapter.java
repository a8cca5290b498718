/*
 * Shows Thing entities as price grid cards, using one layout and ThingLinkCardHolder for every row
 * whatever the view type.
 */
package com.norlarix.app.baseUI.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlarix.R;
import com.norlarix.app.baseUI.widgets.cards.ThingLinkCardHolder;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Thing;

public class ThingPriceAdapter extends EntityListAdapter<Thing> {

    public ThingPriceAdapter(EntityDataSource<Thing, DataSourceItem> thingEntityDataSource, int columnCount, Context context) {
        super(thingEntityDataSource, columnCount, context);
    }

    @Override
    protected ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.thing_price_grid_item, parent, false);
        return new ThingLinkCardHolder(itemView, this);
    }

    @Override
    protected void bindItem(ItemViewHolder holder, int pos, int type) {
        // The cast relies on createItemViewHolder, which always returns a ThingLinkCardHolder; the
        // entity comes from the pos index, and the last argument is unused.
        Thing item = getItem(pos);
        ((ThingLinkCardHolder) holder).bind(item);
    }

}
