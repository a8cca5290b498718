/*
 * A RecyclerView subclass that adds only the inflation constructor, so layouts can declare it
 * under its own type.
 */
package com.norlarix.app.baseUI.widgets.recycler_view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The app's RecyclerView, as declared in the list and picker layouts.
 */
public class PVRecyclerView extends RecyclerView {

    public PVRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
