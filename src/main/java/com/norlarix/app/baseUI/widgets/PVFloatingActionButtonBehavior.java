/*
 * CoordinatorLayout behavior that keeps a floating action button above a Snackbar. The button is
 * marked as depending on any Snackbar layout sibling, and each time that sibling moves, the button
 * shifts up by the part of it that shows.
 */
package com.norlarix.app.baseUI.widgets;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionButton;

public class PVFloatingActionButtonBehavior extends CoordinatorLayout.Behavior {

    public PVFloatingActionButtonBehavior(Context context, AttributeSet attrs) {
    }

    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependsOnSnackbar(parent, (FloatingActionButton) child, dependency);
    }

    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return translateAboveSnackbar(parent, (FloatingActionButton) child, dependency);
    }

    public boolean dependsOnSnackbar(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    public boolean translateAboveSnackbar(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        // Example: a 144 px Snackbar at translation 0 gives -144, halfway in at 72 gives -72, and
        // hidden at 144 gives 0. The min never pushes the button down.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }

}
