/*
 * Feeds the contest list from two paged sources, promoted contests first and then the user's
 * contest stream, and inflates a contest card for each row. The grouped base class owns paging.
 * The listener registered here repaints the whole list whenever a page finishes loading, and
 * bindItem binds only rows whose item is a Contest.
 */
package com.norlarix.app.create.inspiration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.GroupedAdapter;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.widgets.cards.ContestViewHolder;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.Contest;
import com.norlarix.model.Entity;
import com.norlarix.utils.json.JsonObject;

import java.util.Arrays;

public class ContestStreamAdapter extends GroupedAdapter<Entity> {
    public ContestStreamAdapter(Context context, JsonObject bundle) {
        // The first source has no parameters. The second path holds a %s placeholder and gets the
        // bundle from ContestFragment with the user id and the open filter. The 1 after the list
        // is passed to the grouped base class unchanged.
        super(Arrays.asList(new EntityDataSource[]{
                new EntityDataSource<>("1.0/contest/promoted", null),
                new EntityDataSource<>("1.0/user/%s/contest/stream", bundle)}), 1, context);

        // Headers are hidden so the two sources read as one list, and auto-load leaves page
        // requests to the base class rather than to this adapter.
        setShowHeaders(false);
        setAutoLoad(true);
        setSectionListener(new PageListener<Entity, DataSourceItem>() {
            @Override
            public void onPageLoaded(EntityDataSource<Entity, DataSourceItem> dataSource) {
            }

            @Override
            public void onPageLoaded(EntityDataSource<Entity, DataSourceItem> dataSource, boolean loaded) {
                // Only this two-argument callback redraws the list; the other two callbacks are
                // no-ops, so a refresh alone does not repaint.
                notifyDataSetChanged();
            }

            @Override
            public void onPageRefreshed(EntityDataSource<Entity, DataSourceItem> dataSource) {
            }
        });
    }

    @Override
    protected int getSectionViewType(int section, int position) {
        // Every row returns the same view type, so one holder kind serves both sources.
        return 0;
    }

    @Override
    protected HeaderFooterRecyclerAdapter.ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stream_contest_card, parent, false);
        return new ContestViewHolder(view, this);
    }

    @Override
    protected void bindItem(HeaderFooterRecyclerAdapter.ItemViewHolder viewHolder, int row, int section) {
        // Rows are looked up by row index alone and section is not used. An item that is not a
        // Contest, or a holder of another type, is left unbound.
        Entity item = getItem(row);
        if (viewHolder instanceof ContestViewHolder && item instanceof Contest) {
            ((ContestViewHolder) viewHolder).bindWithCreator((Contest) item);
        }
    }
}
