/*
 * Drives a grouped list from two data sources built with the same id parameters: a contest stream
 * capped at one item (section 0) and a group-set stream (section 1). Header slots sit above the
 * sections: a hero that is always present, and an upsell that appears only while expanded is true.
 * setExpanded switches that flag and notifies the insertion or removal. Each section maps to its
 * own item view type, and holders are bound only when holder and entity types match. Holders are
 * registered on the default EventBus while attached to the window and unregistered when detached.
 */
package com.norlarix.app.following;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVEntityVerticalStreamActivity;
import com.norlarix.app.baseUI.adapter.GroupedAdapter;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.widgets.cards.ContestViewHolder;
import com.norlarix.app.baseUI.widgets.cards.GroupedSetCardHolder;
import com.norlarix.app.baseUI.widgets.cards.TitleActionViewHolder;
import com.norlarix.app.group.PVDiscoverGroupSreamActivity;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Contest;
import com.norlarix.model.Entity;
import com.norlarix.model.GroupSetLink;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.json.JsonObject;
import de.greenrobot.event.EventBus;

import java.util.Arrays;

public class FollowingGroupsAdapter extends GroupedAdapter<Entity> {

    /**
     * Both header slots use this holder type, so the click handler below is attached to the hero
     * and the upsell alike.
     */
    private static class GroupHeroViewHolder extends HeaderFooterRecyclerAdapter.ItemViewHolder {
        public GroupHeroViewHolder(View itemView, HeaderFooterRecyclerAdapter adapter) {
            super(itemView, adapter);
        }

