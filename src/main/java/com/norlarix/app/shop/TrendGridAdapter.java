/*
 * Binds trend entries from an entity data source into a grid of square images with upper-cased
 * titles. The EntityListAdapter base class holds the data source and column count and supplies
 * getItem. This class only inflates the trend cell in inflateViewHolder and fills it in bindItem.
 */
package com.norlarix.app.shop;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.EntityListAdapter;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.TrendModel;
import com.norlarix.utils.imagecache.ImageLoader;

public class TrendGridAdapter extends EntityListAdapter<TrendModel> {
    public TrendGridAdapter(EntityDataSource<TrendModel, DataSourceItem> dataSource, int columns, Context context) {
        super(dataSource, columns, context);
    }

    @Override
    protected ItemViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType) {
        // This delegates to inflateViewHolder, which is protected, so a subclass can swap in
        // another cell layout.
        return this.inflateViewHolder(viewGroup, viewType);
    }

    protected TrendViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // The cell is inflated with the parent's context, and attachToRoot false leaves attaching
        // to the RecyclerView.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.trend_grid_item, parent, false);
        return new TrendViewHolder(v, this);
    }

    @Override
    protected void bindItem(ItemViewHolder holder, int position, int columnWidth) {
        TrendModel item = getItem(position);
        TrendViewHolder trendViewHolder = (TrendViewHolder) holder;
        ImageLoader.bindEntity(trendViewHolder.image, item);
        // A null or empty label becomes an empty string, so toUpperCase never sees null. For
        // example, "summer looks" shows as "SUMMER LOOKS".
        String title = (TextUtils.isEmpty(item.getLabel()))? "" :item.getLabel();
        trendViewHolder.title.setText(title.toUpperCase());
    }

    /**
     * The holder is non-static, so each instance keeps a reference to its enclosing adapter.
     */
    private class TrendViewHolder extends ItemViewHolder {
        public PVSquareImgView image;
        public TextView title;

        public TrendViewHolder(View itemView, HeaderFooterRecyclerAdapter adapter) {
            super(itemView, adapter);
            this.image = (PVSquareImgView) itemView.findViewById(R.id.thing_img);
            this.title = (TextView) itemView.findViewById(R.id.trend_title);
            // Animation is turned on once per holder, so every image later bound into it uses it.
            this.image.setUseAnimationInShowingImage(true);

        }
    }
}
