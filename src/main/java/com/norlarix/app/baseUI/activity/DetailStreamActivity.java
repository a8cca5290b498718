/*
 * Shows one entity as a list: the entity's image and detail card as header rows, then one section
 * per stream from buildItems, on a two-column grid. open picks the subclass for the entity's type
 * and passes the entity as its ModelCache key. onCreate reads the entity back, builds the adapter
 * and, if the entity isn't loaded, fetches it. Header rows stay hidden until refreshSections runs,
 * so streams may fill first. The adapter asks the activity for the header count, view types,
 * holders and bindings.
 */
package com.norlarix.app.baseUI.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter.ItemViewHolder;
import com.norlarix.app.baseUI.adapter.StreamAdapter;
import com.norlarix.app.baseUI.widgets.PVCircleImageView;
import com.norlarix.app.baseUI.widgets.PVImageTextButton;
import com.norlarix.app.baseUI.widgets.cards.TitleActionViewHolder;
import com.norlarix.app.contest.PVContestDetailStreamActivity;
import com.norlarix.app.group.PVGroupDetailStreamActivity;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Collection2;
import com.norlarix.model.Contest;
import com.norlarix.model.Entity;
import com.norlarix.model.Group;
import com.norlarix.model.ModelCache;
import com.norlarix.model.ModelFactory;
import com.norlarix.model.SetModel;
import com.norlarix.model.Thing;
import com.norlarix.model.User;
import com.norlarix.utils.events.Events;

import java.util.List;

/**
 * The detail screen of one entity: header rows (the entity's image and its detail card) above the
 * entity's streams, one section each, in a list whose grid sections show two items a row.
 * open() starts the subclass that fits the entity; the entity travels as its ModelCache key and
 * is loaded when it isn't yet.
 */
public abstract class DetailStreamActivity extends PVActionBarActivity {

    /**
     * Read from ModelCache at the very start of onCreate; action events are matched against it
     * with equals.
     */
    protected Entity entity;
    protected DetailAdapter adapter;
    /**
     * The origin passed to open, used as the prefix of tracked page names.
     */
    private String trackName;
    /**
     * The layout's header view; the image header row takes it out of the layout and shows it
     * inside the list.
     */
    private View detailHeader;
    /**
     * False until refreshSections runs, so the adapter reports no header rows before the entity is
     * ready.
     */
    private boolean headersShown;
    /**
     * Set in onResume and cleared in onPause.
     */
    private boolean active;

    public static void open(Context context, Entity entity, String origin) {
        open(context, entity, origin, false, null);
    }

    public static void open(Context context, Entity entity, String origin, Bundle extras) {
        open(context, entity, origin, false, extras);
    }

