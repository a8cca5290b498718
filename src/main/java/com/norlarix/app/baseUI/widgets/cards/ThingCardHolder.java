/*
 * Binds a priced thing to a stream card with image, title, price lines, promoted tag and like,
 * buy, share and collection buttons. The thing is kept in a public field so onEventMainThread can
 * refresh the like count and icon on LIKE events for it. As with set cards, delete asks the
 * collection to remove the item, then updates the owning GroupedAdapter's last section and
 * notifies it. The title area and buy button both open the buy page with different source labels,
 * while a tap elsewhere opens the detail stream.
 */
package com.norlarix.app.baseUI.widgets.cards;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.norlarix.R;
import com.norlarix.app.baseUI.activity.DetailStreamActivity;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVCollectionDetailStreamActivity;
import com.norlarix.app.baseUI.activity.PVWebViewActivity;
import com.norlarix.app.baseUI.adapter.GroupedAdapter;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.fragment.CollectionsBottomSheetFragment;
import com.norlarix.app.baseUI.widgets.PVImageTextButton;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Collection2;
import com.norlarix.model.Entity;
import com.norlarix.model.Thing;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.json.JsonObject;
import com.norlarix.utils.imagecache.ImageLoader;

public class ThingCardHolder extends HeaderFooterRecyclerAdapter.ItemViewHolder {
    public final CardView cardView;
    public final TextView titleText;
    public final TextView priceText;
    public final TextView originalPriceText;
    public final TextView hostText;
    public final PVSquareImgView thingImage;
    public final PVImageTextButton likeButton;
    public final View addToCollectionButton;
    public final View buyButton;
    public final View shareButton;
    public final View deleteFromCollectionButton;
    public final TextView promotedTag;
    /**
     * Null until the first bind and replaced on each bind; onEventMainThread checks it before
     * comparing.
     */
    public Thing thing;

