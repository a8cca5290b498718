/*
 * Shows bitmaps rounded with a corner radius of half their larger side, so a square bitmap appears
 * as a circle.
 */
package com.norlarix.app.baseUI.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;

public class PVCircleImageView extends PVSquareImgView{ //NOPMD

    public PVCircleImageView(Context context) { //NOPMD
        super(context);
    }

    public PVCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) { //NOPMD
        super.setImageBitmap(bm);
        // A null bitmap gets only the base class handling. Otherwise the drawable set by super is
        // replaced, and a 200x200 bitmap, for example, gets radius 100.
        if (bm != null ) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(this.getResources(), bm);
            drawable.setCornerRadius(Math.max(bm.getWidth(), bm.getHeight()) / 2.0F);
            drawable.setAntiAlias(true);
            this.setImageDrawable(drawable);
        }
    }

}