        public void openDiscoverOnClick() {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PVDiscoverGroupSreamActivity.start(itemView.getContext());
                }
            });
        }
    }

    /**
     * Header types are fixed numbers, while item types come from nextViewType(), which is called
     * once for each field when the adapter is constructed.
     */
    private final int heroViewType = 1;
    private final int upsellViewType = 2;
    private final int contestViewType = nextViewType();
    private final int setViewType = nextViewType();

    /**
     * Drives getHeaderCount: false gives 1 header slot (the hero), true gives 2 (hero plus
     * upsell).
     */
    private boolean expanded = false;

    public FollowingGroupsAdapter(Context context, JsonObject src) {
        // The contest source is capped with setLimit(1), so section 0 shows a single contest and
        // "see more" opens the full stream.
        super(Arrays.asList(
                new EntityDataSource<>("1.0/user/%s/contest/stream", src).setLimit(1),
                new EntityDataSource<>("1.0/user/%s/group/set/stream", src)), 1, context);
        setShowHeaders(true);
        setAutoLoad(true);
        setActive(true);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Forwards RecyclerView's callback to the ItemViewHolder overload below, which does the
        // EventBus registration.
        onAttachedToWindow((HeaderFooterRecyclerAdapter.ItemViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        onDetachedFromWindow((HeaderFooterRecyclerAdapter.ItemViewHolder) holder);
    }

    @Override
    protected int getHeaderCount() {
        return expanded ? 2 : 1;
    }

    @Override
    protected int getHeaderViewType(int section) {
        // Section 0 is the hero. Any other index is the upsell, which can only be index 1 because
        // there are at most two headers.
        return section == 0 ? heroViewType : upsellViewType;
    }

    @Override
    protected int getSectionViewType(int position, int section) {
        // Sections beyond 1 fall back to the base type, which createItemViewHolder turns into an
        // empty holder.
        return section == 0 ? contestViewType : (section == 1 ? setViewType : getBaseViewType());
    }

    @Override
    protected HeaderFooterRecyclerAdapter.ItemViewHolder createHeaderHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View sectionView;

        if (viewType == heroViewType) {
            sectionView = inflater.inflate(R.layout.group_hero, parent, false);
        }
        else {
            sectionView = inflater.inflate(R.layout.group_feed_upsell, parent, false);
            // The upsell view is made visible explicitly, whatever visibility the inflated layout
            // has.
            sectionView.setVisibility(View.VISIBLE);
        }

        return new GroupHeroViewHolder(sectionView, this);
    }

    @Override
    protected void bindHeaderHolder(HeaderFooterRecyclerAdapter.ItemViewHolder holder, int section) {
        // This runs on every bind and replaces the listener, so recycled holders do not stack
        // click handlers.
        if (holder instanceof GroupHeroViewHolder) {
            ((GroupHeroViewHolder) holder).openDiscoverOnClick();
        }
    }

    @Override
    protected void bindHeader(HeaderFooterRecyclerAdapter.ItemViewHolder holder, int position, int section) {
        // Section title rows are expected to be TitleActionViewHolder instances, and they are
        // handled separately from the hero and upsell slots above.
        TitleActionViewHolder titleActionHolder = (TitleActionViewHolder) holder;

        if (section == 0) {
            // The "see more" action is bound only when the context is an Activity. Otherwise the
            // section 0 title row gets nothing bound here.
            if (context instanceof Activity)
                titleActionHolder.bindAction(
                        titleActionHolder.itemView.getResources().getString(R.string.group_contests),
                        context.getString(R.string.see_more),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A fresh contest source is built on each click, without the
                                // one-item limit, from whoever is signed in at that moment.
                                JsonObject src = new JsonObject().put("id", AccountSession.getCurrentUserId());
                                EntityDataSource source = new EntityDataSource<>("1.0/user/%s/contest/stream", src);

                                PVEntityVerticalStreamActivity.launch(
                                        context,
                                        0,
                                        source,
                                        context.getString(R.string.group_contests),
                                        context.getString(R.string.no_group_contests),
                                        "group_contests");
                            }
                        });
        }
        else titleActionHolder.bindTitle(titleActionHolder.itemView.getResources().getString(R.string.sets_added_to_groups));
    }

    @Override
    protected HeaderFooterRecyclerAdapter.ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        HeaderFooterRecyclerAdapter.ItemViewHolder viewHolder;

        if (viewType == contestViewType) {
            View view = inflater.inflate(R.layout.stream_contest_card, parent, false);
            viewHolder = new ContestViewHolder(view, this);
        } else if (viewType == setViewType) {
            View view = inflater.inflate(R.layout.stream_set_collection_card, parent, false);
            viewHolder = new GroupedSetCardHolder(view, this);
        } else
            viewHolder = createEmptyViewHolder(parent);

        return viewHolder;
    }

    @Override
    protected void bindItem(HeaderFooterRecyclerAdapter.ItemViewHolder itemHolder, int position, int section) {
        // The entity is looked up by adapter position. When the holder and entity types do not
        // match, the holder is left as it was.
        Entity entity = getItem(position);

        if (itemHolder instanceof ContestViewHolder && entity instanceof Contest)
            ((ContestViewHolder) itemHolder).bindWithCreator((Contest)entity);
        else if (itemHolder instanceof GroupedSetCardHolder && entity instanceof GroupSetLink) {
            ((GroupedSetCardHolder)itemHolder).bind(context, (GroupSetLink) entity);
        }
    }

    @Override
    public void onAttachedToWindow(HeaderFooterRecyclerAdapter.ItemViewHolder holder) {
        super.onAttachedToWindow(holder);

        EventBus bus = EventBus.getDefault();
        // The isRegistered check keeps the same holder from being registered twice when it is
        // re-attached.
        if (!bus.isRegistered(holder))
            bus.register(holder);
    }

    @Override
    public void onDetachedFromWindow(HeaderFooterRecyclerAdapter.ItemViewHolder holder) {
        super.onDetachedFromWindow(holder);

        EventBus bus = EventBus.getDefault();
        // Only holders that were actually registered are unregistered.
        if (bus.isRegistered(holder))
            bus.unregister(holder);
    }

    // Shows or hides the second header section (the group upsell)
    public void setExpanded(boolean expand) {

        // Calls that do not change the state are ignored, so each notification matches a real
        // change in the header count. For example, false to true: the flag is set first, the count
        // becomes 2, and slot 1 is reported as inserted.
        if (expanded != expand) {

            if (expanded) {
                expanded = false;
                notifyHeaderItemRemoved(1);
            }
            else {
                expanded = true;
                notifyHeaderItemInserted(1);
            }
        }
    }
}
