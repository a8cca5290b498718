package com.norlarix.app.baseUI.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norlarix.R;
import com.norlarix.app.baseUI.widgets.PVNetworkImageView;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.ContestItem;
import com.norlarix.model.Entity;
import com.norlarix.utils.imagecache.ImageLoader;

/**
 * Grid adapter showing entity images from an EntityDataSource, loading the
 * next page as the end of the loaded items is approached.
 *
 * @param <E> the type of entity which is handled
 */

public class EntityGridAdapter<E extends Entity> extends BaseAdapter {

	private EntityDataSource<E, DataSourceItem> source;
	protected final Context context;
	private final int columns;
	private final int rows;
	private final PVNetworkImageView.BitmapDrawnListener bitmapListener;
	private boolean showBadges = false;
	private PageListener<E, DataSourceItem> loadListener;

	public EntityGridAdapter(final EntityDataSource<E, DataSourceItem> source,
			final int columns, final Context context, final PVNetworkImageView.BitmapDrawnListener bitmapListener) {
		this(source, columns, 0, context, bitmapListener);
	}

	public EntityGridAdapter(final EntityDataSource<E, DataSourceItem> source,
			final int columns, final int rows, final Context context, final PVNetworkImageView.BitmapDrawnListener bitmapListener) {
		this.source = source;
		this.context = context;
		this.columns = columns;
		this.rows = rows;
		this.bitmapListener = bitmapListener;
	}

	private static class EntityHolder {
		PVSquareImgView image;
		View badge;
	}


	/**
	 * The total number of elements in this grid
	 * @return the size of the grid
	 */
	@Override
	public int getCount() {
		int count;
		if (this.source == null){
			count = 0;
		} else if (getCapacity() > 0) {
			count = Math.min(getCapacity(), this.source.getTotalCount());
		} else {
			count = this.source.getTotalCount();
		}

		return count;
	}

	@Override
	public Object getItem(final int position) {
		if (source == null) {
			return 0;
		} else {
			// Reading one of the last 14 positions of the total count triggers the next page; with
			// a total of 30, positions 16 and above trigger it.
			if (position > (this.source.getTotalCount() - 15)) {
				this.source.loadNextPage(loadListener);
			}
			return this.source.get(position);
		}
	}

	public int getCapacity() {
		return this.columns * this.rows;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		final Entity entity = (Entity) this.getItem(position);

		EntityHolder holder;
		if (view == null || !(view.getTag() instanceof EntityHolder)) {
			holder = new EntityHolder();
			view = LayoutInflater.from(this.context).inflate(
					R.layout.entity_grid_item, parent, false);
			holder.image = (PVSquareImgView) view.findViewById(R.id.entity_img);
			holder.image.setUseAnimationInShowingImage(true);
			holder.image.setBitmapDrawnListener(bitmapListener);
			holder.badge = view.findViewById(R.id.required_icon);
			view.setTag(holder);
		} else {
			holder = (EntityHolder) view.getTag();
		}
		// The badge is set on every bind, so a recycled view shows the state of its current item.
		if ((entity instanceof ContestItem)
				&& ((ContestItem) entity).isSelected()) {
			holder.badge.setVisibility(View.VISIBLE);
		} else {
			holder.badge.setVisibility(View.GONE);
		}
		ImageLoader.bindEntity(holder.image, entity);
		return view;
	}

	/**
	 * Set the source for the adapter. Usually set or replace. If a source
	 * already exists, then it will be replaced.
	 * 
	 * @param source
	 *            The new source for the adapter
	 */
	public void setSource(final EntityDataSource<E, DataSourceItem> source) {
		// Replacing the source refreshes the grid at once.
		this.source = source;
		notifyDataSetChanged();
	}

	public void setShowBadges(final boolean showBadges) {
		this.showBadges = showBadges;
		notifyDataSetChanged();
	}

	public void setLoadListener(
			PageListener<E, DataSourceItem> loadListener) {
		this.loadListener = loadListener;
	}
	
}
