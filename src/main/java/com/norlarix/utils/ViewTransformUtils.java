package com.norlarix.utils;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ViewTransformUtils {

    /**
     * Map point between views. Will traverse up and down the view hierarchy
     * to find mappings along the proper paths.
     *
     * @param point point in "from" view coordinates
     * @param fromView origin view
     * @param toView target view
     */
    public static void mapPointBetweenViews(PointF point, View fromView, View toView) {
        // The direct parent and direct child cases use the single view matrix, or its inverse. If
        // the inverse is impossible, the point is left unchanged.
        if (toView == fromView.getParent()) {
            // to parent
            Matrix localMatrix = fromView.getMatrix();
            GeometryUtils.mapPoint(localMatrix, point);
        } else if (fromView == toView.getParent()) {
            // to child
            Matrix localMatrix = new Matrix();
            if (toView.getMatrix().invert(localMatrix)) {
                GeometryUtils.mapPoint(localMatrix, point);
            }
        } else {
            // to another parent
            ViewAncestry ancestry = new ViewAncestry(fromView, toView);
            List<View> ancestorPath = ancestry.getPath();
            View ancestor = ancestry.getCommonAncestor();

            // Along the path, matrices are pre-concatenated up to and including the common
            // ancestor. After that, each view's inverse is applied going down. If no common
            // ancestor exists, the point is not modified.
            if (ancestorPath != null && ancestor != null) {
                Matrix localMatrix = new Matrix();
                Matrix inverseMatrix = null;

                for (View v : ancestorPath) {
                    if (inverseMatrix == null) {
                        localMatrix.preConcat(v.getMatrix());
                        if (v == ancestor) {
                            inverseMatrix = new Matrix();
                        }
                    } else {
                        // Each step down reuses the same inverse Matrix. If invert fails, the
                        // previous contents of inverseMatrix are applied again.
                        v.getMatrix().invert(inverseMatrix);
                        localMatrix.preConcat(inverseMatrix);
                    }
                }
                GeometryUtils.mapPoint(localMatrix, point);
            }
        }
    }

    /**
     * Returns true if the point (defined in the view's local coordinate system)
     * lies within the bounds of the view.
     *
     * @param view the view that uses the local coordinate system of the point
     * @param x coordinate in x
     * @param y coordinate in y
     * @return true if the point lies in the bounds of the view
     */
    public static boolean isPointInView(View view, float x, float y) {
        int width = view.getWidth();
        int height = view.getHeight();
        return x >= 0 && x < width && y >= 0 && y < height;
    }

    /**
     * Remove a set of pointers from a touch event.
     * <p>
     * How to use:
     *
     * <pre>
     * {@code
     *      event = ViewTransformUtils.removePointers(event, pointers);
     * }
     * </pre>
     *
     * @param event a MotionEvent
     * @param pointerIds a set of pointer IDs that should be filtered out
     * @return null if the acting pointer is filtered out, the given event if nothing
     *          is filtered out, otherwise a new MotionEvent
     */
    @SuppressLint("Recycle")
    public static MotionEvent removePointers(MotionEvent event, Set<Integer> pointerIds) {
        // Keeps the pointers that are not in the set, in their original order, and records where
        // the acting pointer lands among them. If the acting pointer is removed, the result is
        // null.
        int activeActionIndex = event.getActionIndex();
        boolean[] selectedIndices = new boolean[event.getPointerCount()];
        int newActiveAction = -1;
        int newCount = 0;

        //look for what we want to keep
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (pointerIds.contains(event.getPointerId(i))) {
                selectedIndices[i] = false;
            } else {
                selectedIndices[i] = true;
                if (i == activeActionIndex) {
                    newActiveAction = newCount;
                }
                ++newCount;
            }
        }

        if (newActiveAction < 0) {
            return null;
        }

        // we can use the event verbatim if we keep everything in the order it appears.
        if (event.getPointerCount() == newCount) {
            return event;
        }

        // Re-encodes the action with the acting pointer's new index, so ACTION_POINTER_UP or
        // ACTION_POINTER_DOWN points at the right slot.
        int action = (newActiveAction << MotionEvent.ACTION_POINTER_INDEX_SHIFT) | event.getActionMasked();

        MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[newCount];
        MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[newCount];
        int startAt = 0;
        for (int i = 0; i < selectedIndices.length; i++) {
            if (!selectedIndices[i]) continue;
            MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
            event.getPointerProperties(i, props);
            pointerProperties[startAt] = props;

            MotionEvent.PointerCoords coord = new MotionEvent.PointerCoords();
            event.getPointerCoords(i, coord);
            pointerCoords[startAt] = coord;
            startAt++;
        }
        // The event is newly obtained, so the caller owns it and must recycle it. The input event
        // is left as it is.
        MotionEvent obtainedEvent = MotionEvent.obtain(
                event.getDownTime(),
                event.getEventTime(),
                action,
                newCount,
                pointerProperties,
                pointerCoords,
                event.getMetaState(),
                event.getButtonState(),
                event.getXPrecision(),
                event.getYPrecision(),
                event.getDeviceId(),
                event.getEdgeFlags(),
                event.getSource(),
                event.getFlags());

        return obtainedEvent;
    }

    // --------------------------------------------------------------
    // --------------------- helper classes -------------------------
    // --------------------------------------------------------------

    /**
     * Utility class that works with the viewtree and calculates
     * the path from one view to another.
     */
    public static class ViewAncestry {

        private List<View> path = null;

        private View firstView = null;
        private View secondView = null;
        private View commonAncestor = null;

        public ViewAncestry(View v1, View v2) {
            this.firstView = v1;
            this.secondView = v2;
        }

        /**
         * Get the path including the start view and end view. The views in
         * between are the ancestors passed through from the start view up to
         * the common ancestor and down to the end view.
         *
         * @return list of views from start view to end view in the view tree, or an
         *          empty list if no common ancestor view is found
         */
        public List<View> getPath() {
            // The path is recomputed on every call and commonAncestor is kept from earlier calls,
            // so calling getPath and then getCommonAncestor walks the tree twice.
            computePath();
            return path;
        }

        /**
         * Get the common ancestor of the two selected views. This is the
         * deepest shared parent that is a view.
         *
         * @return common ancestor of selected views
         */
        public View getCommonAncestor() {
            computePath();
            return commonAncestor;
        }

        /**
         * Finds the paths and common ancestors of two views in the view
         * tree.
         */
        private void computePath() {
            path = new ArrayList<>();

            if (firstView == secondView) {
                path.add(firstView);
            } else {
                ArrayList<ViewParent> parents1 = new ArrayList<>();
                ArrayList<ViewParent> parents2 = new ArrayList<>();

                ViewParent currentParent = firstView.getParent();
                while (currentParent != null) {
                    parents1.add(currentParent);
                    currentParent = currentParent.getParent();
                }
                // Both parent lists are ordered root first, so equal indexes compare parents at
                // the same depth.
                Collections.reverse(parents1);

                currentParent = secondView.getParent();
                while (currentParent != null) {
                    parents2.add(currentParent);
                    currentParent = currentParent.getParent();
                }
                Collections.reverse(parents2);

                // index of the last shared parent, -1 if none
                int iStop = -1;
                for (int i = 0; i < parents1.size() && i < parents2.size(); i++) {
                    if (parents1.get(i) != parents2.get(i)) {
                        break;
                    }
                    iStop = i;
                }

                if (commonAncestor == null && iStop >= parents1.size() && iStop >= parents1.size()) {
                    iStop = -1;
                }

                // get deepest view-ancestor, if any
                List<ViewParent> ancestryParents = parents1.size() > parents2.size() ? parents1 : parents2;
                for (int i = iStop; i >= 0; i--) {
                    ViewParent parent = ancestryParents.get(i);
                    if (parent instanceof View) {
                        commonAncestor = (View) parent;
                        break;
                    }
                }

                if (commonAncestor != null) {
                    // walk up the first branch, without the shared parent
                    List<ViewParent> ancestry1Keys = parents1.subList(iStop, parents1.size());
                    Collections.reverse(ancestry1Keys);
                    ancestry1Keys.remove(ancestry1Keys.size() - 1);

                    List<ViewParent> ancestry2Keys = parents2.subList(iStop, parents2.size());

                    for (ViewParent v : ancestry1Keys) {
                        if (v instanceof View) {
                            path.add((View) v);
                        }
                    }

                    for (ViewParent v : ancestry2Keys) {
                        if (v instanceof View) {
                            path.add((View) v);
                        }
                    }

                    // The path starts with firstView and ends with secondView, with the ancestors
                    // in between.
                    path.add(0, firstView);
                    path.add(secondView);
                }
            }
        }
    }
}
