/*
 * Feed adapter that shows mixed entities from one or more data sources, picking a card layout and
 * holder class for each entity by its runtime type. getSectionViewType maps the entity at a
 * section to one of nine view types, and createItemViewHolder turns that type into an inflated
 * card holder. bindItem fills a card only when both the entity and the holder have the expected
 * classes. An optional collection entity, set through setCollection, is passed to several card
 * binds. When impression tracking is on, holders are registered with the default EventBus while
 * they are attached to the window.
 */
package com.norlarix.app.baseUI.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.widgets.cards.ContestTrophyViewHolder;
import com.norlarix.app.baseUI.widgets.cards.ContestViewHolder;
import com.norlarix.app.baseUI.widgets.cards.GroupCardHolder;
import com.norlarix.app.baseUI.widgets.cards.GroupedSetCardHolder;
import com.norlarix.app.baseUI.widgets.cards.InspirationViewHolder;
import com.norlarix.app.baseUI.widgets.cards.SetCardHolder;
import com.norlarix.app.baseUI.widgets.cards.SetCardViewHolder;
import com.norlarix.app.baseUI.widgets.cards.ThingCardHolder;
import com.norlarix.app.profile.GroupAnnouncementAdapter;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Collection2;
import com.norlarix.model.Contest;
import com.norlarix.model.ContestRanking;
import com.norlarix.model.Entity;
import com.norlarix.model.Group;
import com.norlarix.model.GroupAnnouncement;
import com.norlarix.model.GroupSetLink;
import com.norlarix.model.PVInspiration;
import com.norlarix.model.SetModel;
import com.norlarix.model.Thing;
import com.norlarix.model.TrendModel;

import java.util.Collections;
import java.util.List;

/**
 * Adapter for items appeared in news feed
 */
public class StreamAdapter<E extends Entity> extends EntityListAdapter<E> {
    /**
     * Each view-type field is filled from its own nextViewType() call in the constructor and is
     * compared by value in createItemViewHolder.
     */
    private final int setCollectionViewType;
    private final boolean trackImpressions;
    private final int thingViewType;
    private final int setCollectionAltViewType;
    private final int contestWinViewType;
    private final int contestViewType;
    private final int setCollectionFeedViewType;
    private final int inspirationViewType;
    private final int groupAnnouncementViewType;
    private final int groupViewType;
    /**
     * Null until setCollection is called; the set, contest-win, thing and grouped-set cards
     * receive it, and the other cards do not.
     */
    private Entity collection;

    public StreamAdapter(List<EntityDataSource<E, DataSourceItem>> dataSourceItems, boolean trackImpressionEvents, Context ctx) {
        super(dataSourceItems, 1, ctx);
        // Both getSectionViewType and createItemViewHolder read these fields, so a new type needs
        // a field here plus a branch in each of those methods and in bindItem.
        this.setCollectionViewType = nextViewType();
        this.thingViewType = nextViewType();
        this.setCollectionAltViewType = nextViewType();
        this.contestWinViewType = nextViewType();
        this.contestViewType = nextViewType();
        this.setCollectionFeedViewType = nextViewType();
        this.inspirationViewType = nextViewType();
        this.groupAnnouncementViewType = nextViewType();
        this.groupViewType = nextViewType();
        this.trackImpressions = trackImpressionEvents;
    }

