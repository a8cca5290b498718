// Stand-in for Flipboard bottomsheet-commons (BottomSheetFragmentInterface): what a Fragment shown in a bottom sheet implements.
package com.flipboard.bottomsheet.commons;

import android.support.v4.app.FragmentManager;

import com.flipboard.bottomsheet.ViewTransformer;

public interface BottomSheetFragmentInterface {
    void show(FragmentManager manager, int bottomSheetLayoutId);

    void dismiss();

    void dismissAllowingStateLoss();

    ViewTransformer getViewTransformer();
}
