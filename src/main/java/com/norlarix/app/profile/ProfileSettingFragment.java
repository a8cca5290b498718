/*
 * Shows and edits the signed-in user's profile: avatar, user name, display name, occupation and an
 * about-me blurb, all held in a RemoteFieldSet draft taken from the current User. initViews binds
 * the layout and builds the text watchers. onResume fetches the draft when needed and fills the
 * views through updateViews. Typing copies values into the draft and invalidates the action-bar
 * menu, so onCreateOptionsMenu can enable the update button, whose click runs saveProfile to save
 * the draft, copy the saved fields onto the session user and close the activity. The avatar is
 * replaced by uploading a crop result, the user name through UserNamePickerFragment, and the blurb
 * through an editor dialog whose text returns as an event.
 */
package com.norlarix.app.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.fragment.EditorDialogFragment;
import com.norlarix.app.baseUI.fragment.SubPageFragment;
import com.norlarix.app.baseUI.widgets.PVEllipsizingTextView;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;
import com.norlarix.model.Entity;
import com.norlarix.model.User;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.Logger;
import com.norlarix.utils.RemoteFieldSet;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.imagecache.ImageLoader;
import com.norlarix.utils.json.JsonObject;
import com.soundcloud.android.crop.Crop;

/**
 * Fragment for changing user profile settings.
 */
