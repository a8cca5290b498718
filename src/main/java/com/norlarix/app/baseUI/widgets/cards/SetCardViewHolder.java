/*
 * Binds a collection as a stream card with a creator header, a collection preview in place of the
 * single set image, and like, comment and share buttons. The bound collection is kept in item so
 * that onEventMainThread can refresh the like and comment counts when an action event names the
 * same entity. A like tap toggles the like on other users' collections but lists the likers on the
 * current user's own. The like and share handlers cast the bind context to PVActionBarActivity, so
 * that context must be one.
 */
package com.norlarix.app.baseUI.widgets.cards;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.DetailStreamActivity;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.widgets.PVImageTextButton;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;
import com.norlarix.model.Collection2;
import com.norlarix.model.User;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.imagecache.ImageLoader;

public class SetCardViewHolder extends HeaderFooterRecyclerAdapter.ItemViewHolder {
    public final CardView cardView;
    public final PVImageTextButton likeButton;
    public final PVImageTextButton commentButton;
    public final View shareButton;
    public final PVSquareImgView iconImage;
    public final TextView title;
    public final TextView subTitle;
    public final PVSquareImgView setImage;
    public final View collectionStub;
    /**
     * Null until the first bind; onEventMainThread ignores every event until then.
     */
    public Collection2 item;

    public SetCardViewHolder(final View itemView, final HeaderFooterRecyclerAdapter headerFooterRecyclerAdapter) {
        super(itemView, headerFooterRecyclerAdapter);
        cardView = (CardView) itemView.findViewById(R.id.title_view_id);
        iconImage = (PVSquareImgView) itemView.findViewById(R.id.title_view_icon);
        title = (TextView) itemView.findViewById(R.id.title_view_title);
        subTitle = (TextView) itemView.findViewById(R.id.title_view_sub_title);
        setImage = (PVSquareImgView) itemView.findViewById(R.id.set_image);
        collectionStub = itemView.findViewById(R.id.collection_representative_view_stub);
        likeButton = (PVImageTextButton) itemView.findViewById(R.id.like_btn);
        commentButton = (PVImageTextButton) itemView.findViewById(R.id.comment_btn);
        shareButton = itemView.findViewById(R.id.share_btn);
        // The add-to-collection button is hidden once for the holder's lifetime, not on each bind.
        itemView.findViewById(R.id.add_to_collection_btn).setVisibility(View.GONE);
    }

    public void bind(final Context context, final Collection2 collection) {
        this.item = collection;
        final User creator = collection.getCreator();
        // A tap on the card body opens the collection detail, while a tap on the header card opens
        // the creator's profile.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                DetailStreamActivity.open(context, collection, "stream-set-card");
            }
        });
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                PVSubActionActivity.startUserProfile(context, creator, "stream-set-creator");
            }
        });

        ImageLoader.bindEntity(iconImage, creator);
        title.setText(collection.getLabel());
        // created_by is a format string whose placeholder takes the creator's label.
        subTitle.setText(String.format(context.getString(R.string.created_by), creator.getLabel()));

        // This holder always shows the collection preview stub instead of the single image.
        setImage.setVisibility(View.GONE);
        collectionStub.setVisibility(View.VISIBLE);

        ViewUtils.bindCollectionPreview(collectionStub, collection);
        // item is assigned at the top of bind, so updateLikes reads this collection.
        updateLikes();
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // On the current user's own collection, the tap lists who liked it instead of
                // toggling a like.
                if (AccountSession.isCurrentUser(collection.getCreator())) {
                    showLikes((PVActionBarActivity) context, collection);
                } else {
                    // The button is not updated in this handler; its count and icon refresh
                    // through updateLikes when a LIKE event for this collection arrives.
                    collection.toggleLike((PVActionBarActivity) context, "cardview");
                }
            }
        });
        commentButton.setText(Integer.toString(collection.getCommentsTotal()));
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                PVSubActionActivity.startComments(context, collection, "cardview", false);
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ViewUtils.share((PVActionBarActivity) context, collection, "cardview");
            }
        });
    }
    /**
     * Requires item to be set; shows the like count and picks a filled red or empty black heart by
     * liked state.
     */
    private void updateLikes() {
        likeButton.setText(Integer.toString(item.getLikeCount()));
        likeButton.setImageResource(item.isLiked() ? R.drawable.ic_like_filled_red_48px
                : R.drawable.ic_like_empty_black_48px);
    }

    private void showLikes(final PVActionBarActivity context, final Collection2 collection) {
        // The "%d %s" format puts the count before its plural word, and the same count chooses the
        // plural form, so a count of 1 selects the singular.
        String message = String.format("%d %s", collection.getLikeCount(),
                ViewUtils.getQuantityString(R.plurals.like, collection.getLikeCount()));

        PVSubActionActivity.startUserList(context, collection.getFans(), message,
                ViewUtils.getString(R.string.no_likes), "collection-likes");
    }

    public void onEventMainThread(final Events.ActionEvent actionEvent) {
        // Matches the bound collection by equals, so events about other entities, or events that
        // arrive before any bind, are ignored.
        if (item != null && item.equals(actionEvent.entity)) {
            switch (actionEvent.action) {
                case LIKE:
                    updateLikes();
                    break;
                case COMMENT:
                    commentButton.setText(Integer.toString(item.getCommentsTotal()));
                    break;
                default:
                    break;
            }
        }
    }
}
