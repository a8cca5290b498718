/*
 * Stream adapter that changes only how contests are bound: Contest entities go through
 * ContestViewHolder.bind with false, and every other entity falls through to the inherited
 * StreamAdapter binding.
 */
package com.norlarix.app.baseUI.adapter;

import android.support.v4.app.FragmentActivity;

import com.norlarix.app.baseUI.widgets.cards.ContestViewHolder;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Contest;
import com.norlarix.model.Entity;

public class ContestStreamAdapter<E extends Entity> extends StreamAdapter<E> {

    public ContestStreamAdapter(EntityDataSource<E, DataSourceItem> dataSource, boolean trackImpressionEvents, FragmentActivity ctx) {
        super(dataSource, trackImpressionEvents, ctx);
    }

    @Override
    protected void bindItem(ItemViewHolder viewHolder, int groupPosition, int childPosition) {
        E model = getItem(groupPosition);
        // The holder is cast without a check, so this relies on the inherited view-type mapping
        // having created a ContestViewHolder for this entity.
        if (model instanceof Contest) {
            ContestViewHolder holder = (ContestViewHolder) viewHolder;
            Contest contest = (Contest) model;
            holder.bind(contest, false);
        } else {
            super.bindItem(viewHolder, groupPosition, childPosition);
        }
    }
}
