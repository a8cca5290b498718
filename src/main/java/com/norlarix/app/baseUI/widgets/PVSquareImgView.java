/*
 * Network image view whose measured height is its width divided by an integer ratio from XML,
 * square by default. While a clickable instance is pressed, it is tinted.
 */
package com.norlarix.app.baseUI.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norlarix.R;

public class PVSquareImgView extends PVNetworkImageView implements View.OnTouchListener {

	/**
	 * Width-to-height divisor; a zero value is replaced by 1 so that onMeasure never divides by
	 * zero.
	 */
	private int aspectRatio;

	public PVSquareImgView(Context context) {
		super(context);
		aspectRatio = 1;
	}

	public PVSquareImgView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PVSquareImgView);
		if (a != null) {
			// Reads the first attribute of the styleable, with 1 as the default.
			aspectRatio = a.getInt(0, 1);
			if (aspectRatio == 0) {
				aspectRatio = 1;
			}
			a.recycle();
		} else {
			aspectRatio = 1;
		}
        // Only this XML constructor installs the press tint.
        setOnTouchListener(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// Integer division: a width of 300 gives a height of 150 with ratio 2 and 300 with ratio
		// 1.
		int h = w / aspectRatio;
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, w, oldw, oldh);
	}

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (this.isClickable()) {
            switch(motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setColorFilter(getResources().getColor(R.color.active_state_blue));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setColorFilter(null);
                    break;
            }
        }
        // Returning false lets the view's normal click handling still run after the tint is
        // applied.
        return false;
    }
}
