/*
 * Dialog for typing text and choosing left, centre or right alignment for a view on the canvas.
 * newInstance packs the title, initial text, view id and alignment into the arguments. The fields
 * initialContent, editText and viewId are inherited from EditorDialogFragment. The Done button is
 * enabled only while the text is non-empty. When the dialog closes without being cancelled, the
 * text is wrapped to the editor's width and posted on the default EventBus as a TextAppliedEvent.
 * The event carries the alignment, the view id and whether the dialog opened with empty content.
 */
package com.norlarix.app.create.editor;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.View;

import com.norlarix.R;
import com.norlarix.app.baseUI.fragment.EditorDialogFragment;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.events.Events;
import de.greenrobot.event.EventBus;

public class TextEditorDialog extends EditorDialogFragment implements View.OnClickListener {

    // 0 = left, 1 = center, 2 = right
    private int alignment = 0;
    /**
     * This Paint is used only to measure text in wrapText, with its size copied from editText each
     * time.
     */
    private Paint paint = new Paint();
    private View alignLeftView;
    private View alignCenterView;
    private View alignRightView;
    /**
     * This records whether the dialog opened with no text, not whether it closed empty, and it is
     * sent with the event.
     */
    private boolean emptyContent = false;

    public static TextEditorDialog newInstance(String _title, String _initialContent, int _alignment, View _view) {
        TextEditorDialog result = new TextEditorDialog();
        Bundle args = new Bundle();
        args.putString("FRAGMENT_TITLE_KEY", _title);
        args.putString("EDITOR_INITIAL_CONTENT", _initialContent);
        // Only the id is kept, so _view must be non-null and its id is what the result event
        // carries back.
        args.putInt("EDITOR_VIEW_ID", _view.getId());
        args.putInt("EDITOR_TEXT_ALIGNMENT", _alignment);
        result.setArguments(args);

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialContent has to be set by super.onCreate before this check.
        emptyContent = TextUtils.isEmpty(initialContent);

        Bundle args = getArguments();
        // A missing alignment argument reads as 0, which means left.
        if (args != null) this.alignment = args.getInt("EDITOR_TEXT_ALIGNMENT");
    }

    @Override
    protected void initViews(View _rootView, Bundle _savedInstanceState) {
        super.initViews(_rootView, _savedInstanceState);
        this.alignLeftView = _rootView.findViewById(R.id.align_left);
        this.alignCenterView = _rootView.findViewById(R.id.align_center);
        this.alignRightView = _rootView.findViewById(R.id.align_right);

        this.alignLeftView.setOnClickListener(this);
        this.alignCenterView.setOnClickListener(this);
        this.alignRightView.setOnClickListener(this);

        updateAlignmentViews();

        // This sets the initial state of Done; the watcher below keeps it in step with later
        // edits.
        if (TextUtils.isEmpty(this.editText.getText())) {
            View view =  _rootView.findViewById(R.id.done);
            view.setEnabled(false);
        }
        this.editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // getView() is read on every change, so this relies on the dialog's view still
                // existing while the user types.
                if (TextUtils.isEmpty(s)) {
                    View view =  getView().findViewById(R.id.done);
                    view.setEnabled(false);
                }
                else {
                    View view =  getView().findViewById(R.id.done);
                    view.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.editor_text_dialog;
    }

    private void updateAlignmentViews() {
        // Any value other than 0 or 1 falls through to right alignment.
        if (this.alignment == 0) {
            this.editText.setGravity(Gravity.LEFT);
            this.alignLeftView.setSelected(true);
            this.alignCenterView.setSelected(false);
            this.alignRightView.setSelected(false);
        } else if (1 == this.alignment) {
            this.editText.setGravity(Gravity.CENTER_HORIZONTAL);
            this.alignLeftView.setSelected(false);
            this.alignCenterView.setSelected(true);
            this.alignRightView.setSelected(false);
        } else {
            this.editText.setGravity(Gravity.RIGHT);
            this.alignLeftView.setSelected(false);
            this.alignCenterView.setSelected(false);
            this.alignRightView.setSelected(true);
        }
    }

    @Override
    public void onClick(View v) {
        // A click from any other view leaves the alignment unchanged, but the views are refreshed
        // anyway.
        switch (v.getId()) {
            case R.id.align_left:
                this.alignment = 0;
                break;
            case R.id.align_center:
                this.alignment = 1;
                break;
            case R.id.align_right:
                this.alignment = 2;
                break;
            default:
                break;
        }
        updateAlignmentViews();
    }

    @Override
    protected void onDialogClosed(boolean _cancelled) {

        if (getActivity() !=null && getActivity().getWindowManager() != null){
            Point size = new Point();
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            display.getSize(size);
            // The keyboard is hidden both on cancel and on confirm. An event is built only when
            // the dialog was not cancelled, so its cancelled flag is false.
            ViewUtils.hideKeyboard(getActivity());
            if (!_cancelled) {
                // wrapText measures against editText's current width, so it needs the view to be
                // laid out.
                Events.TextAppliedEvent event = new Events.TextAppliedEvent(wrapText(editText.getText().toString()), this.alignment, _cancelled, viewId, emptyContent);
                EventBus.getDefault().post(event);
            }
        }
    }

    // Inserts line breaks wherever a line would overflow the editor's width
    private String wrapText(String _text) {
        // Trimming first drops leading and trailing spaces and newlines before any measuring is
        // done.
        _text = _text.trim();
        StringBuilder result = new StringBuilder();
        int lastPos = 0;
        for (int i = 0; i < _text.length(); i++) {
            String sub;
            // An existing newline starts a new line, so measuring restarts after it.
            if (_text.charAt(i) == '\n') {
                lastPos = i + 1;
                result.append(_text.charAt(i));
            } else {
                // Each step measures the current line from lastPos through character i, so the
                // width check includes the character being added.
                sub = _text.substring(lastPos, i + 1);
                Rect bounds = new Rect();
                paint.setTextSize(this.editText.getTextSize());
                paint.getTextBounds(sub, 0, sub.length(), bounds);
                // The usable width is the view width minus its left and right padding.
                int width = this.editText.getWidth() - this.editText.getPaddingLeft() - this.editText.getPaddingRight();
                // Wrapping happens by character, not by word. For example, if "Hello " fits but
                // "Hello W" is too wide, a break goes before W, lastPos moves to W, and the output
                // so far is "Hello \nW".
                if (bounds.width() > width) {
                    lastPos = i;
                    result.append("\n");
                    result.append(_text.charAt(i));
                } else {
                    result.append(_text.charAt(i));
                }
            }
        }

        return result.toString();
    }
}
