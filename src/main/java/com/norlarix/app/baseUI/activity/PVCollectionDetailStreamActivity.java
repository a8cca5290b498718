/*
 * Shows one collection's detail page as a stream: three header rows (representative preview,
 * detail header, section title) come first, and the collection's items follow. The like state
 * appears in two places, the header like button and a floating action button. updateLikeState sets
 * both from the entity's like count and liked flag; it runs when headers are toggled, when the
 * detail header is bound, after a FAB like and on LIKE action events. onCreate hides the top
 * image, inflates the representative preview, binds it, and then gives the adapter the single
 * items section. When the collection's creator taps like, the list of likers opens instead of a
 * like toggle.
 */
package com.norlarix.app.baseUI.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.android.volley.Response;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.norlarix.R;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.link.WebLinkHandler;
import com.norlarix.app.baseUI.widgets.PVImageTextButton;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;
import com.norlarix.app.baseUI.widgets.cards.TitleActionViewHolder;
import com.norlarix.model.Collection2;
import com.norlarix.model.Entity;
import com.norlarix.model.TierProgress;
import com.norlarix.model.User;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.imagecache.ImageLoader;

import java.util.Collections;
import java.util.List;

public class PVCollectionDetailStreamActivity extends DetailStreamActivity {


    /**
     * Assigned in createHeaderViewHolder and null until then, which is why updateLikeState checks
     * it before use.
     */
    private PVImageTextButton likeButton;

    /**
     * The inflated preview view, looked up in onCreate after its stub is made visible and rebound
     * by bindRepresentativeView.
     */
    private View representativeView;
    /**
     * Taken from the header holder when it is created, so onActionEvent can update the comment
     * count later.
     */
    private PVImageTextButton commentButton;

    /**
     * The empty-state row uses the same detail header layout and listeners as the header row.
     */
    @Override
    protected HeaderFooterRecyclerAdapter.ItemViewHolder createEmptyViewHolder(ViewGroup parent) {
        return createHeaderViewHolder(parent);
    }


    /**
     * The string resource used as the title of the section header row.
     */
    protected int getSectionTitleRes() {
        return R.string.In_this_collection;
    }

    /**
     * After the base class changes header visibility, the like count and icons are set again from
     * the entity.
     */
    @Override
    protected void setShowHeaders(boolean showHeaders) {
        super.setShowHeaders(showHeaders);
        updateLikeState();
    }

    /**
     * The header button shows the like count and a filled or empty heart; the FAB gets the
     * pressed-heart variant that matches isLiked. Each widget is skipped while it does not exist.
     */
    private void updateLikeState() {
        if (likeButton != null) {
            likeButton.setText(Integer.toString(((Collection2) entity).getLikeCount()));
            likeButton.setImageResource(((Collection2) entity).isLiked() ? R.drawable.ic_like_filled_red_48px :
                    R.drawable.ic_like_empty_black_48px);
        }
        FloatingActionButton likeFab = getFabSingleButton();
        if (likeFab != null) {
            if (((Collection2) entity).isLiked()) {
                likeFab.setIcon(R.drawable.ic_btn_heart_press);
            } else {
                likeFab.setIcon(R.drawable.ic_btn_heart_empty_press);
            }
        }
    }

    /**
     * Position 0 (the representative row) binds nothing here because bindRepresentativeView fills
     * it. Position 1 is bound only once an entity exists, and position 2 gets the section title.
     */
    @Override
    protected void bindHeaderHolder(HeaderFooterRecyclerAdapter.ItemViewHolder holder, int position) {
        switch (position) {
            case 0:
                break;
            case 1:
                if (entity != null) {
                    bindDetailHolder((DetailHeaderViewHolder) holder);
                }
                break;
            case 2:
                TitleActionViewHolder titleHolder = (TitleActionViewHolder) holder;
                titleHolder.title.setText(getSectionTitleRes());
                break;
        }
    }

    @Override
    protected int getItemType(int position) {
        // 6: representative view, 1: header, 2: title, 0: stream item
        int type = 0;
        if (position == 0) {
            type = 6;
        } else if (position == 1) {
            type = 1;
        } else if (position == 2) {
            type = 2;
        }
        // Any position of 3 or more falls through to 0, so position 5, for example, is a stream
        // item.
        return type;
    }

