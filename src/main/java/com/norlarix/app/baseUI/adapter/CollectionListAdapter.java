/*
 * Lists collections in a single-column RecyclerView, each row showing the collection's image and
 * label. EntityListAdapter handles sections, headers and footers. This class supplies the row
 * layout through createItemViewHolder and fills that row in bindItem.
 */
package com.norlarix.app.baseUI.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Collection2;
import com.norlarix.utils.imagecache.ImageLoader;

/**
 * Adapter of collection
 */
public class CollectionListAdapter extends EntityListAdapter<Collection2> {

	private static class CollectionHolder extends HeaderFooterRecyclerAdapter.ItemViewHolder {
		PVSquareImgView icon;
		TextView title;

		public CollectionHolder(final View item, final HeaderFooterRecyclerAdapter adapter) {
			super(item, adapter);
			icon = (PVSquareImgView) item
					.findViewById(R.id.collection_list_icon);
			// The placeholder drawable is set once per holder, when its view is inflated, and
			// stays the default for every later bind of that row.
			icon.setDefaultImageResId(R.drawable.ic_loading_hanger);
			title = (TextView) item
					.findViewById(R.id.collection_list_text);
		}
	}

	public CollectionListAdapter(final EntityDataSource<Collection2, DataSourceItem> source,
								 final Context context) {
		// Passes 1 as the column count, so each row takes the full width.
		super(source, 1, context);
	}

	@Override
	protected void bindItem(HeaderFooterRecyclerAdapter.ItemViewHolder holder,
							int sectionPosition,
							int itemPosition) {
		// The collection is looked up by sectionPosition alone; itemPosition plays no part here.
		final Collection2 collection = getItem(sectionPosition);
		CollectionHolder colHolder = (CollectionHolder) holder;
		ImageLoader.bindEntity(colHolder.icon, collection);
		colHolder.title.setText(collection.getLabel());

	}

	@Override
	protected HeaderFooterRecyclerAdapter.ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		final View view = LayoutInflater.from(context).inflate(
				R.layout.editor_collection_list_item, parent, false);
		return new CollectionHolder(view, this);
	}
}
