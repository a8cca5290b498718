/*
 * A plain TextView subclass with only the inflation constructor, so layouts can declare it and
 * code can find it by its own type.
 */
package com.norlarix.app.baseUI.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text shown over an item's preview image, such as its name and price.
 */
public class PVPriceOverlay extends TextView {

    public PVPriceOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
