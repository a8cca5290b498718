package com.norlarix.app.baseUI.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * This abstract class will manage its items using an EntityDataSource
 * 
 * @param <T> the type of entity which is handled
 */
public abstract class ListDataAdapter<T extends Entity> extends BaseAdapter {

	private Context context;
	private List<T> items;
	private EntityDataSource<T, DataSourceItem> source;
	private boolean needsRefresh = true;

	@Override
	public Object getItem(final int position) {
		return this.getItemAt(position);
	}

	public ListDataAdapter(final Context context,
			final EntityDataSource<T, DataSourceItem> source) {
		this.context = context;
		this.items = new ArrayList<>();
		this.source = source;
	}

	/**
	 * Pulls the current items from the source before notifying; with no source, the call does
	 * nothing at all, not even the base notify.
	 */
	@Override
	public void notifyDataSetChanged() {
		if (this.source != null) {
			items = this.source.getItems();
			super.notifyDataSetChanged();
			this.needsRefresh = true;
		}
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	/**
	 * Returns the item at the given position, loading the next page when the
	 * position is near the end of the list.
	 */
	public T getItemAt(final int position) {
		// Reading either of the last two loaded positions asks the source for the next page; with
		// 10 items, positions 9 and above trigger it.
		if (position > (items.size() - 2)) {
			this.source.loadNextPage(null);
		}
		return items.get(position);
	}

	/**
	 * Set data source
	 */
	public void setSource(final EntityDataSource<T, DataSourceItem> source) {
		this.source = source;
	}
}
