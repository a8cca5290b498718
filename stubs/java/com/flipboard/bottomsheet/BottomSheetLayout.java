// Stand-in for Flipboard bottomsheet (BottomSheetLayout): a FrameLayout that shows a sheet view at the bottom over its content, peeked or full, above a dim shade that dismisses it.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BottomSheetLayout extends FrameLayout {

    /** Told when the sheet view has been taken off the layout. */
    public interface OnSheetDismissedListener {
        void onDismissed(BottomSheetLayout bottomSheetLayout);
    }

    private View shade;
    private View sheetView;
    private OnSheetDismissedListener dismissedListener;
    /** Visible height of a peeked sheet in px; negative until set. */
    private float peekSheetTranslation = -1;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows sheetView at the bottom, above the content; a tap on the shade dismisses it. */
    public void showWithSheetView(View sheetView, OnSheetDismissedListener listener) {
        if (this.sheetView != null) {
            dismissSheet();
        }
        if (sheetView.getParent() instanceof ViewGroup) {
            ((ViewGroup) sheetView.getParent()).removeView(sheetView);
        }
        shade = new View(getContext());
        shade.setBackgroundColor(Color.argb(0x80, 0, 0, 0));
        shade.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });
        addView(shade, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The sheet is shown full and without animation; the library animates it in to its peeked
        // position.
        sheetView.setTranslationY(0);
        addView(sheetView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        this.sheetView = sheetView;
        this.dismissedListener = listener;
    }

    public void setPeekSheetTranslation(float peekSheetTranslation) {
        this.peekSheetTranslation = peekSheetTranslation;
    }

    /** Slides the sheet down so that only the peek height (if set and smaller than the sheet) shows. */
    public void peekSheet() {
        if (sheetView == null) {
            return;
        }
        float hidden = peekSheetTranslation < 0 ? 0 : sheetView.getHeight() - peekSheetTranslation;
        sheetView.setTranslationY(Math.max(0, hidden));
    }

    public boolean isSheetShowing() {
        return sheetView != null;
    }

    public View getSheetView() {
        return sheetView;
    }

    /** Takes the sheet and the shade off the layout and tells the listener given with the sheet. */
    public void dismissSheet() {
        // Removes the sheet at once; the library animates it out before removing it and telling
        // the listener.
        if (sheetView == null) {
            return;
        }
        View dismissed = sheetView;
        OnSheetDismissedListener listener = dismissedListener;
        sheetView = null;
        dismissedListener = null;
        removeView(shade);
        shade = null;
        removeView(dismissed);
        dismissed.setTranslationY(0);
        if (listener != null) {
            listener.onDismissed(this);
        }
    }
}