    public StreamAdapter(EntityDataSource<E, DataSourceItem> dataSource, boolean trackImpressionEvents, Context ctx) {
        // Wraps the single source in a one-element list from Collections.singletonList and
        // delegates to the list constructor.
        this(Collections.singletonList(dataSource), trackImpressionEvents, ctx);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Routes RecyclerView's attach callback to onAttachedToWindow below, where EventBus
        // registration happens.
        onAttachedToWindow((ItemViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        onDetachedFromWindow((ItemViewHolder) holder);
    }

    @Override
    protected ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder holder;
        // Three types share the stream_set_collection_card layout and differ only in holder class:
        // SetCardHolder, SetCardViewHolder and GroupedSetCardHolder.
        if (viewType == setCollectionViewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.stream_set_collection_card, parent, false);
            holder = new SetCardHolder(itemView, this);
        } else if (viewType == thingViewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.stream_thing_card, parent, false);
            holder = new ThingCardHolder(itemView, this);
        } else if (viewType == setCollectionAltViewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.stream_set_collection_card, parent, false);
            holder = new SetCardViewHolder(itemView, this);
        } else if (viewType == contestWinViewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.stream_contest_win_card, parent, false);
            holder = new ContestTrophyViewHolder(itemView, this);
        } else if (viewType == contestViewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.stream_contest_card, parent, false);
            holder = new ContestViewHolder(itemView, this);
        } else if (viewType == setCollectionFeedViewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.stream_set_collection_card, parent, false);
            holder = new GroupedSetCardHolder(itemView, this);
        } else if (viewType == inspirationViewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.inspiration_list_item, parent, false);
            holder = new InspirationViewHolder(itemView, this);
        } else if (viewType == groupAnnouncementViewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_announcement_card, parent, false);
            holder = new GroupAnnouncementAdapter.AnnouncementViewHolder(itemView, this);
        } else if (viewType == groupViewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.stream_group_card, parent, false);
            holder = new GroupCardHolder(itemView, this);
        } else {
            // Any type not matched above, including the fallback type, gets the placeholder holder
            // from createEmptyViewHolder.
            holder = createEmptyViewHolder(parent);
        }
        return holder;
    }

    @Override
    protected int getSectionViewType(int section, int position) {
        // The type depends only on the entity at the section index; the position argument is not
        // consulted.
        E entity = getItem(section);
        int viewType;
        // The first matching instanceof wins, so an entity that passes several checks gets the
        // earliest type listed here, and bindItem has to see the same match for the card to be
        // filled.
        if (entity instanceof SetModel) {
            viewType = setCollectionViewType;
        } else if (entity instanceof ContestRanking) {
            viewType = contestWinViewType;
        } else if (entity instanceof Thing) {
            viewType = thingViewType;
        } else if (entity instanceof Collection2) {
            viewType = setCollectionAltViewType;
        } else if (entity instanceof Contest) {
            viewType = contestViewType;
        } else if (entity instanceof GroupSetLink) {
            viewType = setCollectionFeedViewType;
        } else if (entity instanceof PVInspiration) {
            viewType = inspirationViewType;
        } else if (entity instanceof GroupAnnouncement) {
            viewType = groupAnnouncementViewType;
        } else if (entity instanceof Group) {
            viewType = groupViewType;
        } else {
            // Entities of any other class fall back to getBaseViewType().
            viewType = getBaseViewType();
        }
        return viewType;
    }

    /**
     * Receives the section index as groupPosition and looks up the entity the same way
     * getSectionViewType does, so the created holder normally matches the entity's branch.
     */
    @Override
    protected void bindItem(ItemViewHolder viewHolder, int groupPosition, int childPosition) {
        E model = getItem(groupPosition);
        // Each branch binds only when the holder class matches the entity class; if no pair
        // matches, the holder keeps whatever it showed before.
        if (model instanceof SetModel && viewHolder instanceof SetCardHolder) {
            SetCardHolder holder = (SetCardHolder) viewHolder;
            SetModel set = (SetModel) model;
            holder.bind(context, set, collection);
        } else if (model instanceof ContestRanking && viewHolder instanceof ContestTrophyViewHolder) {
            ContestTrophyViewHolder holder = (ContestTrophyViewHolder) viewHolder;
            ContestRanking ranking = (ContestRanking) model;
            holder.bind(context, ranking, collection, false);
        } else if (model instanceof Thing && viewHolder instanceof ThingCardHolder) {
            ThingCardHolder holder = (ThingCardHolder) viewHolder;
            Thing thing = (Thing) model;
            holder.bind(context, thing, collection);
        } else if (model instanceof Collection2 && viewHolder instanceof SetCardViewHolder) {
            SetCardViewHolder holder = (SetCardViewHolder) viewHolder;
            Collection2 set = (Collection2) model;
            holder.bind(context, set);
        } else if (model instanceof Contest && viewHolder instanceof ContestViewHolder) {
            ContestViewHolder holder = (ContestViewHolder) viewHolder;
            Contest contest = (Contest) model;
            // Contests are bound together with their creator here; ContestStreamAdapter overrides
            // this method to bind contests through bind(contest, false) instead.
            holder.bindWithCreator(contest);
        } else if (model instanceof GroupSetLink && viewHolder instanceof GroupedSetCardHolder) {
            GroupedSetCardHolder holder = (GroupedSetCardHolder) viewHolder;
            GroupSetLink set = (GroupSetLink) model;
            holder.bind(context, set, collection, true);
        } else if (model instanceof TrendModel) {
            InspirationViewHolder holder = (InspirationViewHolder) viewHolder;
            TrendModel trend = (TrendModel) model;
            holder.bind(context, trend);
        } else if (model instanceof GroupAnnouncement && viewHolder instanceof GroupAnnouncementAdapter.AnnouncementViewHolder) {
            GroupAnnouncementAdapter.AnnouncementViewHolder holder = (GroupAnnouncementAdapter.AnnouncementViewHolder) viewHolder;
            GroupAnnouncement annoucement = (GroupAnnouncement) model;
            holder.bindAnnouncement(annoucement, true);
        } else if (model instanceof Group && viewHolder instanceof GroupCardHolder) {
            GroupCardHolder holder = (GroupCardHolder) viewHolder;

            // A group card needs a PVActionBarActivity, so with any other context the group holder
            // is left unbound.
            if (context instanceof PVActionBarActivity) {
                PVActionBarActivity myActivity = (PVActionBarActivity) context;
                Group group = (Group) model;
                holder.bind(myActivity, group);
            }
        }


    }

    /**
     * set the collection from which this stream is sourced
     *
     * @param collection the collection from which this stream is sourced
     */
    public void setCollection(Entity collection) {
        // Only cards bound after this call see the new collection; rows already on screen are not
        // rebound here.
        this.collection = collection;
    }

    protected Entity getCollection() {
        return this.collection;
    }

    @Override
    public void onAttachedToWindow(ItemViewHolder viewHolder) {
        super.onAttachedToWindow(viewHolder);
        // Registration is checked first so that a holder attached twice is not registered twice
        // with the shared EventBus instance.
        if (trackImpressions) {
            EventBus bus = EventBus.getDefault();
            if (!bus.isRegistered(viewHolder)) {
                // Once registered, the holder receives posted events through its onEvent methods
                // until it is unregistered on detach.
                bus.register(viewHolder);
            }
        }
    }

    @Override
    public void onDetachedFromWindow(ItemViewHolder viewHolder) {
        super.onDetachedFromWindow(viewHolder);
        // Unregistering only when registered mirrors the attach check, so a detach without a
        // matching registration does nothing.
        if (trackImpressions) {
            EventBus bus = EventBus.getDefault();
            if (bus.isRegistered(viewHolder)) {
                bus.unregister(viewHolder);
            }
        }
    }


}
