/*
 * Lists image masks as picker cells and loads each mask's preview from a URL built with the two
 * keys given at construction. Each position maps to one of three view types: a hidden placeholder
 * for a missing item, a normal cell, or a bordered selected cell, so a cell's selected look is
 * fixed when its holder is created. A flipped flag mirrors every preview horizontally when cells
 * are bound.
 */
package com.norlarix.app.create.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.widgets.PVNetworkImageView;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.ImageMask;
import com.norlarix.utils.imagecache.ImageLoader;

import java.net.URL;

public class MaskPickerAdapter extends ControlPickerAdapter<ImageMask>
{
    /**
     * Both keys are passed unchanged to ImageMask.buildImageUrl for every cell.
     */
    private String primaryKey;
    private String secondaryKey;
    /**
     * Three view type ids taken from nextViewType; createItemViewHolder branches on them.
     */
    private final int emptyViewType = nextViewType();
    private final int normalViewType = nextViewType();
    private final int selectedViewType = nextViewType();
    private boolean flipped;

    public MaskPickerAdapter(Context context, EntityDataSource<ImageMask, DataSourceItem> dataSource, String primaryKey, String secondaryKey, HeaderFooterRecyclerAdapter.OnItemAttachListener listener)
    {
        super(dataSource, context);
        this.primaryKey = primaryKey;
        this.secondaryKey = secondaryKey;
        this.flipped = false;
        setOnItemAttachListener(listener);
    }

    public void setFlipped(boolean value)
    {
        if (this.flipped != value)
        {
            this.flipped = value;
        }
    }

    /**
     * Returns the flipped flag; bindItem and MaskControlFragment.isFlipped both read it.
     */
    public boolean throwUnknownViewType()
    {
        return flipped;
    }

    @Override
    protected int getSectionViewType(int position, int section)
    {
        ImageMask item = getItem(position);
        if (item == null)
        {
            return emptyViewType;
        }
        // Because selection is encoded in the view type, a cell's border changes only when its row
        // is created again for the new type.
        return (position == selectedPosition) ? selectedViewType : normalViewType;
    }

    @Override
    protected HeaderFooterRecyclerAdapter.ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType)
    {
        HeaderFooterRecyclerAdapter.ItemViewHolder viewHolder = null;
        if (viewType == this.emptyViewType)
        {
            // A GONE view keeps the position in the list without showing anything.
            View view = new View(context);
            view.setVisibility(View.GONE);
            viewHolder = new HeaderFooterRecyclerAdapter.ItemViewHolder(view, this);
        }
        else
        {
            View v = LayoutInflater.from(context).inflate(R.layout.editor_item_control_picker_cell, parent, false);
            viewHolder = new PickerCellViewHolder(v, this);
            if (viewType == selectedViewType)
            {
                // The border is set on the inflated view, which the returned holder wraps.
                viewHolder.itemView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.editor_item_control_picker_selected_border));
            }
            viewHolder = new PickerCellViewHolder(v, this);
        }
        return viewHolder;
    }

    @Override
    protected void bindItem(HeaderFooterRecyclerAdapter.ItemViewHolder viewHolder, int position, int section)
    {
        ImageMask item = getItem(position);
        if(item != null)
        {
            PickerCellViewHolder holder = (PickerCellViewHolder) viewHolder;
            URL imageUrl = item.buildImageUrl(this.primaryKey, this.secondaryKey);
            ImageLoader.loadUrl(holder.imageView, imageUrl);
            if (throwUnknownViewType())
            {
                // Rotating 180 degrees around the Y axis mirrors the preview. The else branch
                // resets the rotation because recycled holders keep it from their previous
                // binding.
                holder.imageView.setRotationY(180);
            }
            else
            {
                holder.imageView.setRotationY(0);
            }
        }
    }

    private static class PickerCellViewHolder extends HeaderFooterRecyclerAdapter.ItemViewHolder
    {
        PVNetworkImageView imageView;

        public PickerCellViewHolder(View itemView, HeaderFooterRecyclerAdapter adapter)
        {
            super(itemView, adapter);

            // The image view is found once per holder and given a default image resource.
            imageView = (PVNetworkImageView)itemView.findViewById(R.id.grid_network_img);
            imageView.setVisibility(View.VISIBLE);
            imageView.setDefaultImageResId(R.drawable.ic_loading_hanger);
        }
    }
}
