/*
 * Supplies DetailStreamActivity with a Thing's two stream sources and a single header row holding
 * its ThingCardHolder, which is bound from the entity each time. The section titles are picked by
 * position.
 */
package com.norlarix.app.baseUI.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter.ItemViewHolder;
import com.norlarix.app.baseUI.widgets.cards.ThingCardHolder;
import com.norlarix.app.baseUI.widgets.cards.TitleActionViewHolder;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Entity;
import com.norlarix.model.Thing;

import java.util.Arrays;
import java.util.List;

/**
 * Detail screen of a thing: its card (image, price, store, buy link through
 * ViewUtils.openBuyPage, like, share, add to a collection), then similar items and the sets that
 * use it (1.0/thing/%s/stream).
 */
public class PVThingDetailStreamActivity extends DetailStreamActivity {

    public static void start(Context context, Thing thing, String origin) {
        open(context, thing, origin);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<EntityDataSource<Entity, DataSourceItem>> buildItems() {
        Thing thing = (Thing) entity;
        // The double cast widens the thing stream's element type to Entity so both sources fit one
        // list; the thing stream comes first, then the set stream.
        return Arrays.asList((EntityDataSource<Entity, DataSourceItem>) (EntityDataSource<?, DataSourceItem>) thing.getThingStream(),
                thing.getSetStream());
    }

    @Override
    protected int getHeaderRowCount() {
        // One header row only: the thing card.
        return 1;
    }

    @Override
    protected int getItemType(int position) {
        return 1;
    }

    @Override
    protected ItemViewHolder createHeaderViewHolder(ViewGroup parent) {
        // The adapter is handed to the card holder along with the inflated stream_thing_card view.
        return new ThingCardHolder(LayoutInflater.from(parent.getContext()).inflate(
                R.layout.stream_thing_card, parent, false), adapter);
    }

    /**
     * The cast holds because createHeaderViewHolder always makes a ThingCardHolder; bind is given
     * null as its third argument.
     */
    @Override
    protected void bindHeaderCard(ItemViewHolder holder, int position) {
        ((ThingCardHolder) holder).bind(this, (Thing) entity, null);
        // The card is this screen: a tap on it opens nothing more.
        holder.itemView.setOnClickListener(null);
    }

    @Override
    protected void bindSectionTitle(TitleActionViewHolder holder, int position) {
        // Position 0 takes the similar_items title and any other position sets_with_this_item.
        holder.bindTitle(getString(position == 0 ? R.string.similar_items : R.string.sets_with_this_item));
    }
}
