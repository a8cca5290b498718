/*
 * Extends DetailStreamActivity for a SetModel entity: start hands off to open, buildItems supplies
 * the set's single stream source, and the two header hooks build and fill the header rows.
 * createHeaderViewHolder wires every action button once per holder. bindHeaderCard refreshes the
 * text, counts and like icon each time a header row is bound, so values such as the like count are
 * read from the entity at bind time.
 */
package com.norlarix.app.baseUI.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter.ItemViewHolder;
import com.norlarix.app.baseUI.fragment.CollectionsBottomSheetFragment;
import com.norlarix.app.baseUI.widgets.PVNetworkImageView;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Entity;
import com.norlarix.model.SetModel;
import com.norlarix.model.User;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.imagecache.ImageLoader;

import java.util.Collections;
import java.util.List;

/**
 * Detail screen of a set: its image, its card (creator, title, description, like, comment, share,
 * add to a collection) and its stream (1.0/set/%s/stream: the set's items, then more sets by its
 * creator).
 */
public class PVSetDetailStreamActivity extends DetailStreamActivity {

    public static void start(Context context, SetModel set, String origin) {
        open(context, set, origin);
    }

    @Override
    protected List<EntityDataSource<Entity, DataSourceItem>> buildItems() {
        // The stream has one source only, so the list always has exactly one element; the cast
        // requires the entity given to open to be a SetModel.
        return Collections.singletonList(((SetModel) entity).getStreamSource());
    }

    @Override
    protected ItemViewHolder createHeaderViewHolder(ViewGroup parent) {
        DetailHeaderViewHolder holder = new DetailHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                R.layout.set_collection_stream_details, parent, false));
        // Captured once when the holder is made: every listener below acts on this set object, not
        // on whatever entity holds at tap time.
        final SetModel set = (SetModel) entity;
        holder.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the creator row opens the creator's profile, with origin "set-creator".
                PVSubActionActivity.startUserProfile(PVSetDetailStreamActivity.this, set.getCreator(), "set-creator");
            }
        });
        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The creator cannot like their own set; the tap lists the people who did.
                if (AccountSession.isCurrentUser(set.getCreator())) {
                    // The title is the count followed by the plural string chosen for that count;
                    // a count of 3 gives "3 " plus the plural form for 3.
                    String title = String.format("%d %s", set.getFavoriteCount(),
                            ViewUtils.getQuantityString(R.plurals.like, set.getFavoriteCount()));
                    PVSubActionActivity.startContacts(PVSetDetailStreamActivity.this, set.getFansSource(), title,
                            getString(R.string.no_likes), "set-likes");
                } else {
                    // For anyone else the tap toggles the like; this listener changes no view
                    // itself, since the count and icon are set only in bindHeaderCard.
                    set.toggleLike(PVSetDetailStreamActivity.this, "detailview");
                }
            }
        });
        holder.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes compose as true, so the comments screen opens ready to write.
                PVSubActionActivity.startComments(PVSetDetailStreamActivity.this, set, "detailview", true);
            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.share(PVSetDetailStreamActivity.this, set, "detailview");
            }
        });
        holder.addToCollectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.showBottomSheet(PVSetDetailStreamActivity.this, CollectionsBottomSheetFragment.newInstance(set));
            }
        });
        return holder;
    }

    @Override
    protected void bindHeaderCard(ItemViewHolder holder, int position) {
        SetModel set = (SetModel) entity;
        // Row 0 is the image row: only the header_image view is bound, and the card fields below
        // are left alone.
        if (position == 0) {
            ImageLoader.bindEntity((PVNetworkImageView) holder.itemView.findViewById(R.id.header_image), set);
            return;
        }
        // Any other position is the card; the cast holds because createHeaderViewHolder always
        // returns a DetailHeaderViewHolder.
        DetailHeaderViewHolder header = (DetailHeaderViewHolder) holder;
        header.title.setText(set.getLabel());
        User creator = set.getCreator();
        // Without a creator the icon and the created-by line are not set at all, so they keep
        // whatever the holder already showed.
        if (creator != null) {
            ImageLoader.bindEntity(header.titleViewIcon, creator);
            header.titleViewTitle.setText(String.format(getString(R.string.created_by), creator.getLabel()));
        }
        // A missing creation time likewise leaves the subtitle unchanged; otherwise it reads as
        // the timeSince text, a space, then the ago string.
        if (set.getCreatedOn() != null) {
            header.titleViewSubTitle.setText(String.format("%s %s", ViewUtils2.timeSince(set.getCreatedOn()),
                    getString(R.string.ago)));
        }
        // Null and empty descriptions both count as empty, hiding the text and its separator
        // together so no lone separator remains.
        int descriptionVisibility = TextUtils.isEmpty(set.getDescription()) ? View.GONE : View.VISIBLE;
        header.description.setText(set.getDescription());
        header.description.setVisibility(descriptionVisibility);
        header.descriptionSeparator.setVisibility(descriptionVisibility);
        // Counts are written as plain numbers, so a set with 12 likes shows "12"; the filled red
        // icon marks a set the user has liked.
        header.likeButton.setText(Integer.toString(set.getFavoriteCount()));
        header.likeButton.setImageResource(set.isLiked() ? R.drawable.ic_like_filled_red_48px
                : R.drawable.ic_like_empty_black_48px);
        header.commentButton.setText(Integer.toString(set.getCommentCount()));
    }
}
