/*
 * ImageView that takes its side length from the width spec and measures itself square, ignoring
 * the height spec.
 */
package com.norlarix.app.baseUI.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PVSquareSimpleImageView extends ImageView {

	public PVSquareSimpleImageView(final Context context) {
		super(context);
	}

	public PVSquareSimpleImageView(final Context context, final AttributeSet attributes) {
		super(context, attributes);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		setMeasuredDimension(w, w);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		// Passes the width as the height too, matching the square size set in onMeasure.
		super.onSizeChanged(w, w, oldw, oldh);
	}
}
