/*
 * Shows comments in reverse of the data source's order: row 0 displays the source's last item and
 * the last row its first. getItem maps each row to a reversed index. When row 0 is requested,
 * getItem also asks the source for another page, so reaching the top pulls in more comments.
 * getView fills a holder with the author's image and name, the comment text, and an upper-cased
 * relative time.
 */
package com.norlarix.app.baseUI.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Comment;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.imagecache.ImageLoader;

public class CommentListAdapter extends PagingAdapter<Comment> {


	public CommentListAdapter(final EntityDataSource source,
			final Context context) {
		super(source, context);
	}

	private static class CommentHolder {
		PVSquareImgView icon;
		TextView title;
		TextView text;
		TextView subtitle;
	}

	@Override
	public int getCount() {
		return this.source.getTotalCount();
	}

	@Override
	public long getItemId(final int position) {
		// reverse ids to match reverse list
		return getCount() - position - 1;
	}

	@Override
	public Object getItem(final int position) {
		if (source != null) {
			if (position == 0) {
				// Loading starts only when row 0 is read and the source reports more pages. The
				// null listener means no callback is made when the page arrives.
				if (this.source.canLoadMore()) {
					this.source.loadNextPage(null);
				}
			}

			// Example: with 20 loaded comments, row 0 maps to index 19 and row 19 to index 0. The
			// bounds check returns null for any index outside 0 to 19.
			final int index = getCount() - position - 1;
			if (index>=0 && index < this.source.getTotalCount()) {
				return this.source.get(index);
			}
		} 
		return null;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		final Comment comment = (Comment) getItem(position);
		CommentHolder holder;
		if (view == null || !(view.getTag() instanceof CommentHolder)) {
			holder = new CommentHolder();
			view = LayoutInflater.from(this.context).inflate(
					R.layout.comment_list_item, parent, false);
			holder.icon = (PVSquareImgView) view
					.findViewById(R.id.title_view_icon);
			holder.title = (TextView) view.findViewById(R.id.title_view_title);
			holder.text = (TextView) view.findViewById(R.id.title_view_text);
			holder.subtitle = (TextView) view
					.findViewById(R.id.title_view_title_supplementary);
			// Visibility is set only when the holder is created; recycled views keep it from then
			// on.
			holder.text.setVisibility(View.VISIBLE);
			holder.subtitle.setVisibility(View.VISIBLE);
			view.setTag(holder);
		} else {
			holder = (CommentHolder) view.getTag();
		}

		ImageLoader.bindEntity(holder.icon, comment.getUser());
		holder.title.setText(comment.getUser().getLabel());
		holder.text.setText(comment.getText());
		final String timeText = ViewUtils2.timeSince(comment.getCreatedOn())
				.toUpperCase();
		holder.subtitle.setText(timeText);

		return view;
	}

	@Override
	public boolean isEnabled(final int position) {
		return true;
	}
}
