/*
 * Sets item offsets for a RecyclerView from pixel sizes resolved once at construction, and can
 * paint a divider into each item's bottom offset. The factory methods choose which of the four
 * offsets are used and whether a column count overrides the grid's span count. getItemOffsets then
 * splits the side offsets by the item's span index, and onDraw fills the bottom gap of every child
 * on screen.
 */
package com.norlarix.app.baseUI.widgets.recycler_view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Gives every item the same offsets, read from dimension resources. In a grid the left and right
 * offsets are shared out across the columns, so cells stay equally wide and the gap between two
 * cells equals the outer edge; items spanning the whole row get the full offsets.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    /**
     * Pixel sizes; top and bottom are given whole to every item, while left and right are shared
     * out per column.
     */
    private final int left, top, right, bottom;
    /** Number of columns; 0 takes the span count of the grid. */
    private final int columns;
    /** Drawn in the bottom offset of every item, or null. */
    private final Drawable line;

    private GridSpacingDecoration(int left, int top, int right, int bottom, int columns, Drawable line) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.columns = columns;
        this.line = line;
    }

    /**
     * The spacing at the sides and below every item.
     */
    public static GridSpacingDecoration create(Context context, int spacingRes) {
        int spacing = context.getResources().getDimensionPixelSize(spacingRes);
        // No top offset: the bottom gap alone separates rows, and columns share the side spacing.
        return new GridSpacingDecoration(spacing, 0, spacing, spacing, 0, null);
    }

    public static GridSpacingDecoration create(Context context, int leftRes, int topRes, int rightRes, int bottomRes) {
        // Columns 0 means the grid's own span count is used.
        return create(context, leftRes, topRes, rightRes, bottomRes, 0);
    }

    public static GridSpacingDecoration create(Context context, int leftRes, int topRes, int rightRes, int bottomRes,
                                               int columns) {
        Resources res = context.getResources();
        return new GridSpacingDecoration(res.getDimensionPixelSize(leftRes), res.getDimensionPixelSize(topRes),
                res.getDimensionPixelSize(rightRes), res.getDimensionPixelSize(bottomRes), columns, null);
    }

    /**
     * A gap below every item.
     */
    public static GridSpacingDecoration fromDimen(Context context, int gapRes) {
        return new GridSpacingDecoration(0, 0, 0, context.getResources().getDimensionPixelSize(gapRes), 0, null);
    }

    /**
     * A line of the theme's list divider below every item, as high as the dimension.
     */
    public static GridSpacingDecoration createLineDecoration(Context context, int heightRes) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        // The drawable is read before recycle returns the array to the pool. It is null when the
        // theme has no listDivider, and then nothing is drawn.
        Drawable line = a.getDrawable(0);
        a.recycle();
        // The line's height is the bottom offset, so onDraw fills exactly the gap below each item.
        return new GridSpacingDecoration(0, 0, 0, context.getResources().getDimensionPixelSize(heightRes), 0, line);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int column = 0;
        int span = 1;
        // These defaults treat an item outside a grid as one column, which gives it the full left
        // and right offsets.
        int count = 1;
        if (view.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            // Multiplying before dividing keeps the integer shares exact where they divide evenly.
            // With 3 columns and 12px sides, columns 0, 1 and 2 get 12 and 4, 8 and 8, then 4 and
            // 12, so each inner gap is 4 plus 8, the same 12 as the edges. A full-width item in
            // that grid, at column 0 with span 3, gets 12 and 12.
            column = lp.getSpanIndex();
            span = lp.getSpanSize();
            count = columns > 0 ? columns : ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        }
        // With 2 columns and 16px sides the left cell gets 16 and 8, the right one 8 and 16.
        outRect.set(left - column * left / count, top, right * (column + span) / count, bottom);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (line != null) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                // The bounds run from the child's bottom edge down by the bottom offset, which is
                // the gap getItemOffsets reserved.
                line.setBounds(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + bottom);
                line.draw(c);
            }
        }
    }
}
