/*
 * A DetailStreamActivity whose single header row is the group card and whose stream is the group's
 * sets. buildItems gives the one data source, createHeaderViewHolder inflates the card and wires
 * its two counts once, and bindHeaderCard fills the card from the entity on each bind. The header
 * methods cast entity to Group, so the screen must be opened with a group.
 */
package com.norlarix.app.group;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.DetailStreamActivity;
import com.norlarix.app.baseUI.activity.PVGroupContestVerticalStreamActivity;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter.ItemViewHolder;
import com.norlarix.app.baseUI.widgets.cards.GroupCardHolder;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Entity;
import com.norlarix.model.Group;
import com.norlarix.utils.json.JsonObject;

import java.util.Collections;
import java.util.List;

/**
 * Detail screen of a group (DetailStreamActivity.open with a group): its card (image, counts, join)
 * where the member count opens the members and the contest count the group's contests, then the
 * sets added to the group (1.0/group/%s/set/stream).
 */
public class PVGroupDetailStreamActivity extends DetailStreamActivity {

    @Override
    protected List<EntityDataSource<Entity, DataSourceItem>> buildItems() {
        // The id param fills the %s slot of the path with the group's entity id.
        return Collections.singletonList(new EntityDataSource<Entity, DataSourceItem>("1.0/group/%s/set/stream",
                new JsonObject().put("id", entity.getEntityId())));
    }

    @Override
    protected int getHeaderRowCount() {
        // One header row, the group card, sits above the stream.
        return 1;
    }

    @Override
    protected int getItemType(int position) {
        // Every position reports the same type, 1.
        return 1;
    }

    @Override
    protected ItemViewHolder createHeaderViewHolder(ViewGroup parent) {
        View card = LayoutInflater.from(parent.getContext()).inflate(R.layout.stream_group_card, parent, false);
        // Captured once, when the holder is created, so both click handlers keep the group the
        // screen had at that time.
        final Group group = (Group) entity;
        card.findViewById(R.id.group_member_number).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PVSubActionActivity.startGroupMembers(PVGroupDetailStreamActivity.this, group, "group-detail");
            }
        });
        card.findViewById(R.id.group_contest_number).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The group's contests open in their own vertical stream, using the same id-filled
                // path pattern as the sets.
                PVGroupContestVerticalStreamActivity.launch(PVGroupDetailStreamActivity.this, 0,
                        new EntityDataSource<Entity, DataSourceItem>("1.0/group/%s/contest/stream",
                                new JsonObject().put("id", group.getEntityId())),
                        getString(R.string.group_contests), getString(R.string.no_group_contests), "group-contests");
            }
        });
        return new GroupCardHolder(card, adapter);
    }

    @Override
    protected void bindHeaderCard(ItemViewHolder holder, int position) {
        ((GroupCardHolder) holder).bind(this, (Group) entity);
        // The card is this screen: a tap on it opens nothing more.
        holder.itemView.setOnClickListener(null);
    }
}
