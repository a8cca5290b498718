/*
 * Static helpers the auth tests share to act on views by id and to read the texts of the latest
 * dialog.
 */
package com.norlarix.auth;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.norlarix.AppHost;

import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** What a user does on the sign-in screens: types into fields, presses buttons, reads the dialog shown. */
final class AuthForm {
    private AuthForm() {
    }

    static void type(View root, int fieldId, String text) {
        ((EditText) root.findViewById(fieldId)).setText(text);
    }

    static void press(View root, int buttonId) {
        root.findViewById(buttonId).performClick();
    }

    /** The texts of the dialog shown last, or an empty list while none is showing. */
    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest, so isShowing is checked. Returning List.of()
        // instead of null lets callers poll contains directly.
        return dialog != null && dialog.isShowing() ? AppHost.texts(dialog.getWindow().getDecorView()) : List.of();
    }
}
