/*
 * Lets the user pick a new user name, checking it while they type and saving it through the
 * current user's profile draft. Each keystroke disables submit, cancels any pending availability
 * request and reschedules checkNameRunnable on handler, so the check runs only once typing pauses.
 * The check skips a name equal to the current one, validates the others locally, then asks the
 * server whether the name is free; onResponse enables submit only for an available name.
 * submitName saves the draft, sets the session user's label on success and closes the fragment
 * either way.
 */
package com.norlarix.app.profile;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.R;
import com.norlarix.app.baseUI.fragment.SubPageFragment;
import com.norlarix.model.User;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.Logger;
import com.norlarix.utils.RemoteFieldSet;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class UserNamePickerFragment extends SubPageFragment implements TextWatcher,
        Response.ErrorListener, Response.Listener<JsonObject> {
    private Button submitButton;
    private EditText nameEdit;
    private RemoteFieldSet profileDraft;
    private Runnable checkNameRunnable;
    private Handler handler;
    /**
     * Latest availability request, kept so the next keystroke or check can cancel it.
     */
    private JsonObjectRequest availabilityRequest;
    private TextView feedbackText;
    private RelativeLayout nameLayout;
    private ImageView availabilityIcon;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        subPageTitle = getString(R.string.change_user_name);
        handler = new Handler();
        checkNameRunnable = new Runnable() {

            @SuppressLint("DefaultLocale")
            @Override
            public void run() {
                String newName = nameEdit.getText().toString();
                String originalName = (String) profileDraft.getValue("name");
                // The comparison ignores case: with a current name of "alice", typing "Alice"
                // clears feedback and keeps submit disabled. A null current name never matches, so
                // any input goes on to validation.
                String usernameToCompare = originalName != null ? originalName.toLowerCase() : originalName;
                if (newName.toLowerCase().equals(usernameToCompare)) {
                    feedbackText.setText("");
                    submitButton.setEnabled(false);
                    availabilityIcon.setVisibility(View.GONE);
                } else if (validateName()) {
                    // validateName has just enabled the button for a well-formed name. It is
                    // disabled again here until the server confirms availability.
                    submitButton.setEnabled(false);
                    availabilityIcon.setVisibility(View.GONE);
                    feedbackText.setText("");

                    if (availabilityRequest != null) {
                        availabilityRequest.cancel();
                    }
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("name", newName);
                    availabilityRequest = JsonObjectRequest.send("register.check_availability", params,
                            UserNamePickerFragment.this, UserNamePickerFragment.this);
                }
            }
        };
    }

    private boolean validateName() {
        // An empty error string means the name passes. Any message is shown in feedbackText, and
        // the button's state follows the result.
        String error = ViewUtils2.validateSlug(nameEdit.getText().toString(), false);
        feedbackText.setText(error);

        boolean valid = TextUtils.isEmpty(error);

        submitButton.setEnabled(valid);
        return valid;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Filling nameEdit fires onTextChanged, which schedules a check. Because the text equals
        // the draft's name, that check leaves submit disabled.
        if (profileDraft.isFetched()) {
            if (profileDraft.getValue("name") != null) {
                nameEdit.setText(profileDraft.getValue("name").toString());
            }
        } else {
            profileDraft.fetch(new RemoteFieldSet.FetchCallback() {

                @Override
                public void onFetched(boolean success) {
                    if (profileDraft.getValue("name") != null) {
                        nameEdit.setText(profileDraft.getValue("name").toString());
                    }
                }
            });
        }
    }

    @Override
    public String getPageName() {
        return "change name view";
    }

    @Override
    public String getClassName() {
        return "PVUserNamePickerFragment";
    }

    @Override
    protected void initViews(View parentView, Bundle savedInstanceState) {
        super.initViews(parentView, savedInstanceState);
        // Needs a signed-in user; onResume dereferences the draft set here.
        profileDraft = AccountSession.getCurrentUser().getProfileEditor();

        nameLayout = (RelativeLayout) parentView.findViewById(R.id.user_name_layout);
        nameLayout.setOnClickListener(this);
        submitButton = (Button) parentView.findViewById(R.id.change_button);
        submitButton.setOnClickListener(this);
        submitButton.setEnabled(false);
        nameEdit = (EditText) parentView.findViewById(R.id.user_name_text);
        nameEdit.addTextChangedListener(this);

        feedbackText = (TextView) parentView.findViewById(R.id.feedback_text);
        feedbackText.setText("");
        
        availabilityIcon = (ImageView) parentView.findViewById(R.id.availability_icon);
        availabilityIcon.setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.profile_username_picker_fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.user_name_layout:
            if (!nameEdit.hasFocus()) {
                if (nameEdit.requestFocus()) {
                    nameEdit.setSelection(nameEdit.getText().length());

                    ViewUtils.showKeyboard(nameEdit);
                }
            }
            break;
        case R.id.change_button:
            submitName();
            break;
        default:
            super.onClick(v);
        }
    }

    private void submitName() {

        submitButton.setEnabled(false);
        showLoading(false);
        // Kept so a failed save can put the old name back into the draft.
        final String originalName = (String) profileDraft.getValue("name");
        final String newName = nameEdit.getText().toString();
        profileDraft.setStringValue("name", newName);

        profileDraft.save(new RemoteFieldSet.SaveCallback() {

            @Override
            public void onSaved(boolean success) {
                hideLoading();
                if (success) {
                    // On success the name field is removed from the draft and the session user's
                    // label is updated. On failure the old value is restored. The fragment is
                    // popped in both cases.
                    profileDraft.removeField("name");
                    User curUser = AccountSession.getCurrentUser();
                    curUser.setLabel(newName);
                } else {
                    profileDraft.setStringValue("name", originalName);
                }
                
                ViewUtils2.popFragment(getActivity(), UserNamePickerFragment.this);
            }
        });
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Disabling and cancelling here stop a reply for older text from enabling submit.
        submitButton.setEnabled(false);
        availabilityIcon.setVisibility(View.GONE);
        if (availabilityRequest != null) {
            availabilityRequest.cancel();
        }
        // Removing the pending run restarts the delay on every keystroke.
        handler.removeCallbacks(checkNameRunnable);
        handler.postDelayed(checkNameRunnable, 500L); // half second after the last char input
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Errors are only logged, and submit stays disabled from the check that sent the request.
        Logger.errorCaller(error);
    }

    @Override
    public void onResponse(JsonObject response) {
        // A reply without an "available" key counts as taken.
        boolean available = response.getBoolean("available", false);
        submitButton.setEnabled(available);
        if (available) {
        	availabilityIcon.setImageResource(R.drawable.ic_alert_green_checkmark);
        } else {
        	availabilityIcon.setImageResource(R.drawable.ic_alert_red_exclamation);
            feedbackText.setText("Taken");
        }
        availabilityIcon.setVisibility(View.VISIBLE);
    }
}
