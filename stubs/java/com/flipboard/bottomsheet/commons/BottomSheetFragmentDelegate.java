// Stand-in for Flipboard bottomsheet-commons (BottomSheetFragmentDelegate): shows a Fragment's view as the sheet of the activity's BottomSheetLayout (or of one laid over the activity's content when there is none) and removes the Fragment when the sheet goes.
package com.flipboard.bottomsheet.commons;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flipboard.bottomsheet.BottomSheetLayout;

public final class BottomSheetFragmentDelegate implements BottomSheetLayout.OnSheetDismissedListener {
    private static final String STATE_LAYOUT_ID = "bottomsheet:layoutId";

    private final Fragment fragment;
    private int bottomSheetLayoutId = View.NO_ID;
    private BottomSheetLayout bottomSheetLayout;
    /** True when bottomSheetLayout was laid over the activity content by this delegate. */
    private boolean overlay;
    private boolean dismissed;
    private boolean destroyingView;

    private BottomSheetFragmentDelegate(Fragment fragment) {
        this.fragment = fragment;
    }

    public static BottomSheetFragmentDelegate create(BottomSheetFragmentInterface sheetFragment) {
        if (!(sheetFragment instanceof Fragment)) {
            throw new IllegalArgumentException("sheetFragment must be a Fragment");
        }
        return new BottomSheetFragmentDelegate((Fragment) sheetFragment);
    }

    /** Adds the fragment (without a container); its view goes into the BottomSheetLayout with this id. */
    public void show(FragmentManager manager, int bottomSheetLayoutId) {
        this.bottomSheetLayoutId = bottomSheetLayoutId;
        dismissed = false;
        manager.beginTransaction().add(fragment, String.valueOf(bottomSheetLayoutId)).commit();
    }

    public void dismiss() {
        dismissInternal(false);
    }

    public void dismissAllowingStateLoss() {
        dismissInternal(true);
    }

    private void dismissInternal(boolean allowStateLoss) {
        if (dismissed) {
            return;
        }
        dismissed = true;
        if (bottomSheetLayout != null && bottomSheetLayout.isSheetShowing()
                && bottomSheetLayout.getSheetView() == fragment.getView()) {
            bottomSheetLayout.dismissSheet();
        }
        FragmentManager manager = fragment.getFragmentManager();
        if (manager != null && fragment.isAdded()) {
            FragmentTransaction transaction = manager.beginTransaction().remove(fragment);
            if (allowStateLoss) {
                transaction.commitAllowingStateLoss();
            } else {
                transaction.commit();
            }
        }
    }

    @Override
    public void onDismissed(BottomSheetLayout layout) {
        if (overlay && layout.getParent() instanceof ViewGroup) {
            ((ViewGroup) layout.getParent()).removeView(layout);
            bottomSheetLayout = null;
            overlay = false;
        }
        if (!destroyingView) {
            dismissInternal(true);
        }
    }

    public void onAttach(Context context) {
    }

    public void onDetach() {
        bottomSheetLayout = null;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            bottomSheetLayoutId = savedInstanceState.getInt(STATE_LAYOUT_ID, bottomSheetLayoutId);
        }
    }

    public LayoutInflater getLayoutInflater(Bundle savedInstanceState, LayoutInflater superInflater) {
        return superInflater;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        showSheetIfNeeded();
    }

    public void onStart() {
        showSheetIfNeeded();
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_LAYOUT_ID, bottomSheetLayoutId);
    }

    /** Takes the view off the sheet without removing the fragment (it is already going). */
    public void onDestroyView() {
        if (bottomSheetLayout != null && bottomSheetLayout.getSheetView() == fragment.getView()) {
            destroyingView = true;
            bottomSheetLayout.dismissSheet();
            destroyingView = false;
        }
    }

    public BottomSheetLayout getBottomSheetLayout() {
        if (bottomSheetLayout == null) {
            bottomSheetLayout = findBottomSheetLayout();
        }
        return bottomSheetLayout;
    }

    private void showSheetIfNeeded() {
        View view = fragment.getView();
        if (dismissed || view == null) {
            return;
        }
        BottomSheetLayout layout = getBottomSheetLayout();
        if (layout == null) {
            Activity activity = fragment.getActivity();
            ViewGroup content = activity == null ? null : (ViewGroup) activity.findViewById(android.R.id.content);
            if (content == null) {
                return;
            }
            layout = new BottomSheetLayout(activity);
            content.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            bottomSheetLayout = layout;
            overlay = true;
        }
        if (layout.getSheetView() != view) {
            layout.showWithSheetView(view, this);
        }
    }

    private BottomSheetLayout findBottomSheetLayout() {
        View found = null;
        Fragment parent = fragment.getParentFragment();
        if (parent != null && parent.getView() != null) {
            found = parent.getView().findViewById(bottomSheetLayoutId);
        }
        Activity activity = fragment.getActivity();
        if (found == null && activity != null) {
            found = activity.findViewById(bottomSheetLayoutId);
        }
        return found instanceof BottomSheetLayout ? (BottomSheetLayout) found : null;
    }
}
