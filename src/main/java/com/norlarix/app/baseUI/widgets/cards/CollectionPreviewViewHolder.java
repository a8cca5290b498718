/*
 * Holds a collection preview row of four square images and a label, and prepares each image once
 * when the holder is created.
 */
package com.norlarix.app.baseUI.widgets.cards;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;

public class CollectionPreviewViewHolder extends RecyclerView.ViewHolder {
    public final PVSquareImgView previewImage1;
    public final PVSquareImgView previewImage2;
    public final PVSquareImgView previewImage3;
    public final PVSquareImgView previewImage4;
    public final TextView label;


    /**
     * The item layout must contain all five ids, because a missing one leaves a null field that
     * the setup calls below dereference.
     */
    public CollectionPreviewViewHolder(final View itemView) {
        super(itemView);
        previewImage1 = (PVSquareImgView) itemView.findViewById(R.id.entity_preview_img_1);
        previewImage2 = (PVSquareImgView) itemView.findViewById(R.id.entity_preview_img_2);
        previewImage3 = (PVSquareImgView) itemView.findViewById(R.id.entity_preview_img_3);
        previewImage4 = (PVSquareImgView) itemView.findViewById(R.id.entity_preview_img_4);

        label = (TextView) itemView.findViewById(R.id.collection_label_text_view);

        previewImage1.setupPreview();
        previewImage2.setupPreview();
        previewImage3.setupPreview();
        previewImage4.setupPreview();
        // The label is fixed text set once here, not on each bind.
        label.setText(R.string.COLLECTION);
    }
}
