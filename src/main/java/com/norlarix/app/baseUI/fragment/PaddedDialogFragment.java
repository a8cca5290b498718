/*
 * Sizes the dialog, each time the fragment starts, to the screen minus fixed padding and gives its
 * window a transparent background.
 */
package com.norlarix.app.baseUI.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.utils.ViewUtils;

public abstract class PaddedDialogFragment extends ActionBarFragment {

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            int horizontalPadding = ViewUtils.getDimensionPixelSize(R.dimen.default_dialog_horizontal_padding);
            int verticalPadding = ViewUtils.getDimensionPixelSize(R.dimen.default_dialog_vertical_padding);

            DisplayMetrics metrics = PVApplication.getInstance().getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            // Width loses the horizontal padding on both sides, height loses four vertical
            // paddings; for example 1080 by 1920 pixels with paddings 32 and 24 gives 1016 by
            // 1824.
            dialog.getWindow().setLayout(width - (2 * horizontalPadding), height - (4 * verticalPadding));
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
