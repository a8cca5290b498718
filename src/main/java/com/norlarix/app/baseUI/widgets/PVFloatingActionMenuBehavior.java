/*
 * CoordinatorLayout behavior that keeps a floating actions menu above a Snackbar. The menu depends
 * on any Snackbar layout sibling and, whenever that sibling moves, is lifted by the height of the
 * Snackbar that shows.
 */
package com.norlarix.app.baseUI.widgets;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionsMenu;

public class PVFloatingActionMenuBehavior extends CoordinatorLayout.Behavior {

    public PVFloatingActionMenuBehavior(Context context, AttributeSet attrs) {
    }

    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependsOnSnackbar(parent, (FloatingActionsMenu) child, dependency);
    }

    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return translateAboveSnackbar(parent, (FloatingActionsMenu) child, dependency);
    }

    public boolean dependsOnSnackbar(CoordinatorLayout parent, FloatingActionsMenu child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    public boolean translateAboveSnackbar(CoordinatorLayout parent, FloatingActionsMenu child, View dependency) {
        // Example: a 144 px Snackbar fully shown at translation 0 lifts the menu by 144 px. At
        // translation 144 it is hidden, and the lift is 0.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }

}
