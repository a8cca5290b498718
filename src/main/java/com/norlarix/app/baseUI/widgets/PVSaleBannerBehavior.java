/*
 * Slides the attached banner view down by its own height when nested vertical scrolling moves
 * content forward, and slides it back when scrolling reverses. The first hide records the banner's
 * resting Y so every later show returns exactly there. The animating flag stops a second hide from
 * starting while one is running. The banner becomes INVISIBLE only when a hide animation ends, and
 * that is the state show waits for.
 */
package com.norlarix.app.baseUI.widgets;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

import com.norlarix.R;
import com.norlarix.app.PVApplication;

public class PVSaleBannerBehavior extends CoordinatorLayout.Behavior {
    private static final Interpolator interpolator = new FastOutSlowInInterpolator();

    /**
     * True from the start of a hide animation until it ends or is cancelled; show animations leave
     * it untouched.
     */
    private boolean animating = false;
    /**
     * -1 means not yet captured; a resting Y of 0 is valid, hence the negative test in hide.
     */
    private float bannerY = -1;
    /**
     * Read once when the class loads, so the application instance must already exist by then.
     */
    private static final long animationDuration = PVApplication.getInstance()
            .getResources().getInteger(R.integer.sale_banner_animation_duration);

    public PVSaleBannerBehavior(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Returning true subscribes this behavior to onNestedScroll calls for that scroll.
     */
    @Override
    public boolean onStartNestedScroll(final CoordinatorLayout coordinatorLayout, final View child,
                                       final View directTargetChild, final View target, final int axes) {
        // 2 is the vertical scroll axis
        return axes == 2 || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes);
    }

    @Override
    public void onNestedScroll(final CoordinatorLayout coordinatorLayout, final View child, final View target,
                               final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // Positive dyConsumed means the content scrolled forward; no hide starts while one is
        // animating or once the banner is hidden.
        if (dyConsumed > 0 && !animating && child.getVisibility() == View.VISIBLE) {
            hide(child);
        } else if (dyConsumed < 0 && child.getVisibility() == View.INVISIBLE) {
            show(child);
        }
    }

    private void hide(final View view) {
        if (bannerY < 0) {
            bannerY = view.getY();
        }
        // yBy moves relative to the current position. A banner resting at Y 1800 with height 120
        // animates to 1920, and show later brings it back to the stored 1800.
        ViewCompat.animate(view).yBy(view.getHeight()).setInterpolator(interpolator)
                .withLayer()
                .setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(final View view) {
                        animating = true;
                    }

                    @Override
                    public void onAnimationCancel(final View view) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationEnd(final View view) {
                        animating = false;
                        view.setVisibility(View.INVISIBLE);
                    }
                }).start();
    }

    private void show(final View view) {
        view.setVisibility(View.VISIBLE);
        ViewCompat.animate(view).y(bannerY).setInterpolator(interpolator)
                .withLayer()
                .setListener((ViewPropertyAnimatorListener) null).start();
    }
}
