/*
 * Compact card for a thing that shows an image and price lines. bind only fills the views, and
 * bindWithClickAction adds a tap that opens the thing detail stream, so the same holder serves
 * clickable and non-clickable lists.
 */
package com.norlarix.app.baseUI.widgets.cards;

import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVThingDetailStreamActivity;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;
import com.norlarix.model.Thing;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.imagecache.ImageLoader;

public class ThingLinkCardHolder extends HeaderFooterRecyclerAdapter.ItemViewHolder {
    public final PVSquareImgView thingImage;
    public final TextView priceText;
    public final TextView originalPriceText;
    public final TextView linkText;

    public ThingLinkCardHolder(View itemView, HeaderFooterRecyclerAdapter owner) {
        super(itemView, owner);
        priceText = (TextView) itemView.findViewById(R.id.price_text);
        originalPriceText = (TextView) itemView.findViewById(R.id.original_price_text);
        // Strike-through is OR-ed in once, keeping the other paint flags, and holds for every
        // later bind.
        originalPriceText.setPaintFlags(originalPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        linkText = (TextView) itemView.findViewById(R.id.link_text);
        thingImage = (PVSquareImgView) itemView.findViewById(R.id.thing_img);
        // Set once, so every image this view later shows uses the animation.
        thingImage.setUseAnimationInShowingImage(true);
    }

    public void bind(final Thing thing) {
        ImageLoader.bindEntity(thingImage, thing);
        // linkText fills the slot that ThingCardHolder gives to hostText in the shared price
        // helper.
        ViewUtils.bindPriceViews(thing, linkText, priceText, originalPriceText);
    }

    public void bindWithClickAction(final Thing thing) {
        // bind runs first, then the listener is attached; it captures thing and opens its detail
        // with an empty source string.
        bind(thing);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PVThingDetailStreamActivity.start(itemView.getContext(), thing, "");
            }
        });
    }
}
