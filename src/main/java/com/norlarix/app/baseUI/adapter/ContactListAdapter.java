/*
 * Lists contacts in a single-column RecyclerView, each row showing the user's image and label.
 * EntityListAdapter handles sections, headers and footers. This class supplies the row layout
 * through createItemViewHolder and fills that row in bindItem.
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
import com.norlarix.model.User;
import com.norlarix.utils.imagecache.ImageLoader;

/**
 * Adapter of contacts
 */
public class ContactListAdapter extends EntityListAdapter<User> {

	private static class ContactHolder extends HeaderFooterRecyclerAdapter.ItemViewHolder {
		PVSquareImgView icon;
		TextView nameView;

		public ContactHolder(final View item, final HeaderFooterRecyclerAdapter adapter) {
			super(item, adapter);
			icon = (PVSquareImgView) item
					.findViewById(R.id.contact_icon);
			// The user placeholder drawable is set once per holder, at inflation, and stays the
			// default for that row's later binds.
			icon.setDefaultImageResId(R.drawable.ic_image_load_user);
			nameView = (TextView) item
					.findViewById(R.id.contact_name);
		}
	}

	public ContactListAdapter(final EntityDataSource<User, DataSourceItem> source,
							  final Context context) {
		// Passes 1 as the column count, so each contact takes a full-width row.
		super(source, 1, context);
	}

	@Override
	protected void bindItem(HeaderFooterRecyclerAdapter.ItemViewHolder holder,
							int sectionPosition,
							int itemPosition) {
		// The user is looked up by sectionPosition alone; itemPosition is not used.
		final User contact = getItem(sectionPosition);
		ContactHolder contactHolder = (ContactHolder) holder;
		ImageLoader.bindEntity(contactHolder.icon, contact);
		contactHolder.nameView.setText(contact.getLabel());
	}

	@Override
	protected HeaderFooterRecyclerAdapter.ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		final View view = LayoutInflater.from(context).inflate(
				R.layout.contact_list_item, parent, false);
		return new ContactHolder(view, this);
	}
}
