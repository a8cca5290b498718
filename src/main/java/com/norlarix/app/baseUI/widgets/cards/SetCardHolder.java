/*
 * Binds a set to a full stream card with creator header, image, like, comment, share and a
 * collection button that is either add or delete. The set is kept in a public field so
 * onEventMainThread can refresh the like and comment counts when an action event for it arrives.
 * The delete path asks the collection to remove the set, then edits the owning GroupedAdapter's
 * last section and notifies it, so only the affected row changes. Click handlers cast the context
 * to activity types, so bind expects an activity context.
 */
package com.norlarix.app.baseUI.widgets.cards;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.norlarix.R;
import com.norlarix.app.baseUI.activity.DetailStreamActivity;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVCollectionDetailStreamActivity;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.baseUI.adapter.GroupedAdapter;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.fragment.CollectionsBottomSheetFragment;
import com.norlarix.app.baseUI.widgets.PVImageTextButton;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Collection2;
import com.norlarix.model.Entity;
import com.norlarix.model.SetModel;
import com.norlarix.model.User;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.json.JsonObject;
import com.norlarix.utils.imagecache.ImageLoader;

public class SetCardHolder extends HeaderFooterRecyclerAdapter.ItemViewHolder {
    public final CardView cardView;
    public final PVSquareImgView creatorImage;
    public final TextView titleText;
    public final TextView subtitleText;
    public final PVSquareImgView setImage;
    private final PVImageTextButton likeButton;
    private final PVImageTextButton commentButton;
    private final View shareButton;
    public final View addToCollectionButton;
    public final View deleteFromCollectionButton;
    /**
     * Null until the first bind and replaced on each bind, so event handling always refers to the
     * set currently shown.
     */
    public SetModel set;

    public SetCardHolder(View itemView, HeaderFooterRecyclerAdapter owner) {
        super(itemView, owner);
        cardView = (CardView) itemView.findViewById(R.id.title_view_id);
        creatorImage = (PVSquareImgView) itemView.findViewById(R.id.title_view_icon);
        titleText = (TextView) itemView.findViewById(R.id.title_view_title);
        subtitleText = (TextView) itemView.findViewById(R.id.title_view_sub_title);
        setImage = (PVSquareImgView) itemView.findViewById(R.id.set_image);
        likeButton = (PVImageTextButton) itemView.findViewById(R.id.like_btn);
        commentButton = (PVImageTextButton) itemView.findViewById(R.id.comment_btn);
        shareButton = itemView.findViewById(R.id.share_btn);
        addToCollectionButton = itemView.findViewById(R.id.add_to_collection_btn);
        deleteFromCollectionButton = itemView.findViewById(R.id.delete_from_collection);
    }