    @Override
    protected int getHeaderRowCount() {
        // buildItems here always returns a one-element list, so this gives 3 header rows; 2 is
        // returned only if an override returns an empty list.
        List<EntityDataSource<Entity, DataSourceItem>> sources = buildItems();
        int size = sources.size();
        return size == 0 ? 2 : 3;
    }

    /**
     * Inflates the detail header and wires its buttons. The like and comment buttons are also kept
     * in fields so later like and comment events can update them without a holder.
     */
    protected DetailHeaderViewHolder createHeaderViewHolder(ViewGroup parent) {
        View header = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.set_collection_stream_details, parent, false);
        final DetailHeaderViewHolder holder = new DetailHeaderViewHolder(header);
        holder.description.setOnClickListener(new View.OnClickListener() {
            boolean expanded = false;

            @Override
            public void onClick(View v) {
                // Each tap flips between 3 lines and unlimited: the first tap finds expanded false
                // and removes the limit, and the second restores 3 lines.
                holder.description.setMaxLines(expanded ? 3 : Integer.MAX_VALUE);
                expanded = !expanded;
            }
        });

        commentButton = holder.commentButton;

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PVSubActionActivity.startComments(PVCollectionDetailStreamActivity.this, entity,
                        "detailview", true);
            }
        });

        likeButton = holder.likeButton;

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The creator cannot like their own collection; tapping like shows who liked it
                // instead.
                if (AccountSession.isCurrentUser(((Collection2) entity).getCreator())) {
                    showLikes(PVCollectionDetailStreamActivity.this, (Collection2) entity);
                } else {
                    ((Collection2) entity).toggleLike(
                            PVCollectionDetailStreamActivity.this, "detailview");
                }
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.share(PVCollectionDetailStreamActivity.this, entity, "detailview");
            }
        });

        // Adding to a collection is not offered on a collection's own page.
        holder.addToCollectionButton.setVisibility(View.GONE);

        // Tapping the title row opens the collection creator's profile.
        holder.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User creator = ((Collection2) entity).getCreator();
                PVSubActionActivity.startUserProfile(
                        PVCollectionDetailStreamActivity.this, creator, "collection-creator");
            }
        });
        return holder;
    }

    /**
     * Fills the header from the current entity: title, like state, comment count, the description
     * (hidden together with its separator when empty), the creator line and the creation time. It
     * then linkifies the description.
     */
    protected void bindDetailHolder(DetailHeaderViewHolder holder) {
        holder.title.setText(((Collection2) entity).getLabel());
        updateLikeState();
        holder.commentButton.setText(Integer.toString(((Collection2) entity).getCommentsTotal()));


        holder.description.setText(((Collection2) entity).getDescription());
        if (!TextUtils.isEmpty(((Collection2) entity).getDescription())) {
            holder.descriptionSeparator.setVisibility(View.VISIBLE);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionSeparator.setVisibility(View.GONE);
            holder.description.setVisibility(View.GONE);
        }


        //set up title details
        User creator = ((Collection2) entity).getCreator();
        if (creator != null) {
            if (holder.titleViewIcon != null) {
                ImageLoader.bindEntity(holder.titleViewIcon, creator);
            }
            String by = PVApplication.getInstance().getString(R.string.by);
            // The creator line reads as the "by" string followed by the creator's label.
            holder.titleViewTitle.setText(String.format("%s %s", by, creator.getLabel()));
            holder.titleViewIcon.setVisibility(View.VISIBLE);
            TierProgress tierProgress = creator.getCommunityTier();
            // A tier icon is set only when the creator has tier progress and isFirstLevel returns
            // true.
            if (tierProgress != null && tierProgress.isFirstLevel()) {
                holder.titleViewTierIcon.setImageResource(TierProgress.tierPressableIcon(tierProgress.getCurrentLevel()));
            }
        }

        // When timeSince returns exactly the time_new string, it is just uppercased. Any other
        // value gets the "ago" string appended before uppercasing, giving "<since> <ago>" in
        // capitals.
        if (((Collection2) entity).getCreatedOn() != null) {
            String subTitle = ViewUtils2.timeSince(((Collection2) entity).getCreatedOn());
            if (PVApplication.getInstance().getString(R.string.time_new).equals(subTitle)) {
                subTitle = subTitle.toUpperCase();
            } else {
                subTitle = String.format("%s %s", subTitle,
                        PVApplication.getInstance().getString(R.string.ago)).toUpperCase();
            }
            holder.titleViewSubTitle.setText(subTitle);
        }

        // Runs after the description text is set, so links are made from the current text.
        WebLinkHandler.linkify(this, holder.description);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is given the entity set up by the base class's onCreate, which therefore has
        // to run first.
        adapter.setCollection(entity);

        //hide top image view
        final PVSquareImgView iv = (PVSquareImgView) findViewById(R.id.header_image);
        iv.setVisibility(View.GONE);
        ViewStub representativeView = (ViewStub) findViewById(R.id.collection_representative_view_stub);
        // Making the ViewStub visible inflates its layout. The inflated view exists under its own
        // id only after this call, so the lookup below must come second.
        representativeView.setVisibility(View.VISIBLE);
        this.representativeView = findViewById(R.id.collection_representative_view_stub_inflated_id);

        //bind representative view ui
        bindRepresentativeView();

        List<EntityDataSource<Entity, DataSourceItem>> sources = buildItems();
        // The single section built from the collection's items replaces the adapter's sections.
        adapter.replaceSections(sources);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The save-locally item is shown only when buildItems returns at least one section.
        MenuItem shareMenuItem = menu.findItem(R.id.action_entity_save_locally);
        if (shareMenuItem != null) {
            List<EntityDataSource<Entity, DataSourceItem>> sources = buildItems();
            int size = sources.size();
            if (size == 0) {
                shareMenuItem.setVisible(false);
            } else {
                shareMenuItem.setVisible(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /** An item was taken out of the collection or put back: its preview is loaded again. */
    public void onCollectionItemsChanged() {
        ((Collection2) entity).refresh(new Response.Listener<Entity>() {
            @Override
            public void onResponse(Entity response) {
                // The preview is rebound only after the refresh responds, so it shows the reloaded
                // item set.
                bindRepresentativeView();
            }
        });
    }

    public void bindRepresentativeView() {
        Collection2 coll = (Collection2) this.entity;
        // Relies on representativeView, which onCreate assigns.
        ViewUtils.bindCollectionPreview(this.representativeView, coll);
    }

    @Override
    public String getPageNamePrefix() {
        return super.getPageNamePrefix();
    }


    /**
     * A single section, the collection's items source. getHeaderRowCount, onCreate and
     * onPrepareOptionsMenu each call this.
     */
    @Override
    protected List<EntityDataSource<Entity, DataSourceItem>> buildItems() {
        return Collections.singletonList(((Collection2) entity).getCollectionItems());
    }


    private void showLikes(PVCollectionDetailStreamActivity context, Collection2 collection) {
        // The title is the count followed by the matching plural form of "like"; with 5 likes it
        // is "5 " plus the plural for 5. The no_likes text is passed as the empty message.
        String title = String.format("%d %s", collection.getLikeCount(), ViewUtils.getQuantityString(
                R.plurals.like, collection.getLikeCount()));
        PVSubActionActivity.startContacts(context, collection.getFans(), title,
                getString(R.string.no_likes), "collection-likes");
    }

    @Override
    protected int getToolbarLayoutId() {
        return R.layout.stream_detail_like_fab_menu;
    }

    /**
     * Ignored while the activity is inactive; only the single FAB is handled. A non-creator's like
     * is tracked as "fablike" and the icons are updated right away.
     */
    public void onEventMainThread(Events.ContestEvent event) {
        if (!isActive()) {
            return;
        }
        switch (event.view.getId()) {
            case R.id.fab_single_button: {
                Collection2 coll = (Collection2) getEntity();
                if (AccountSession.isCurrentUser(coll.getCreator())) {
                    showLikes(PVCollectionDetailStreamActivity.this, coll);
                } else {
                    coll.toggleLike(PVCollectionDetailStreamActivity.this, "fablike");
                    updateLikeState();
                }
                break;
            }
        }
    }

    @Override
    protected void onActionEvent(Events.ActionEvent event) {
        // The base handling runs first. LIKE then refreshes the like display, and COMMENT rewrites
        // the comment count from the entity.
        super.onActionEvent(event);
        switch (event.action) {
            case LIKE:
                updateLikeState();
                break;
            case COMMENT:

                commentButton.setText(Integer.toString(((Collection2) entity).getCommentsTotal()));
                break;
        }
    }
}
