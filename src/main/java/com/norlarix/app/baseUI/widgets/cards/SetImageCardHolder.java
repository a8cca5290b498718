/*
 * Minimal card showing only a set's image; a tap opens the set detail screen with an empty source
 * string.
 */
package com.norlarix.app.baseUI.widgets.cards;

import android.view.View;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVSetDetailStreamActivity;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.widgets.PVNetworkImageView;
import com.norlarix.model.SetModel;
import com.norlarix.utils.imagecache.ImageLoader;

public class SetImageCardHolder extends HeaderFooterRecyclerAdapter.ItemViewHolder {
    private final PVNetworkImageView imageView;

    public SetImageCardHolder(View itemView, HeaderFooterRecyclerAdapter owner) {
        super(itemView, owner);
        imageView = (PVNetworkImageView) itemView.findViewById(R.id.item_image);
    }

    /**
     * Nothing is stored in a field. The listener captures set, and each bind replaces both the
     * image and the listener.
     */
    public void bind(final SetModel set) {
        ImageLoader.bindEntity(imageView, set);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PVSetDetailStreamActivity.start(itemView.getContext(), set, "");
            }
        });
    }
}
