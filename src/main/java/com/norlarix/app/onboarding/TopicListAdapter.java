/*
 * List adapter that shows paged onboarding topics from an entity data source as image-and-name
 * rows, reusing inflated rows through a holder kept in the view tag. Every position reports as
 * enabled.
 */
package com.norlarix.app.onboarding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.PagingAdapter;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.PVOnboardingTopic;
import com.norlarix.utils.imagecache.ImageLoader;

/**
 * Adapter for PVOnboardingTopic instances
 */
public class TopicListAdapter extends PagingAdapter<PVOnboardingTopic> {

	public TopicListAdapter(final EntityDataSource<PVOnboardingTopic, DataSourceItem> dataSource, final Context context) {
		super(dataSource, context);
	}

	@Override
	public boolean isEnabled(final int position) {
		return true;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final PVOnboardingTopic item = (PVOnboardingTopic) getItem(position);

		// we use the view holder pattern to reduce view lookups

		TopicViewHolder holder;
		// A new row is inflated, and its two child views are looked up once into a holder stored
		// as the tag; a recycled row gets the holder back from its tag.
		if (convertView == null) {
			holder = new TopicViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.inspiration_list_item, parent, false);
			holder.imageView = (PVSquareImgView) convertView.findViewById(R.id.inspiration_image_view);
			holder.nameView = (TextView) convertView.findViewById(R.id.inspiration_name);
			convertView.setTag(holder);
		} else {
			holder = (TopicViewHolder) convertView.getTag();
		}

		holder.topic = null;
		// The holder keeps the topic currently bound, replaced on each reuse.
		holder.topic = item;

		// Reset on every bind because the row may be recycled from another item.
		holder.imageView.setVisibility(View.VISIBLE); // visible by default
		ImageLoader.bindEntity(holder.imageView, item);

		holder.nameView.setText(item.getLabel());

		return convertView;
	}

	/**
	 * Holder object for image view / name view combo
	 */
	public static class TopicViewHolder {
		/**
		 * Filled by getView: the two views on inflation, the topic on every bind.
		 */
		PVSquareImgView imageView;
		TextView nameView;
		PVOnboardingTopic topic;
	}
}