    public void bind(final Context context, final SetModel set, final Entity collection) {
        this.set = set;
        // The creator is read once for the header and the card listener. The like handler instead
        // re-reads set.getCreator() at click time.
        final User creator = set.getCreator();
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DetailStreamActivity.open(context, set, "stream-set-card");
            }
        });
        // cardView gets its own listener, which opens the creator's profile rather than the set
        // detail.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PVSubActionActivity.startUserProfile(context, creator, "stream-set-creator");
            }
        });
        titleText.setText(set.getLabel());
        // With no creator, the subtitle and icon are hidden; the visible branch sets them back to
        // VISIBLE for a recycled card.
        if (creator != null) {
            subtitleText.setVisibility(View.VISIBLE);
            creatorImage.setVisibility(View.VISIBLE);
            ImageLoader.bindEntity(creatorImage, creator);
            // created_by is used as a format string that takes the creator's label as its one
            // argument.
            subtitleText.setText(String.format(context.getString(R.string.created_by), creator.getLabel()));
        } else {
            subtitleText.setVisibility(View.GONE);
            creatorImage.setVisibility(View.GONE);
        }
        setImage.setVisibility(View.VISIBLE);
        ImageLoader.bindEntity(setImage, set);
        // Sets the count and heart icon from the model; the same method runs again on LIKE events.
        updateLikeState();
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the current user created the set, a tap lists who liked it instead of
                // toggling a like.
                if (AccountSession.isCurrentUser(set.getCreator())) {
                    showLikes((PVActionBarActivity)context, set);
                } else {
                    set.toggleLike((PVActionBarActivity)context, "cardview");
                }
            }
        });
        // Shown as a plain number; the COMMENT branch of onEventMainThread rewrites it.
        commentButton.setText(Integer.toString(set.getCommentCount()));
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PVSubActionActivity.startComments(context, set, "cardview", false);
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.share((PVActionBarActivity)context, set, "cardview");
            }
        });
        // Delete shows only when the collection's creator is the current user.
        if ((collection instanceof Collection2) && AccountSession.isCurrentUser(((Collection2)collection).getCreator())) {
            deleteFromCollectionButton.setVisibility(View.VISIBLE);
            addToCollectionButton.setVisibility(View.GONE);
            deleteFromCollectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion only acts inside a collection detail activity; from any other
                    // context the tap does nothing.
                    if (context instanceof PVCollectionDetailStreamActivity) {
                        final PVCollectionDetailStreamActivity activity = (PVCollectionDetailStreamActivity)context;
                        ((Collection2)collection).removeFromCollection(activity, activity.getPageNamePrefix(), "set", set.getEntityId(), new Response.Listener<JsonObject>() {
                            @Override
                            public void onResponse(JsonObject response) {
                                // This callback drops the set from the adapter's last section. If
                                // the owner is not a GroupedAdapter, neither the data nor the
                                // activity is updated.
                                HeaderFooterRecyclerAdapter owner = getOwner();
                                if (owner instanceof GroupedAdapter) {
                                    EntityDataSource dataSource = ((GroupedAdapter)owner).getLastSection();
                                    // The index is read before removal, because afterwards the set
                                    // is no longer in the source. For example, a set at index 3 of
                                    // 5 gives pos 3, and after removal 4 items remain, so
                                    // notifyDataItemRemoved(3) animates just that row.
                                    int pos = dataSource.indexOf(set);
                                    dataSource.removeItem(set, false);
                                    // If the removed set was the only item, the count drops to 0
                                    // and the whole adapter is refreshed instead of one row.
                                    if (dataSource.getTotalCount() > 0) {
                                        owner.notifyDataItemRemoved(pos);
                                    } else {
                                        owner.notifyDataSetChanged();
                                    }
                                    // The activity is told only after the data source has changed.
                                    activity.onCollectionItemsChanged();
                                }
                            }
                        }, new Response.Listener<JsonObject>() {
                            @Override
                            public void onResponse(JsonObject response) {
                                // This callback keeps the set, replacing it in the data source and
                                // redrawing only its row at its current index.
                                HeaderFooterRecyclerAdapter owner = getOwner();
                                if (owner instanceof GroupedAdapter) {
                                    EntityDataSource dataSource = ((GroupedAdapter)owner).getLastSection();
                                    dataSource.replaceItem(set, false);
                                    owner.notifyDataItemChanged(dataSource.indexOf(set));
                                    activity.onCollectionItemsChanged();
                                }
                            }
                        });
                    }
                }
            });
        } else {
            // Reached for a null collection, any entity other than Collection2, and collections
            // created by someone else. The add button opens the collections bottom sheet for this
            // set.
            addToCollectionButton.setVisibility(View.VISIBLE);
            deleteFromCollectionButton.setVisibility(View.GONE);
            addToCollectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CollectionsBottomSheetFragment collectionsBottomSheetFragment = CollectionsBottomSheetFragment.newInstance(set);
                    ViewUtils.showBottomSheet((PVActionBarActivity)context, collectionsBottomSheetFragment);
                }
            });
        }
    }

    /**
     * Both text and icon come from the model, so calling this after the model's like state changes
     * brings the card back in sync.
     */
    private void updateLikeState() {
        likeButton.setText(Integer.toString(set.getFavoriteCount()));
        likeButton.setImageResource(set.isLiked() ? R.drawable.ic_like_filled_red_48px : R.drawable.ic_like_empty_black_48px);
    }

    private void showLikes(PVActionBarActivity activity, SetModel set) {
        // The title is the count followed by the plural word chosen by that same count. For
        // example, 1 gives "1 " plus the singular form and 4 gives "4 " plus the plural form.
        String title = String.format("%d %s", set.getFavoriteCount(), ViewUtils.getQuantityString(R.plurals.like, set.getFavoriteCount()));
        PVSubActionActivity.startContacts(activity, set.getFansSource(), title, ViewUtils.getString(R.string.no_likes), "set-likes");
    }

    /**
     * Only LIKE and COMMENT events for the bound set change the card; all other actions and
     * entities fall through.
     */
    public void onEventMainThread(Events.ActionEvent event) {
        if (set != null && set.equals(event.entity)) {
            switch (event.action) {
                case LIKE:
                    updateLikeState();
                    break;
                case COMMENT:
                    commentButton.setText(Integer.toString(set.getCommentCount()));
                    break;
                default:
                    break;
            }
        }
    }
}
