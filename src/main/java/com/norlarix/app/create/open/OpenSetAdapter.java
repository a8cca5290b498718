/*
 * Binds SetModel items into grid cells for the open screen. createItemViewHolder inflates each
 * cell, and SetViewHolder caches its three views. bindItem then sets their visibility for each
 * position. A cell shows either a network image or, for the user's own draft at position 0 in
 * drafts mode, a locally cached bitmap. An edit mask is overlaid whenever the EditStateProvider
 * reports editing. Edit state is not stored here, so the mask only changes when cells are bound
 * again, for example after notifyDataSetChanged.
 */
package com.norlarix.app.create.open;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.adapter.EntityListAdapter;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.widgets.PVNetworkImageView;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.SetModel;
import com.norlarix.utils.imagecache.BitmapUtil;
import com.norlarix.utils.imagecache.ImageLoader;

public class OpenSetAdapter extends EntityListAdapter<SetModel> {

    private EditStateProvider editStateProvider;
    /**
     * Computed once when the class loads, as a third of the screen width; for example, 1080 px
     * gives 360. It is the target size for decoding the draft bitmap.
     */
    private static final int thumbSize = PVApplication.getInstance().getResources().getDisplayMetrics().widthPixels / 3;
    /**
     * True for the sets tab and false for drafts; the draft-thumbnail branch below can only be
     * taken when this is false.
     */
    private boolean isSet;


    public OpenSetAdapter(EntityDataSource<SetModel, DataSourceItem> dataSource, int columns, Context context, PVNetworkImageView.BitmapDrawnListener bitmapDrawnListener, EditStateProvider editStateProvider, boolean isSet) {
        super(dataSource, columns, context, bitmapDrawnListener);
        this.isSet = isSet;
        this.editStateProvider = editStateProvider;
    }


    @Override
    protected HeaderFooterRecyclerAdapter.ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View setView = LayoutInflater.from(context).inflate(R.layout.creator_open_edit_item, parent, false);
        return new SetViewHolder(setView, this);
    }


    @Override
    protected void bindItem(HeaderFooterRecyclerAdapter.ItemViewHolder itemViewHolder, int position, int sectionIndex) {
        SetViewHolder setViewHolder = (SetViewHolder) itemViewHolder;
        SetModel setModel = getItem(position);

        // A null provider is treated as not editing, so the mask stays hidden.
        if (editStateProvider != null && editStateProvider.isEditing()) {
            setViewHolder.editMask.setVisibility(View.VISIBLE);
        } else {
            setViewHolder.editMask.setVisibility(View.GONE);
        }


        // Both image views get an explicit visibility in each branch because holders are recycled.
        // A holder that showed the draft at position 0 would otherwise keep the draft view visible
        // when reused for a network item.
        if (position == 0 && !isSet && setModel.isOwnDraft()) {
            //local draft
            setViewHolder.setImage.setVisibility(View.GONE);
            setViewHolder.draftImage.setVisibility(View.VISIBLE);
            final ImageView draftImage = setViewHolder.draftImage;
            // The cached draft bitmap is decoded in a Runnable posted to setImage's queue, so it
            // runs later on the UI thread rather than inside bindItem. The final local lets the
            // Runnable reach this holder's view.
            setViewHolder.setImage.post(new Runnable() {
                @Override
                public void run() {
                    draftImage.setImageBitmap(BitmapUtil.loadCachedBitmap(context, "draft.jpg", thumbSize));
                }
            });
        } else {
            setViewHolder.setImage.setVisibility(View.VISIBLE);
            setViewHolder.draftImage.setVisibility(View.GONE);
            ImageLoader.bindEntity(setViewHolder.setImage, setModel);
        }
    }


    /**
     * Holds the cell's network image, local draft image and edit mask, looked up once per inflated
     * cell.
     */
    private class SetViewHolder extends HeaderFooterRecyclerAdapter.ItemViewHolder {

        PVSquareImgView setImage;
        ImageView draftImage;
        ImageView editMask;

        public SetViewHolder(View itemView, HeaderFooterRecyclerAdapter adapter) {
            super(itemView, adapter);
            setImage = (PVSquareImgView) itemView.findViewById(R.id.set_img);
            draftImage = (ImageView) itemView.findViewById(R.id.local_draft_img);
            setImage.setUseAnimationInShowingImage(true);
            editMask = (ImageView) itemView.findViewById(R.id.creator_open_edit_mask);
        }

    }
}