    public ThingCardHolder(View itemView, HeaderFooterRecyclerAdapter owner) {
        super(itemView, owner);
        cardView = (CardView) itemView.findViewById(R.id.title_view_id);
        titleText = (TextView) itemView.findViewById(R.id.title_view_text);
        priceText = (TextView) itemView.findViewById(R.id.price_text);
        originalPriceText = (TextView) itemView.findViewById(R.id.original_price_text);
        // Strike-through is OR-ed into the existing paint flags, so other flags survive. It is set
        // once here and applies to every thing bound later.
        originalPriceText.setPaintFlags(originalPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        hostText = (TextView) itemView.findViewById(R.id.host_text);
        thingImage = (PVSquareImgView) itemView.findViewById(R.id.thing_img);
        likeButton = (PVImageTextButton) itemView.findViewById(R.id.like_btn);
        addToCollectionButton = itemView.findViewById(R.id.add_to_collection_btn);
        buyButton = itemView.findViewById(R.id.buy_btn);
        shareButton = itemView.findViewById(R.id.share_btn);
        deleteFromCollectionButton = itemView.findViewById(R.id.delete_from_collection);
        promotedTag = (TextView) itemView.findViewById(R.id.promoted_tag);
    }

    public void bind(final Context context, final Thing thing, final Entity collection) {
        this.thing = thing;
        // The title area and the buy button call the same buy-page method and differ only in the
        // source label, "title" or "table".
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.openBuyPage(thing, "title", (PVActionBarActivity)context);
            }
        });

        // Monetized things show the tag, which opens a fixed web page titled with the sponsored
        // string. Other things hide it with GONE.
        if (thing.getMonetized()) {
            promotedTag.setVisibility(View.VISIBLE);
            promotedTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PVWebViewActivity.launch(context, "http://www.fashionsite.example/cgi/promoted-content", context.getString(R.string.sponsored), true);
                }
            });
        } else {
            promotedTag.setVisibility(View.GONE);
        }
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DetailStreamActivity.open(context, thing, "stream-thing-card");
            }
        });
        titleText.setText(thing.getLabel());
        // Forced visible on each bind, so a recycled card always shows its image view.
        thingImage.setVisibility(View.VISIBLE);
        ImageLoader.bindEntity(thingImage, thing);
        updateLikeState();
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike set cards there is no creator check here: every tap toggles the like.
                thing.toggleLike((PVActionBarActivity)context, "cardview");
            }
        });
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.openBuyPage(thing, "table", (PVActionBarActivity)context);
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.share((PVActionBarActivity)context, thing, "cardview");
            }
        });
        // Delete shows only when the collection's creator is the current user.
        if ((collection instanceof Collection2) && AccountSession.isCurrentUser(((Collection2)collection).getCreator())) {
            deleteFromCollectionButton.setVisibility(View.VISIBLE);
            addToCollectionButton.setVisibility(View.GONE);
            deleteFromCollectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion only acts inside a collection detail activity; elsewhere the tap
                    // does nothing.
                    if (context instanceof PVCollectionDetailStreamActivity) {
                        final PVCollectionDetailStreamActivity activity = (PVCollectionDetailStreamActivity)context;
                        ((Collection2) collection).removeFromCollection(activity, activity.getPageNamePrefix(), "thing", thing.getEntityId(),
                                new Response.Listener<JsonObject>() {
                                    @Override
                                    public void onResponse(JsonObject response) {
                                        // This callback removes the thing from the adapter's last
                                        // section. If the owner is not a GroupedAdapter, no data
                                        // or activity update happens.
                                        HeaderFooterRecyclerAdapter owner = getOwner();
                                        if (owner instanceof GroupedAdapter) {
                                            EntityDataSource dataSource = ((GroupedAdapter)owner).getLastSection();
                                            // The index is read before removal, while the thing is
                                            // still present. For example, index 0 of 2 gives pos 0
                                            // and leaves 1 item, so a single-row removal is
                                            // notified.
                                            int pos = dataSource.indexOf(thing);
                                            dataSource.removeItem(thing, false);
                                            // Removing the last remaining item leaves a count of
                                            // 0, which triggers a full refresh instead of a row
                                            // removal.
                                            if (dataSource.getTotalCount() > 0) {
                                                owner.notifyDataItemRemoved(pos);
                                            } else {
                                                owner.notifyDataSetChanged();
                                            }
                                            activity.onCollectionItemsChanged();
                                        }
                                    }
                                }, new Response.Listener<JsonObject>() {
                                    @Override
                                    public void onResponse(JsonObject response) {
                                        // This callback keeps the thing, replacing it in the data
                                        // source and redrawing only its row.
                                        HeaderFooterRecyclerAdapter owner = getOwner();
                                        if (owner instanceof GroupedAdapter) {
                                            EntityDataSource dataSource = ((GroupedAdapter)owner).getLastSection();
                                            dataSource.replaceItem(thing, false);
                                            owner.notifyDataItemChanged(dataSource.indexOf(thing));
                                            activity.onCollectionItemsChanged();
                                        }
                                    }
                                });
                    }
                }
            });
        } else {
            // Reached for a null collection, any entity other than Collection2, and collections
            // owned by others. The add button opens the collections bottom sheet for this thing.
            addToCollectionButton.setVisibility(View.VISIBLE);
            deleteFromCollectionButton.setVisibility(View.GONE);
            addToCollectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CollectionsBottomSheetFragment collectionBottomSheet = CollectionsBottomSheetFragment.newInstance(thing);
                    ViewUtils.showBottomSheet((PVActionBarActivity)context, collectionBottomSheet);
                }
            });
        }
        // Price views are filled by the helper that ThingLinkCardHolder also uses; this card
        // passes hostText where that one passes linkText.
        ViewUtils.bindPriceViews(thing, hostText, priceText, originalPriceText);
    }

    /**
     * Reads getLikeCount and getLiked, which differ from the favorite getters used for sets.
     */
    private void updateLikeState() {
        likeButton.setText(Integer.toString(thing.getLikeCount()));
        likeButton.setImageResource(thing.getLiked() ? R.drawable.ic_like_filled_red_48px : R.drawable.ic_like_empty_black_48px);
    }

    /**
     * Only LIKE is handled, since this card shows no comment count.
     */
    public void onEventMainThread(Events.ActionEvent event) {
        if (thing != null && thing.equals(event.entity)) {
            switch (event.action) {
                case LIKE:
                    updateLikeState();
                    break;
                default:
                    break;
            }
        }
    }
}
