/*
 * Shows a paged data list inside a bottom sheet by forwarding the show and dismiss calls and each
 * lifecycle callback to one BottomSheetFragmentDelegate, before or after the superclass call as
 * each step needs. Once the view has started, a layout listener sets how far the sheet peeks from
 * the view's measured height, capped at a third of the sheet's height, and peeks the sheet again
 * whenever that height changes.
 */
package com.norlarix.app.baseUI.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.ViewTransformer;
import com.flipboard.bottomsheet.commons.BottomSheetFragmentDelegate;
import com.flipboard.bottomsheet.commons.BottomSheetFragmentInterface;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.norlarix.model.Entity;

public abstract class BottomSheetListFragment<E extends Entity> extends DataListFragment<E>
        implements BottomSheetFragmentInterface {

    /**
     * Suppliers.memoize builds the delegate on the first get() and returns that same instance
     * afterwards, so every forwarded lifecycle call reaches one delegate bound to this fragment.
     */
    private Supplier<BottomSheetFragmentDelegate> bottomSheetHelper = Suppliers.memoize(
            new Supplier<BottomSheetFragmentDelegate>() {
                @Override
                public BottomSheetFragmentDelegate get() {
                    return BottomSheetFragmentDelegate.create(BottomSheetListFragment.this);
                }
            });
    /**
     * Measured view height seen at the previous layout pass; it starts at 0, so the first layout
     * with a non-zero height re-peeks the sheet when a sheet layout exists.
     */
    private int lastMeasuredHeight;

    @Override
    public void show(FragmentManager manager, int tag) {
        getBottomSheetDelegate().show(manager, tag);
    }

    @Override
    public void dismiss() {
        getBottomSheetDelegate().dismiss();
    }

    @Override
    public void dismissAllowingStateLoss() {
        getBottomSheetDelegate().dismissAllowingStateLoss();
    }

    @Override
    public ViewTransformer getViewTransformer() {
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        getBottomSheetDelegate().onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getBottomSheetDelegate().onDetach();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment from showing its view in its own dialog; showing goes through the
        // delegate's show instead.
        setShowsDialog(false);
        getBottomSheetDelegate().onCreate(savedInstanceState);
    }

    @Override
    public LayoutInflater getLayoutInflater(Bundle savedInstanceState) {
        // The delegate is handed the superclass inflater and returns the one the fragment inflates
        // its view with.
        return getBottomSheetDelegate().getLayoutInflater(savedInstanceState, super.getLayoutInflater(savedInstanceState));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getBottomSheetDelegate().onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        getBottomSheetDelegate().onStart();
        View view = getView();
        if (view != null) {
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                          int oldLeft, int oldTop, int oldRight, int oldBottom) {

                    int measuredHeight = v.getMeasuredHeight();
                    BottomSheetLayout sheetLayout = getBottomSheetDelegate().getBottomSheetLayout();
                    // Only a changed height re-peeks the sheet. Example: a 1500-pixel sheet caps
                    // peeking at 500, so a view measured at 320 peeks 320 pixels and one measured
                    // at 900 peeks 500.
                    if (sheetLayout != null && lastMeasuredHeight != measuredHeight) {
                        sheetLayout.setPeekSheetTranslation(Math.min(sheetLayout.getHeight() / 3,
                                measuredHeight));
                        sheetLayout.peekSheet();
                    }

                    lastMeasuredHeight = measuredHeight;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getBottomSheetDelegate().onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // The delegate is told first, before the superclass tears the view down.
        getBottomSheetDelegate().onDestroyView();
        super.onDestroyView();
    }

    private BottomSheetFragmentDelegate getBottomSheetDelegate() {
        return bottomSheetHelper.get();
    }
}
