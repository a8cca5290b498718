/*
 * Shows a grid of color swatches from ColorPickerFragment.getFilterColors(), and only colors
 * present in the selectable list are painted in their own color and can be tapped. getView reuses
 * views tagged with a ColorHolder and records each swatch's color on that holder, so a click
 * handler can read it with getColor.
 */
package com.norlarix.app.baseUI.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norlarix.R;
import com.norlarix.app.baseUI.fragment.ColorPickerFragment;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;

import java.util.List;

public class ColorGridAdapter extends BaseAdapter {
	private Context context;
	private List<String> selectable;
	private String selectedColor;
	private List<String> colors;

	public static class ColorHolder {
		PVSquareImgView swatch;

		String color;

		public ColorHolder() {
		}

		public String getColor() {
			return this.color;
		}
	}

	public ColorGridAdapter(final Context context,
			final List<String> selectable, final String selectedColor) {
		this.context = context;
		this.selectable = selectable;
		this.selectedColor = selectedColor;
		this.colors = ColorPickerFragment.getFilterColors();
	}

	@Override
	public int getCount() {
		// A null color list is treated as an empty grid here and in getItem.
		return this.colors != null ? this.colors.size() : 0;
	}

	@Override
	public Object getItem(final int position) {
		// Out-of-range positions return null rather than throwing; for example, position 5 in a
		// list of 5 colors gives null.
		return this.colors != null && this.colors.size() > position ? this.colors
				.get(position) : null;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		ColorHolder holder;
		if (view == null || !(view.getTag() instanceof ColorHolder)) {
			holder = new ColorHolder();
			view = LayoutInflater.from(this.context).inflate(
					R.layout.color_grid_item, parent, false);
			holder.swatch = (PVSquareImgView) view.findViewById(R.id.color_img);
			holder.swatch.setUseAnimationInShowingImage(true);
			view.setTag(holder);
		} else {
			holder = (ColorHolder) view.getTag();
		}

		final String color = this.colors.get(position);
		// Set on every bind, so a recycled view reports the color now at its position, not the one
		// it last showed.
		holder.color = color;
		if (this.selectable.contains(color)) {
			// Color.parseColor needs a string such as "#FF0000" and throws
			// IllegalArgumentException for text it can't parse.
			holder.swatch.setBackgroundColor(Color.parseColor(color));
		} else {
			// Colors that aren't selectable get the picker background instead of their own color,
			// matching isEnabled returning false for them.
			holder.swatch
					.setBackgroundResource(R.drawable.editor_item_control_picker_background);
		}

		return view;
	}

	@Override
	public boolean isEnabled(final int position) {
		return this.selectable != null
				&& this.selectable.contains(this.colors.get(position));
	}
}
