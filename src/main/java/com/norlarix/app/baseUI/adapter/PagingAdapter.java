/*
 * Base adapter for lists backed by a paged EntityDataSource. The count comes from the source's
 * total, and reading an item near the end asks the source for the next page. Subclasses supply
 * getView and can use the shared inflater and context.
 */
package com.norlarix.app.baseUI.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Entity;

public abstract class PagingAdapter<E extends Entity> extends BaseAdapter {

	protected EntityDataSource<E, DataSourceItem> source;
	protected LayoutInflater inflater;
	protected final Context context;

	public PagingAdapter(final EntityDataSource<E, DataSourceItem> source,
			final Context context) {
		this.source = source;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return this.source.getTotalCount();
	}

	@Override
	public Object getItem(final int position) {
		if (source == null) {
			return 0;
		} else {
			// Prefetch window of 6: with 40 items loaded, reading position 35 or later calls
			// loadNextPage(null), with no callback when the page arrives.
			if (position > (this.source.getTotalCount() - 6)) {
				this.source.loadNextPage(null);
			}
			return this.source.get(position);
		}
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

}
