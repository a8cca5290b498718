/*
 * Binds entities from one or more EntityDataSources into a GroupedAdapter grid, where each cell is
 * an entity image. Single-source constructors wrap the source in a singleton list, and all
 * constructors pass 0 as the rows argument to GroupedAdapter. The RecyclerView-level header and
 * footer hooks forward to the ItemViewHolder-level createHeaderHolder, createFooterHolder and
 * bindFooterHolder, which here defer to GroupedAdapter. bindItem fills each cell from getItem and
 * attaches the shared image listener.
 */
package com.norlarix.app.baseUI.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlarix.R;
import com.norlarix.app.baseUI.widgets.PVNetworkImageView;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Entity;
import com.norlarix.utils.imagecache.ImageLoader;

import java.util.Collections;
import java.util.List;

/**
 * Knows how to show a list of entities.
 * @param <E> the type of entity which is handled
 */
public class EntityListAdapter<E extends Entity> extends GroupedAdapter<E> {

    /**
     * Bridges the RecyclerView header hook to createHeaderHolder, so subclasses override only the
     * ItemViewHolder version.
     */
    @Override
    protected RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup viewGroup, int i) {
        return createHeaderHolder(viewGroup, i);
    }

    @Override
    protected void bindFooterViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because createFooterHolder returns an ItemViewHolder for footer rows.
        bindFooterHolder((HeaderFooterRecyclerAdapter.ItemViewHolder) viewHolder, i);
    }

    @Override
    protected RecyclerView.ViewHolder createFooterViewHolder(ViewGroup viewGroup, int viewType) {
        return createFooterHolder(viewGroup, viewType);
    }

    /**
     * Animation on the image is enabled once, when the holder is created, so every later bind of
     * that holder keeps it.
     */
    private class EntityViewHolder extends ItemViewHolder {
		public PVSquareImgView image;
		public EntityViewHolder(final View item, final HeaderFooterRecyclerAdapter adapter) {
			super(item, adapter);
            image = (PVSquareImgView) item.findViewById(R.id.entity_img);
            image.setUseAnimationInShowingImage(true);
		}
	}

    public EntityListAdapter(final List<EntityDataSource<E, DataSourceItem>> source, final int columns, final Context context) {
        super(source, columns, 0, context);
    }

    public EntityListAdapter(final EntityDataSource<E, DataSourceItem> source, final int columns, final Context context) {
        // Collections.singletonList yields an immutable one-element list, so the single source
        // can't be added to through this list later.
        this(Collections.singletonList(source), columns, context);
    }

    public EntityListAdapter (final List<EntityDataSource<E, DataSourceItem>> source, final int columns,
                     final Context context, PVNetworkImageView.BitmapDrawnListener listener) {
        super(source, columns, 0, context, listener);
    }

    public EntityListAdapter (final EntityDataSource<E, DataSourceItem> source, final int columns,
                      final Context context, PVNetworkImageView.BitmapDrawnListener listener) {
        this(Collections.singletonList(source), columns, context, listener);
    }

    @Override
    protected ItemViewHolder createHeaderHolder(ViewGroup parent, int sectionType) {
        return super.createHeaderHolder(parent, sectionType);
    }

    @Override
    protected ItemViewHolder createFooterHolder(ViewGroup parent, int sectionType) {
        return super.createFooterHolder(parent, sectionType);
    }

    /**
     * Every position reports view type 1, so all rows share the one holder type built by
     * createItemViewHolder, which ignores itemType.
     */
    @Override
    protected int getSectionViewType(int index, int row) {
        return 1;
    }

    @Override
    protected ItemViewHolder createItemViewHolder(ViewGroup parent, int itemType) {
        // Inflates with the parent's context rather than the context given to the constructor.
        final View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.entity_grid_item, parent, false);
        return new EntityViewHolder(view, this);
    }

    @Override
    protected void bindHeaderHolder(ItemViewHolder viewHolder, int sectionType) {
        super.bindHeaderHolder(viewHolder, sectionType);
    }

    @Override
    protected void bindFooterHolder(ItemViewHolder viewHolder, int sectionType) {
        super.bindFooterHolder(viewHolder, sectionType);
    }

    @Override
    protected void bindItem(ItemViewHolder viewHolder, int sectionPosition, int rowPosition) {
        // The entity is chosen by sectionPosition alone; rowPosition plays no part.
        final E entity = getItem(sectionPosition);
        EntityViewHolder holder = (EntityViewHolder) viewHolder;
        ImageLoader.bindEntity(holder.image, entity);
        // The listener is reattached on every bind, so a recycled holder reports to the adapter's
        // current imageListener.
        holder.image.setBitmapDrawnListener(imageListener);
    }
}