    /** Opens the entity's detail screen (a user's is the profile); newTask makes it the only screen of a new task. */
    public static void open(Context context, Entity entity, String origin, boolean newTask, Bundle extras) {
        // Users go to the profile screen instead, without the extras and without the new-task
        // flags.
        if (entity instanceof User) {
            PVSubActionActivity.startUserProfile(context, (User) entity, origin);
            return;
        }
        Class<?> screen = entity instanceof SetModel ? PVSetDetailStreamActivity.class
                : entity instanceof Thing ? PVThingDetailStreamActivity.class
                : entity instanceof Collection2 ? PVCollectionDetailStreamActivity.class
                : entity instanceof Contest ? PVContestDetailStreamActivity.class
                : entity instanceof Group ? PVGroupDetailStreamActivity.class : null;
        // An entity of any other type opens nothing.
        if (screen == null) {
            return;
        }
        Intent intent = new Intent(context, screen);
        // Extras go in first, so the entity key and origin below replace any extra with the same
        // name.
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("DETAIL_ENTITY_KEY", ModelFactory.toKeyString(entity));
        intent.putExtra("GA_TRACK_NAME", origin);
        if (newTask) {
            // CLEAR_TASK only works together with NEW_TASK; the pair clears the existing task of
            // the target screen before it starts.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate registers the screen on the event bus, because
        // onEventMainThread reads entity.
        entity = ModelCache.getInstance().getByKey(getIntent().getStringExtra("DETAIL_ENTITY_KEY"));
        trackName = getIntent().getStringExtra("GA_TRACK_NAME");
        super.onCreate(savedInstanceState);
        actionBar.setDisplayHomeAsUpEnabled(true);
        detailHeader = findViewById(R.id.detail_header);
        // A subclass may have made its adapter before this.
        if (adapter == null) {
            adapter = new DetailAdapter(buildItems(), true, this);
            // The adapter's section titles show only when there are at least two streams.
            adapter.setShowHeaders(adapter.getSections().size() > 1);
            adapter.setAutoLoad(true);
            adapter.setActive(true);
        }
        // Two columns: grid cells take one span each, so two fit a row; every other row takes both
        // spans.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isGridCell(position) ? 1 : 2;
            }
        });
        RecyclerView list = (RecyclerView) findViewById(R.id.recycler_view);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        // getToolbarLayoutId's default of 0 leaves the FAB container empty.
        setFabMenu(getToolbarLayoutId());

        // A loaded entity shows its header rows at once; otherwise the type's own load call runs,
        // and its response shows them.
        if (entity.isLoaded()) {
            refreshSections(false);
        } else {
            Response.Listener<Entity> listener = new Response.Listener<Entity>() {
                @Override
                public void onResponse(Entity response) {
                    refreshSections(true);
                }
            };
            // An entity of none of these five types is never loaded here, so its header rows stay
            // hidden.
            if (entity instanceof SetModel) {
                ((SetModel) entity).load(listener);
            } else if (entity instanceof Thing) {
                ((Thing) entity).refresh(listener);
            } else if (entity instanceof Collection2) {
                ((Collection2) entity).refresh(listener);
            } else if (entity instanceof Contest) {
                ((Contest) entity).load(listener);
            } else if (entity instanceof Group) {
                ((Group) entity).populate(listener);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.detail_stream_activity;
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }

    /** True while the screen is in front. */
    public boolean isActive() {
        return active;
    }

    public Entity getEntity() {
        return entity;
    }

    /** The single button of the screen's FAB layout (getToolbarLayoutId), if it has one. */
    public FloatingActionButton getFabSingleButton() {
        return (FloatingActionButton) findViewById(R.id.fab_single_button);
    }

    @Override
    public String getPageNamePrefix() {
        return trackName;
    }

    /** The FAB layout of the screen, 0 for none. */
    protected int getToolbarLayoutId() {
        return 0;
    }

    /** The streams shown, one section each. */
    protected abstract List<EntityDataSource<Entity, DataSourceItem>> buildItems();

    /** The entity is here (refresh: just loaded from the server): the header rows show it. */
    protected void refreshSections(boolean refresh) {
        // The title comes from the entity's label, set just before the header rows appear.
        setTitle(entity.getLabel());
        setShowHeaders(true);
    }

    /** Shows or hides the header rows; shown, they are scrolled to, as sections may have loaded before them. */
    protected void setShowHeaders(boolean showHeaders) {
        headersShown = showHeaders;
        // A full notify is needed because the header count changes, which shifts every section
        // row.
        adapter.notifyDataSetChanged();
        if (showHeaders) {
            ((RecyclerView) findViewById(R.id.recycler_view)).scrollToPosition(0);
        }
    }

    /** The number of header rows. */
    protected int getHeaderRowCount() {
        // Two rows by default: position 0 is the image and 1 is the detail card. With more rows,
        // every row after the first is a detail card unless getItemType is overridden.
        return 2;
    }

    /** The view type of a header row: 6 the entity's image, 1 the detail card, 2 a title row. */
    protected int getItemType(int position) {
        return position == 0 ? 6 : 1;
    }

    /** The detail card. */
    protected abstract ItemViewHolder createHeaderViewHolder(ViewGroup parent);

    /** A header row of another type: an empty row. */
    protected ItemViewHolder createEmptyViewHolder(ViewGroup parent) {
        // Unlike DetailHeaderViewHolder, which passes null, this holder keeps the adapter.
        return new ItemViewHolder(LayoutInflater.from(this).inflate(R.layout.empty_view, parent, false), adapter);
    }

    protected void bindHeaderHolder(ItemViewHolder holder, int position) {
        bindHeaderCard(holder, position);
    }

    protected void bindHeaderCard(ItemViewHolder holder, int position) {
    }

    /** The title row of the section. */
    protected void bindSectionTitle(TitleActionViewHolder holder, int position) {
    }

    /** Whether the items of the section are laid out two a row; other rows span the width. */
    protected boolean isFullSpan(int section) {
        return false;
    }

    /**
     * A like, comment, follow or join on the entity: the header rows are bound again, in their own
     * holders (the event as payload), since the image row has only the one header view.
     */
    protected void onActionEvent(Events.ActionEvent event) {
        if (headersShown) {
            // The event rides as a payload, so the bound holders get a partial update rather than
            // a fresh bind. Before the headers show, there is nothing to update.
            adapter.notifyItemRangeChanged(0, getHeaderRowCount(), event);
        }
    }

    public void onEventMainThread(Events.ActionEvent event) {
        // Events about other entities are ignored; equals decides the match, not identity.
        if (entity.equals(event.entity)) {
            onActionEvent(event);
        }
    }

    /**
     * The screen's list: the header rows, then the sections of the stream adapter (section titles
     * when there are several).
     */
    protected class DetailAdapter extends StreamAdapter<Entity> {

        public DetailAdapter(List<EntityDataSource<Entity, DataSourceItem>> sections, boolean trackImpressionEvents,
                Context context) {
            super(sections, trackImpressionEvents, context);
            // The loading view serves as the footer while the sections load more.
            setFooterLayoutRes(R.layout.list_loading_view);
        }

        @Override
        protected int getHeaderCount() {
            // Hidden headers count as 0, so section rows start at position 0 until refreshSections
            // runs.
            return headersShown ? getHeaderRowCount() : 0;
        }

        @Override
        protected int getHeaderViewType(int position) {
            return getItemType(position);
        }

        @Override
        protected ItemViewHolder createHeaderHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                // A view can have only one parent, so detailHeader is detached from wherever it
                // sits before it becomes this holder's view.
                case 6:
                    // The screen's own header view moves into the list and scrolls with it.
                    if (detailHeader.getParent() != null) {
                        ((ViewGroup) detailHeader.getParent()).removeView(detailHeader);
                    }
                    return new ItemViewHolder(detailHeader, this);
                case 1:
                    return DetailStreamActivity.this.createHeaderViewHolder(parent);
                case 2:
                    // Unqualified, this call resolves to StreamAdapter's createHeaderViewHolder if
                    // that class declares one, and otherwise to the activity's method.
                    return createHeaderViewHolder(parent);
                default:
                    // Any other type returned by an overridden getItemType gets an empty row.
                    return DetailStreamActivity.this.createEmptyViewHolder(parent);
            }
        }

        @Override
        protected void bindHeaderHolder(ItemViewHolder holder, int position) {
            DetailStreamActivity.this.bindHeaderHolder(holder, position);
        }

        @Override
        protected void bindHeader(ItemViewHolder holder, int position, int section) {
            // Section title holders come from the stream adapter; the cast expects a
            // TitleActionViewHolder.
            bindSectionTitle((TitleActionViewHolder) holder, section);
        }

        /** Whether the row at the list position is an item of a section laid out two a row. */
        boolean isGridCell(int position) {
            // Header rows are taken off the position before asking about sections: with 2 header
            // rows shown, position 5 is row 3. A row is half width only when it is a grid item,
            // its item offset is not -1 and isFullSpan is true for its section.
            int row = position - getHeaderCount();
            return isGridItem(position) && getItemOffset(row) != -1 && isFullSpan(getSectionIndex(row));
        }
    }

    /** The detail card of a set or collection (set_collection_stream_details). */
    public static class DetailHeaderViewHolder extends ItemViewHolder {
        public final View titleView;
        public final PVCircleImageView titleViewIcon;
        public final ImageView titleViewTierIcon;
        public final TextView titleViewTitle;
        public final TextView titleViewSubTitle;
        public final TextView title;
        public final View descriptionSeparator;
        public final TextView description;
        public final PVImageTextButton likeButton;
        public final PVImageTextButton commentButton;
        public final View shareButton;
        public final View addToCollectionButton;

        public DetailHeaderViewHolder(View itemView) {
            // No adapter is given to this holder.
            super(itemView, null);
            titleView = itemView.findViewById(R.id.title_view_id);
            titleViewIcon = (PVCircleImageView) itemView.findViewById(R.id.title_view_icon);
            titleViewTierIcon = (ImageView) itemView.findViewById(R.id.title_view_tier_icon);
            titleViewTitle = (TextView) itemView.findViewById(R.id.title_view_title);
            titleViewSubTitle = (TextView) itemView.findViewById(R.id.title_view_sub_title);
            title = (TextView) itemView.findViewById(R.id.title);
            descriptionSeparator = itemView.findViewById(R.id.description_separator);
            description = (TextView) itemView.findViewById(R.id.description);
            likeButton = (PVImageTextButton) itemView.findViewById(R.id.like_btn);
            commentButton = (PVImageTextButton) itemView.findViewById(R.id.comment_btn);
            shareButton = itemView.findViewById(R.id.share_btn);
            addToCollectionButton = itemView.findViewById(R.id.add_to_collection_btn);
        }
    }
}
