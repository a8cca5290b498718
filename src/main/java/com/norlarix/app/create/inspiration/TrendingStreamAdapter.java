/*
 * Supplies trend rows for the trending tab from a single paged source queried with type shop, and
 * inflates an inspiration list item for each row. Like the contest adapter, it hides section
 * headers, leaves paging to the grouped base class, and redraws the whole list when a page
 * finishes loading.
 */
package com.norlarix.app.create.inspiration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.GroupedAdapter;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.widgets.cards.InspirationViewHolder;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.Entity;
import com.norlarix.model.TrendModel;
import com.norlarix.utils.json.JsonObject;

import java.util.Collections;

public class TrendingStreamAdapter extends GroupedAdapter<Entity> {
    public TrendingStreamAdapter(Context context) {
        // singletonList gives one fixed section, and its only request parameter is type set to
        // shop.
        super(Collections.singletonList(
                        new EntityDataSource<>("1.0/splash_trend/shop_search/stream", new JsonObject().putValue("type", "shop"))), 1, context);

        setShowHeaders(false);
        setAutoLoad(true);
        setSectionListener(new PageListener<Entity, DataSourceItem>() {
            @Override
            public void onPageLoaded(EntityDataSource<Entity, DataSourceItem> dataSource) {
            }

            @Override
            public void onPageLoaded(EntityDataSource<Entity, DataSourceItem> dataSource, boolean loaded) {
                // Redraws everything after each loaded page; the one-argument load callback and
                // the refresh callback do nothing.
                notifyDataSetChanged();
            }

            @Override
            public void onPageRefreshed(EntityDataSource<Entity, DataSourceItem> dataSource) {
            }
        });
    }

    @Override
    protected int getSectionViewType(int section, int position) {
        // A single view type, so every row uses the inflated inspiration item.
        return 0;
    }

    @Override
    protected HeaderFooterRecyclerAdapter.ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.inspiration_list_item, parent, false);
        return new InspirationViewHolder(view, this);
    }

    @Override
    protected void bindItem(HeaderFooterRecyclerAdapter.ItemViewHolder viewHolder, int row, int section) {
        // Only a TrendModel paired with an InspirationViewHolder is bound, using the base class's
        // context field, and other items are skipped.
        Entity item = getItem(row);
        if (viewHolder instanceof InspirationViewHolder && item instanceof TrendModel) {
            ((InspirationViewHolder) viewHolder).bind(context, (TrendModel) item);
        }
    }
}
