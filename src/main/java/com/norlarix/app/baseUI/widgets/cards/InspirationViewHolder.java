/*
 * Binds a trend as an inspiration tile that shows its first item's label and image. A tap wraps
 * that item in a PVInspirationThing and opens the create screen with it.
 */
package com.norlarix.app.baseUI.widgets.cards;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;
import com.norlarix.app.create.PVCreateActivity;
import com.norlarix.model.PVInspirationThing;
import com.norlarix.model.Thing;
import com.norlarix.model.TrendModel;
import com.norlarix.utils.json.JsonObject;
import com.norlarix.utils.imagecache.ImageLoader;

public class InspirationViewHolder extends HeaderFooterRecyclerAdapter.ItemViewHolder {

    private final PVSquareImgView image;
    private final ImageView draftImage;
    private final TextView name;

    public InspirationViewHolder(final View itemView, final HeaderFooterRecyclerAdapter headerFooterRecyclerAdapter) {
        super(itemView, headerFooterRecyclerAdapter);
        image = (PVSquareImgView) itemView.findViewById(R.id.inspiration_image_view);
        draftImage = (ImageView) itemView.findViewById(R.id.draft_image_view);
        name = (TextView) itemView.findViewById(R.id.inspiration_name);
    }

    public void bind(final Context context, final TrendModel trend) {
        // The trend's lead item, the one its image shows.
        final Thing thing = trend.getItem(0);
        name.setText(thing.getLabel());
        // Visibility is reset on every bind, showing the image and hiding the draft image whatever
        // a reused holder showed before.
        this.image.setVisibility(View.VISIBLE);
        draftImage.setVisibility(View.GONE);
        ImageLoader.bindEntity(image, thing);
        // The listener captures the item bound here, so each tap uses the trend shown at bind
        // time.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The inspiration is built from a JSON object that holds only the item's entity id
                // and label, and is then given the item itself as well.
                final PVInspirationThing inspirationThing = new PVInspirationThing(new JsonObject().put("id", thing
                        .getEntityId()).put("title", thing.getLabel()));
                inspirationThing.setItem(thing);
                PVCreateActivity.openWithInspiration(itemView.getContext(), inspirationThing, "inspiration-editor");
            }
        });
    }
}
