/*
 * Shows a dialog with an editable text, prefilled from the arguments, and on Done posts an
 * EditorDoneEvent on the default EventBus carrying the text, a canceled flag and the id of the
 * view the editor was opened for.
 */
package com.norlarix.app.baseUI.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.events.Events;

public class EditorDialogFragment extends BaseFragment {
    protected EditText editText;
    protected String initialContent;
    protected int viewId;

    public static EditorDialogFragment newInstance(final String title, final String initialContent, final View view) {
        EditorDialogFragment fragment = new EditorDialogFragment();
        Bundle args = new Bundle();
        args.putString("FRAGMENT_TITLE_KEY", title);
        args.putString("EDITOR_INITIAL_CONTENT", initialContent);
        // Only the view's id is kept, so the caller must pass a non-null view; the id travels back
        // in the event to tell receivers which view was edited.
        args.putInt("EDITOR_VIEW_ID", view.getId());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void initViews(View rootView, Bundle savedState) {
        ((TextView) rootView.findViewById(R.id.dialog_editor_title)).setText(title);
        editText = (EditText) rootView.findViewById(R.id.editText);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Returning false leaves the action key to the default handling.
                return false;
            }
        });

        rootView.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is posted before dismiss, while editText still holds the entered text.
                onDialogClosed(false);
                dismiss();
            }
        });
        editText.setText(initialContent);
        // Puts the cursor after the last character.
        editText.setSelection(editText.length());
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Missing content becomes an empty string; a missing view id reads as 0.
            initialContent = args.getString("EDITOR_INITIAL_CONTENT", "");
            viewId = args.getInt("EDITOR_VIEW_ID");
        }
    }

    @Override
    protected void onDialogClosed(boolean canceled) {
        ViewUtils.hideKeyboard(getActivity());
        de.greenrobot.event.EventBus.getDefault().post(new Events.EditorDoneEvent(editText.getText().toString(), canceled, viewId));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.editor_dialog;
    }
}