public class ProfileSettingFragment extends SubPageFragment implements View.OnClickListener, TextView.OnEditorActionListener,
        Response.Listener<Entity> {
    public static final String TAG = ProfileSettingFragment.class.getSimpleName();
    /**
     * Signed-in user from AccountSession; onDetach clears it and onActivityCreated reloads it if
     * it is still null.
     */
    private User user;
    private PVSquareImgView avatarView;
    private TextView nameText;
    private RelativeLayout nameField;
    /**
     * Pending profile edits shared by every view here. initViews sets it from
     * user.getProfileEditor(), onDetach nulls it, and onResume, the watchers and saveProfile all
     * read it.
     */
    private RemoteFieldSet profileDraft;
    private EditText displayNameEdit;
    private EditText occupationEdit;
    private LinearLayout rootLayout;
    private Button updateButton;
    private PVEllipsizingTextView blurbView;
    /**
     * Kept as fields so updateViews can detach each watcher while it fills the views from code.
     */
    private TextWatcher displayNameWatcher;
    private TextWatcher occupationWatcher;
    private TextWatcher blurbWatcher;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        user = AccountSession.getCurrentUser();
        subPageTitle = getString(R.string.profile_Setting);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A fragment reattached after onDetach has a null user, so it gets the session user back
        // here.
        if (user == null) {
            user = AccountSession.getCurrentUser();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Puts focus on the container rather than on one of the edit fields.
        if (rootLayout != null) {
            rootLayout.requestFocus();
        }

        // An already fetched draft is reused. Otherwise a loading state is shown while it fetches,
        // and a failed fetch shows a toast and closes the activity, both only while the fragment
        // is still attached.
        if (profileDraft.isFetched()) {
            updateViews();
        } else {
            showLoading(false);
            profileDraft.fetch(new RemoteFieldSet.FetchCallback() {

                @Override
                public void onFetched(boolean success) {
                    hideLoading();
                    if (success) {
                        updateViews();
                    } else if (getActivity() != null) {
                        ViewUtils.showToast(R.string.could_not_fetch_profile, Toast.LENGTH_LONG, getActivity());
                        getActivity().finish();
                    }
                }
            });
        }
    }

    @Override
    public String getPageName() {
        return "profile setting view";
    }

    @Override
    protected boolean hasActionBarMenu() {
        return true;
    }

    @Override
    public String getClassName() {
        return TAG;
    }

    /**
     * A Volley Entity response redraws all views from the draft.
     */
    @Override
    public void onResponse(Entity response) {
        updateViews();
    }

    @SuppressLint("DefaultLocale")
    private void updateViews() {
        // Returns early until the draft holds values and a user is present, so calls made before
        // the fetch completes do nothing.
        if (profileDraft == null || profileDraft.isEmpty() || user == null)
            return;

        ImageLoader.bindEntity(avatarView, user);

        // With a "name" in the draft it is shown in the default colour and the row opens the
        // picker. Without one, the user's label is shown in the meta colour and the row ignores
        // taps.
        if (hasDisplayName()) {
            nameText.setText((String) profileDraft.getValue("name"));
            nameText.setTextColor(getResources().getColor(R.color.default_text));
            nameField.setClickable(true);

        } else {
            nameText.setText(user.getLabel());
            nameText.setTextColor(getResources().getColor(R.color.meta));
            nameField.setClickable(false);
        }

        // Each setText runs with its watcher detached. Otherwise filling a field would write the
        // same value back into the draft and invalidate the menu for an edit the user never made.
        displayNameEdit.removeTextChangedListener(displayNameWatcher);
        displayNameEdit.setText((String) profileDraft.getValue("display_name"));
        displayNameEdit.addTextChangedListener(displayNameWatcher);

        occupationEdit.removeTextChangedListener(occupationWatcher);
        occupationEdit.setText((String) profileDraft.getValue("occupation"));
        occupationEdit.addTextChangedListener(occupationWatcher);

        blurbView.removeTextChangedListener(blurbWatcher);
        blurbView.setText((String) profileDraft.getValue("blurb"));
        blurbView.addTextChangedListener(blurbWatcher);
    }

    /**
     * True only when the draft is non-null, non-empty and holds a non-null "name".
     */
    private boolean hasDisplayName() {
        return profileDraft != null && !profileDraft.isEmpty()
                && profileDraft.getValue("name") != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        // cropped profile image
        case 1:
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = Crop.getOutput(data);

                // The avatar is rebound only when the reply has a "result" object with a non-empty
                // "buddyicon". Any other reply leaves the old image.
                ViewUtils2.uploadBuddyIcon(getActivity(), uri, new Response.Listener<JsonObject>() {

                    @Override
                    public void onResponse(JsonObject response) {
                        JsonObject jsonResult = response.getObject("result");
                        if (jsonResult != null) {
                            String buddyIcon = jsonResult.getString("buddyicon");

                            if (!TextUtils.isEmpty(buddyIcon)) {
                                Logger.debug("successfully updated user profile");

                                user.setBuddyIcon(buddyIcon);
                                ImageLoader.bindEntity(avatarView, user);
                            }
                        }
                    }
                });
            }
            break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // After a reattach, onActivityCreated reloads user and initViews builds the draft again.
        user = null;
        profileDraft = null;
    }

    @Override
    protected void initViews(View parentView, Bundle savedInstanceState) {
        // Needs a non-null user, and must run before onResume, which dereferences profileDraft.
        profileDraft = user.getProfileEditor();

        // Looked up through the activity rather than parentView; hideKeyboard and onResume move
        // focus here.
        rootLayout = (LinearLayout) getActivity().findViewById(R.id.profile_setting_layout);
        rootLayout.requestFocus();

        RelativeLayout layout = (RelativeLayout) parentView.findViewById(R.id.user_image_field);
        layout.setOnClickListener(this);
        TextView imageFieldTitle = (TextView) layout.findViewById(R.id.user_image_title);
        imageFieldTitle.setText(R.string.PROFILE_PICTURE);
        avatarView = (PVSquareImgView) layout.findViewById(R.id.user_image);
        avatarView.setClickable(false);

        nameField = (RelativeLayout) parentView.findViewById(R.id.user_name_field);
        nameField.setOnClickListener(this);
        TextView nameFieldTitle = (TextView) nameField.findViewById(R.id.setting_title);
        nameFieldTitle.setText(R.string.USER_NAME);
        nameText = (TextView) nameField.findViewById(R.id.setting_value_text);
        nameText.setTypeface(nameText.getTypeface(), Typeface.BOLD);

        layout = (RelativeLayout) parentView.findViewById(R.id.display_name_field);
        layout.setOnClickListener(this);
        TextView displayNameFieldTitle = (TextView) layout.findViewById(R.id.setting_title);
        displayNameFieldTitle.setText(R.string.REAL_NAME);
        displayNameEdit = (EditText) layout.findViewById(R.id.setting_value_text);
        displayNameEdit.setOnEditorActionListener(this);
        // Each edit is copied into the draft. The menu is invalidated only when the draft is both
        // changed and valid, which makes onCreateOptionsMenu re-evaluate the update button.
        displayNameWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                profileDraft.setStringValue("display_name", s.toString());
                if (profileDraft.isChanged() && profileDraft.allValid()) {
                    getActivity().invalidateOptionsMenu();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        layout = (RelativeLayout) parentView.findViewById(R.id.occupation_field);
        layout.setOnClickListener(this);
        TextView occupationFieldTitle = (TextView) layout.findViewById(R.id.setting_title);
        occupationFieldTitle.setText(R.string.Iam_a);
        occupationEdit = (EditText) layout.findViewById(R.id.setting_value_text);
        // Occupation's keyboard action is Done, which onEditorAction leaves unhandled.
        occupationEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        occupationEdit.setOnEditorActionListener(this);
        occupationWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                profileDraft.setStringValue("occupation", s.toString());
                if (profileDraft.isChanged() && profileDraft.allValid()) {
                    getActivity().invalidateOptionsMenu();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        layout = (RelativeLayout) parentView.findViewById(R.id.blurb_field);
        TextView blurbFieldTitle = (TextView) layout.findViewById(R.id.setting_title);
        blurbFieldTitle.setText(R.string.About_me);
        layout.setOnClickListener(this);
        blurbView = (PVEllipsizingTextView) layout.findViewById(R.id.setting_value_text);
        blurbView.setMaxLines(3);
        // This watcher does not write to the draft. onEventMainThread(EditorDoneEvent) stores the
        // blurb before calling setText, so the check here already sees the new value. It is
        // attached only once updateViews has run.
        blurbWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (profileDraft.isChanged() && profileDraft.allValid()) {
                    getActivity().invalidateOptionsMenu();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    @Override
    protected int getLayoutId() {
        return R.layout.profile_setting_fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        updateButton =  (Button) getActivity().findViewById(R.id.setting_update_button);
        // The button is enabled only for a draft that is non-null, changed and valid, and the
        // click listener is attached only in that case.
        boolean enabled = profileDraft != null && profileDraft.isChanged() && profileDraft.allValid();
        updateButton.setEnabled(enabled);
        if (enabled) {
            updateButton.setOnClickListener(this);
        }
    }

    @Override
    protected int getActionBarLayoutId() {
        return R.layout.setting_page_action_bar;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.user_image_field:
            hideKeyboard();
            PVImageTakingActivity.launchCapture(getActivity(), this, true);
            break;
        case R.id.user_name_field:
            hideKeyboard();
            ((PVActionBarActivity) getActivity()).showFragment(new UserNamePickerFragment());
            break;
        case R.id.display_name_field:
            // Tapping the row focuses the field only if it is not already focused. It then puts
            // the cursor after the last character and shows the keyboard.
            if (!displayNameEdit.hasFocus()) {
                if (displayNameEdit.requestFocus(View.FOCUS_DOWN)) {
                    displayNameEdit.setSelection(displayNameEdit.getText().length());

                    ViewUtils.showKeyboard(displayNameEdit);
                }
            }
            break;
        case R.id.occupation_field:
            if (!occupationEdit.hasFocus()) {
                if (occupationEdit.requestFocus()) {
                    occupationEdit.setSelection(occupationEdit.getText().length());

                    ViewUtils.showKeyboard(occupationEdit);
                }
            }
            break;
        case R.id.blurb_field:
            FragmentManager manager = getChildFragmentManager();

            // Opens the dialog with the draft's current blurb. The edited text is applied when an
            // EditorDoneEvent for blurb_field arrives.
            String text = (String) profileDraft.getValue("blurb");
            EditorDialogFragment fragment = EditorDialogFragment
                    .newInstance(getString(R.string.About_me), text, v);
            fragment.show(manager, "PVEditorDialogFragment");
            break;
        case R.id.setting_update_button:
            hideKeyboard();
            saveProfile();
            break;
        default:
            hideKeyboard();
            super.onClick(v);
            break;
        }
    }

    private void hideKeyboard() {
        // Focus then returns to the root layout, so no edit field stays focused once the keyboard
        // closes.
        ViewUtils.hideKeyboard(getActivity());
        if (rootLayout != null) {
            rootLayout.requestFocus();
        }
    }

    private void saveProfile() {
        ViewUtils.hideKeyboard(getActivity());
        // An unchanged draft does nothing. A changed but invalid draft only redraws the views.
        if (profileDraft.isChanged()) {
            if (!profileDraft.allValid()) {
                updateViews();
            } else {
                // Disabled so the button cannot start a second save while this one runs. It is
                // re-enabled only when the save fails.
                updateButton.setEnabled(false);
                showLoading(false);
                // The callback reads this local reference because onDetach may null the field
                // before the save returns.
                final RemoteFieldSet draft = profileDraft;

                profileDraft.save(new RemoteFieldSet.SaveCallback() {

                    @Override
                    public void onSaved(boolean success) {
                        hideLoading();
                        if (success) {
                            // A successful request can still leave field errors in the draft. In
                            // that case the views are redrawn and the page stays open.
                            if (draft.hasErrors()) {
                                updateViews();
                            } else {
                                // Copies the three saved values onto the session user, skipped
                                // when nobody is signed in. The activity is closed only if the
                                // fragment is still attached.
                                User curUser = AccountSession.getCurrentUser();
                                if (curUser != null) {
                                    curUser.setDisplayName((String) draft.getValue("display_name"));
                                    curUser.setOccupation((String) draft.getValue("occupation"));
                                    curUser.setAbout((String) draft.getValue("blurb"));
                                }
                                if (getActivity() != null) {
                                    ViewUtils.showMessage(R.string.profile_updated, getActivity());
                                    getActivity().finish();
                                }
                            }
                        } else {
                            updateButton.setEnabled(true);
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean processed = false;
        // NEXT from the display-name field moves to occupation and selects all its text. Any other
        // action or field returns false, leaving the EditText's default handling.
        if (v.equals(displayNameEdit)) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                if (occupationEdit.requestFocus()) {
                    ViewUtils.showKeyboard(occupationEdit);
                    occupationEdit.selectAll();
                }
                processed = true;
            }
        }
        return processed;
    }

    public void onEventMainThread(Events.AvatarChangedEvent event) {
        // Rebinds the avatar from user, whose buddy icon may have been changed outside this
        // fragment.
        ImageLoader.bindEntity(avatarView, user);
    }

    public void onEventMainThread(Events.ProfileRefreshEvent event) {
        // Matches the string UserNamePickerFragment.getClassName() returns, so refreshes from
        // other sources are ignored.
        if ("PVUserNamePickerFragment".equals(event.source)) {
            updateViews();
        }
    }

    public void onEventMainThread(Events.EditorDoneEvent event) {
        // Only blurb_field is handled; events for any other field id do nothing.
        switch (event.fieldId) {
        case R.id.blurb_field:
            profileDraft.setStringValue("blurb", event.text);
            blurbView.setText(event.text);
            break;
        }
    }

	@Override
	public boolean handleBack() {
		// Hides the keyboard on every back step, which it leaves to the activity.
		ViewUtils.hideKeyboard((PVActionBarActivity) getActivity());
		return false;
	}
}
