/*
 * Shows a sectioned list of search filters grouped under string keys, where each key becomes an
 * upper-cased header row followed by item rows with a label and an icon loaded from the filter's
 * key. The grouped map goes to SectionedAdapter, which hands bindView one section at a time.
 * bindView either refreshes a recycled row whose tag holder matches the section type or inflates a
 * new row and attaches a fresh holder. isEnabled makes only item rows selectable.
 */
package com.norlarix.app.baseUI.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.model.filter.SearchFilter;
import com.norlarix.utils.MultiValueMap;
import com.norlarix.utils.ViewUtils;

public class CategoryListAdapter extends
		SectionedAdapter<String, SearchFilter> {

	public CategoryListAdapter(final Context context,
			final MultiValueMap<String, SearchFilter> groupedList) {
		super(context, groupedList);
	}

	/**
	 * Public, with a public item field, so code holding a row's tag can read which SearchFilter
	 * that row shows; bindView refreshes the field on every bind.
	 */
	public static class CategoryItemHolder {
		TextView titleView;
		ImageView iconView;
		public SearchFilter item;
	}

	private static class SectionHeaderHolder {
		TextView headerView;
	}

	@Override
	protected View bindView(View row, final ViewGroup parent,
			final Section<String, SearchFilter> section) {
		// A recycled row is reused only when its tag holder matches the section type. A header
		// holder offered for an item section, or the reverse, falls through, and a new row is
		// inflated below.
		if (row != null) {
			final Object holder = row.getTag();
			if ((holder != null)) {
				if (holder instanceof SectionHeaderHolder
						&& section.getType() == Section.SectionType.SECTION_HEADER) {
					final SectionHeaderHolder header = (SectionHeaderHolder) holder;
					header.headerView.setText(section.key.toUpperCase());
					return row;
				} else if (holder instanceof CategoryItemHolder
						&& section.getType() == Section.SectionType.ITEM) {
					final CategoryItemHolder item = (CategoryItemHolder) holder;
					item.titleView.setText(section.item.getLabel());
					item.iconView.setImageDrawable(ViewUtils
							.loadDrawable(section.item.getKey()));
					item.item = section.item;
					return row;
				}
			}
		}

		if (section.getType() == Section.SectionType.SECTION_HEADER) {
			row = super.inflater.inflate(
					R.layout.add_item_category_list_section_header, parent,
					false);
			final SectionHeaderHolder holder = new SectionHeaderHolder();
			// The header layout's root view is cast straight to TextView, so that layout must be a
			// single TextView.
			holder.headerView = (TextView) row;
			holder.headerView.setText(section.key.toUpperCase());
			row.setTag(holder);
		} else if (section.getType() == Section.SectionType.ITEM) {
			row = super.inflater.inflate(R.layout.category_list_item, parent,
					false);
			final CategoryItemHolder holder = new CategoryItemHolder();
			holder.titleView = (TextView) row
					.findViewById(R.id.category_list_text);
			holder.iconView = (ImageView) row
					.findViewById(R.id.category_list_icon);
			holder.titleView.setText(section.item.getLabel());
			holder.iconView.setImageDrawable(ViewUtils
					.loadDrawable(section.item.getKey()));
			holder.item = section.item;
			row.setTag(holder);
		}
		return row;
	}

	@Override
	public boolean isEnabled(int position) {
		// Compares against the ordinal of ITEM, so header rows report disabled and can't be
		// clicked.
		return this.getItemViewType(position) == Section.SectionType.ITEM
				.ordinal();
	}
}
