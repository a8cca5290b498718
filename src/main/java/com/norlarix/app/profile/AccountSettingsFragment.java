/*
 * Runs an account settings page that edits the current user's email, new password, discoverable
 * flag and two adapter-backed preference lists, all held in one RemoteFieldSet, plus two device
 * settings stored through AccountSession. initViews creates the form and binds every view to it.
 * onResume fetches the form when needed, and populateForm then copies its values and errors into
 * the views. Every keystroke and switch flip goes to updateButtonState, which enables the update
 * button only when something differs from what is stored. Pressing that button runs saveSettings,
 * which applies the device settings at once, writes the email and password into the form, saves it
 * remotely and finishes the activity on success.
 */
package com.norlarix.app.profile;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.adapter.AccountSettingsAdapter;
import com.norlarix.app.baseUI.adapter.PreferenceSettingsAdapter;
import com.norlarix.app.baseUI.fragment.SubPageFragment;
import com.norlarix.app.baseUI.widgets.PVListView;
import com.norlarix.model.User;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.Logger;
import com.norlarix.utils.RemoteFieldSet;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.json.JsonObject;

import java.util.LinkedHashMap;

/**
 * Acts as the listener for its own switches, edit texts and field rows, and for the switches
 * inside both list adapters. The onClick handler overrides the one SubPageFragment provides.
 */
public class AccountSettingsFragment extends SubPageFragment implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener
{
    /**
     * Maps each setting key to a display label. LinkedHashMap keeps the order of the put calls in
     * the static block, so iteration yields the labels in the order listed there.
     */
    private static LinkedHashMap<String, String> emailSettingLabels = new LinkedHashMap<String, String>();
    private static LinkedHashMap<String, String> activityFilterLabels;
    /**
     * Read once in onCreate; populateForm leaves the views untouched while this is null.
     */
    private User user;
    /**
     * Null until initViews builds it, so onResume and populateForm check for null before use.
     */
    private RemoteFieldSet accountForm;

    private View settingsLayout;
    private EditText emailEditText;
    private TextView emailError;
    private EditText passwordEditText;
    private TextView passwordError;
    private Switch discoverableSwitch;
    private Button updateButton;
    private Switch pushNotificationSwitch;
    private Switch usageDataSwitch;

    /**
     * Both adapters get this same accountForm instance and report their switch changes to
     * onCheckedChanged.
     */
    private PreferenceSettingsAdapter emailSettingsAdapter;
    private AccountSettingsAdapter activitySettingsAdapter;

    static
    {
        emailSettingLabels.put("email_comments", "Comments");
        emailSettingLabels.put("email_follows", "Follows");
        emailSettingLabels.put("email_thing_likes", "Item Likes");
        emailSettingLabels.put("email_messages", "Messages");
        emailSettingLabels.put("email_sale_alerts", "Sale Alerts");
        emailSettingLabels.put("email_likes", "Set & Collection Likes");
        emailSettingLabels.put("email_tags", "Tags");
        emailSettingLabels.put("email_newsletter", "Weekly Newsletter");

        activityFilterLabels = new LinkedHashMap<String, String>();
        activityFilterLabels.put("activity_filter_achievements", "Achievements");
        activityFilterLabels.put("activity_filter_comments", "Comments");
        activityFilterLabels.put("activity_filter_contest", "Contests");
        activityFilterLabels.put("activity_filter_follows", "Follows");
        activityFilterLabels.put("activity_filter_group_updates", "Group Updates");
        activityFilterLabels.put("activity_filter_thing_likes", "Item Likes");
        activityFilterLabels.put("activity_filter_item_usage", "Item Usage");
        activityFilterLabels.put("activity_filter_messages", "Messages");
        activityFilterLabels.put("activity_filter_recommended_contacts", "Recommended Contacts");
        activityFilterLabels.put("activity_filter_likes", "Set Likes");
        activityFilterLabels.put("activity_filter_set_usage", "Set Usage");
    }

    /**
     * Returns the shared static map itself, so any change made through it is seen by every caller.
     */
    public static LinkedHashMap<String, String> getActivityFilterLabels()
    {
        return activityFilterLabels;
    }

    public static LinkedHashMap<String, String> getEmailSettingLabels()
    {
        return emailSettingLabels;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.user = AccountSession.getCurrentUser();
        this.subPageTitle = getString(R.string.Account_Settings);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Moving focus to the layout keeps either edit text from holding focus when the page
        // returns.
        if (this.settingsLayout != null)
        {
            this.settingsLayout.requestFocus();
        }

        if (this.accountForm != null)
        {
            // A form fetched on an earlier resume is shown straight away, with no second request.
            if (this.accountForm.isFetched())
            {
                populateForm();
            }
            else
            {
                showLoading(false);

                this.accountForm.fetch(new RemoteFieldSet.FetchCallback()
                {
                    @Override
                    public void onFetched(boolean success)
                    {
                        // The callback can arrive after the fragment has left its activity;
                        // getActivity() is then null, so the views are not touched.
                        if (getActivity() == null)
                        {
                            return;
                        }

                        hideLoading();

                        // Without fetched values the page has nothing to edit, so it shows a toast
                        // and finishes the activity.
                        if (success == false)
                        {
                            ViewUtils.showToast(R.string.could_not_fetch_account_info, Toast.LENGTH_LONG, getActivity());

                            getActivity().finish();
                        }
                        else
                        {
                            populateForm();
                        }
                    }
                });
            }
        }
    }



    /**
     * Copies the form's email, both error messages and the discoverable flag into the views, then
     * redraws both lists from the same form and re-evaluates the update button.
     */
    private void populateForm()
    {
        if (this.accountForm == null)
        {
            return;
        }

        // An empty form has no values yet, so the fields are left as they are.
        if (this.accountForm.isEmpty() == false)
        {
            if (this.user != null)
            {
                // email
                String formEmail = (String)this.accountForm.getValue("email");
                this.emailEditText.setText(formEmail);
                String emailVaildError = this.accountForm.getError("email");
                // A null error is set too, which clears any message shown earlier.
                this.emailError.setText(emailVaildError);
                // password error
                String passwordVaildError = this.accountForm.getError("password1");
                this.passwordError.setText(passwordVaildError);
                // discoverable
                boolean discoverable = getFormBoolean(this.accountForm, "discoverable");

                // setChecked with a new value fires onCheckedChanged, which writes the same value
                // back into the form under the switch tag "discoverable".
                if (this.discoverableSwitch.isChecked() != discoverable)
                {
                    this.discoverableSwitch.setChecked(discoverable);
                }

                // The adapters read their rows from accountForm, so they only need a redraw here.
                this.activitySettingsAdapter.notifyDataSetChanged();
                this.emailSettingsAdapter.notifyDataSetChanged();
                updateButtonState();
            }
        }
    }

    /**
     * Reads an integer form field as a boolean: any non-zero Integer gives true, so 1 gives true
     * and 0 gives false. Any other value, null included, is logged and gives false; a null form or
     * field name gives false with no log.
     */
    public static boolean getFormBoolean(RemoteFieldSet form, String fieldName)
    {
        boolean result = false;

        if (form != null && fieldName != null)
        {
            Object obj = form.getValue(fieldName);

            if (obj instanceof Integer)
            {
                result = ((Integer)obj).intValue() == 0 ? false : true;
            }
            else
            {
                Logger.errorCaller("form value is not an integer for field " + fieldName);
            }
        }

        return result;
    }

    /**
     * Checks run in order and the first match decides: a changed device switch, then a missing
     * form, then the form's own change flag, then typed email or password text.
     */
    private void updateButtonState()
    {
        if (this.updateButton != null)
        {
            // The switch shows the enabled state while AccountSession stores a disabled flag, so
            // equality here means the switch differs from the stored setting and there is
            // something to save. These device settings are checked before the form so they enable
            // the button even when the form is missing or empty.
            if (this.pushNotificationSwitch != null && this.pushNotificationSwitch.isChecked() == AccountSession.isGcmTurnedOff())
            {
                this.updateButton.setEnabled(true);
            }
            else if (this.usageDataSwitch != null && this.usageDataSwitch.isChecked() == AccountSession.isAppUsageDataDisabled())
            {
                this.updateButton.setEnabled(true);
            }
            else if (this.accountForm == null)
            {
                this.updateButton.setEnabled(false);
            }
            else if (this.accountForm.isChanged())
            {
                this.updateButton.setEnabled(true);
            }
            else
            {
                // The typed email is compared as typed, without trimming, against the value the
                // form holds.
                String formEmail = (String)this.accountForm.getValue("email");

                String email = null;

                if (this.emailEditText != null && this.emailEditText.getText() != null)
                {
                    email = this.emailEditText.getText().toString();
                }

                boolean update = false;

                if (email != null && email.equals(formEmail) == false && email.length() > 0)
                {
                    update = true;
                }

                String password1 = null;

                if (this.passwordEditText != null && this.passwordEditText.getText() != null)
                {
                    // Trimmed, so a password of only spaces does not enable the button.
                    password1 = this.passwordEditText.getText().toString().trim();
                }

                if (password1 != null && password1.length() > 0)
                {
                    update = true;
                }

                if (update == true)
                {
                    this.updateButton.setEnabled(true);
                }
                else
                {
                    // With nothing to save, stale error messages from an earlier save are cleared.
                    this.updateButton.setEnabled(false);
                    this.emailError.setText(null);
                    this.passwordError.setText(null);
                }
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    }


    @Override
    public String getPageName()
    {
        return "account setting view";
    }



    /**
     * Builds a new form for the "account.edit" field set on each call and hands it to both
     * adapters; onResume fetches it later.
     */
    @Override
    protected void initViews(View view, Bundle savedInstanceState)
    {
        this.accountForm = new RemoteFieldSet("account.edit");
        // hide the keyboard when the user touches the scroll view
        ScrollView scrollView = (ScrollView) view.findViewById(R.id.account_settings_scroll_view);
        scrollView.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent arg1)
            {
                hideKeyboardAndClearFocus();

                // Returning false leaves the touch to the scroll view, so it still scrolls.
                return false;
            }

        });

        this.settingsLayout = view.findViewById(R.id.account_settings_layout);
        this.settingsLayout.requestFocus();

        // bind the account email field
        RelativeLayout emailSetting = (RelativeLayout)view.findViewById(R.id.account_email_field);
        // Taps anywhere on the row reach onClick, which moves focus into the edit text.
        emailSetting.setOnClickListener(this);
        ((TextView)emailSetting.findViewById(R.id.setting_title)).setText(R.string.EMAIL);
        this.emailError = (TextView)emailSetting.findViewById(R.id.setting_error);

        this.emailEditText = (EditText)emailSetting.findViewById(R.id.setting_value_text);
        this.emailEditText.setOnEditorActionListener(this);
        // The Done action is handled in onEditorAction, which hides the keyboard.
        this.emailEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        this.emailEditText.setRawInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        this.emailEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Each edit re-evaluates the update button.
                updateButtonState();
            }
        });

        // bind the account password field
        RelativeLayout passwordSetting = (RelativeLayout)view.findViewById(R.id.account_password_field);
        passwordSetting.setOnClickListener(this);
        ((TextView)passwordSetting.findViewById(R.id.setting_title)).setText(R.string.NEW_PASSWORD);
        this.passwordError = (TextView)passwordSetting.findViewById(R.id.setting_error);

        this.passwordEditText = (EditText)passwordSetting.findViewById(R.id.setting_value_text);
        // The password variation masks what is typed.
        this.passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.passwordEditText.setOnEditorActionListener(this);
        this.passwordEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                updateButtonState();
            }
        });

        //bind the discoverable switch
        RelativeLayout discoverableSwitchLayout = (RelativeLayout)view.findViewById(R.id.account_settings_privacy_linear_layout);
        this.discoverableSwitch = (Switch)discoverableSwitchLayout.findViewById(R.id.account_privacy_switch);
        // onCheckedChanged uses this tag as the form field name it writes.
        this.discoverableSwitch.setTag("discoverable");
        this.discoverableSwitch.setOnCheckedChangeListener(this);

        // bind push notification switch
        LinearLayout pushNotificationLinearLayout = (LinearLayout)view.findViewById(R.id.account_settings_notification_linear_layout);
        TextView titlePushNotification = (TextView)pushNotificationLinearLayout.findViewById(R.id.account_settings_switch_title);
        titlePushNotification.setText(R.string.Push_notification_on_device);
        this.pushNotificationSwitch = (Switch)pushNotificationLinearLayout.findViewById(R.id.account_settings_switch);
        // Tags marking the device settings; onCheckedChanged keeps these out of the form.
        this.pushNotificationSwitch.setTag("NOTIFICATION_SWITCH_TAG");
        this.pushNotificationSwitch.setOnCheckedChangeListener(this);

        LinearLayout usageDataLinearLayout = (LinearLayout)view.findViewById(R.id.account_settings_user_data_collection_linear_layout);
        TextView titlePrpUsageData = (TextView)usageDataLinearLayout.findViewById(R.id.account_settings_switch_title);
        titlePrpUsageData.setText(R.string.Allow_app_usage_data_collection);
        this.usageDataSwitch = (Switch)usageDataLinearLayout.findViewById(R.id.account_settings_switch);
        this.usageDataSwitch.setTag("APP_USAGE_DATA_COLLECTION_SWITCH_TAG");
        this.usageDataSwitch.setOnCheckedChangeListener(this);
        // The switch shows the enabled state while AccountSession keeps an off flag, so equal
        // values mean the switch is out of step and is flipped. The flip fires onCheckedChanged,
        // which can reach updateButtonState before onCreateOptionsMenu has set updateButton; that
        // method checks for null.
        if (this.pushNotificationSwitch.isChecked() == AccountSession.isGcmTurnedOff())
        {
            this.pushNotificationSwitch.setChecked(!AccountSession.isGcmTurnedOff());
        }

        if (this.usageDataSwitch.isChecked() == AccountSession.isAppUsageDataDisabled())
        {
            this.usageDataSwitch.setChecked(!AccountSession.isAppUsageDataDisabled());
        }

        // bind activity settings list view via AccountSettingsAdapter
        PVListView activitySettingsListView = (PVListView)view.findViewById(R.id.activity_settings_list_view);
        activitySettingsListView.setExpanded(true);
        this.activitySettingsAdapter = new AccountSettingsAdapter(getActivity());
        // Rows take their state from the shared form, so populateForm only needs a redraw.
        this.activitySettingsAdapter.setSettings(this.accountForm);
        this.activitySettingsAdapter.setCheckedListener(this);
        activitySettingsListView.setAdapter(this.activitySettingsAdapter);
        activitySettingsListView.setTag("ACTIVITY_SETTING_LIST_VIEW_TAG");

        // bind receiving emails settings list view via PreferenceSettingsAdapter
        PVListView receiveEmailsSettingsListView = (PVListView)view.findViewById(R.id.activity_receive_emails_for_list_view);
        receiveEmailsSettingsListView.setExpanded(true);
        this.emailSettingsAdapter = new PreferenceSettingsAdapter(getActivity());
        this.emailSettingsAdapter.setSettings(this.accountForm);
        this.emailSettingsAdapter.setCheckedListener(this);
        receiveEmailsSettingsListView.setAdapter(this.emailSettingsAdapter);
        receiveEmailsSettingsListView.setTag("EMAIL_SETTING_LIST_VIEW_TAG");
    }




    @Override
    protected int getLayoutId()
    {
        return R.layout.account_settings;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // The update button lives in the custom action bar view inflated from
        // getActionBarLayoutId.
        View customLayout = this.actionBar.getCustomView();
        this.updateButton = (Button)customLayout.findViewById(R.id.setting_update_button);
        // Starts disabled until updateButtonState finds something to save.
        this.updateButton.setEnabled(false);
        this.updateButton.setOnClickListener(this);
    }


    @Override
    protected int getActionBarLayoutId()
    {
        return R.layout.setting_page_action_bar;
    }


    @Override
    public void onClick(View v)
    {
        // Routes clicks by view id; the two field rows and the update button are registered with
        // this fragment in initViews and onCreateOptionsMenu.
        switch (v.getId())
        {
            case R.id.account_email_field:
                if(this.emailEditText.hasFocus() == false)
                {
                    if (this.emailEditText.requestFocus() == true)
                    {
                        // Puts the caret after the existing email so typing appends to it.
                        this.emailEditText.setSelection(emailEditText.getText().length());
                        ViewUtils.showKeyboard(this.emailEditText);
                    }
                }

                break;

            case R.id.account_password_field:

                if (this.passwordEditText.hasFocus() == false)
                {
                    if (this.passwordEditText.requestFocus() == true)
                    {
                        ViewUtils.showKeyboard(this.passwordEditText);
                    }
                }

                break;
            case R.id.setting_update_button:

                // Closing the keyboard first clears focus from the fields before the save reads
                // them.
                hideKeyboardAndClearFocus();
                saveSettings();
                break;

            default:
                // Any other click closes the keyboard before the base handler runs.
                hideKeyboardAndClearFocus();
                super.onClick(v);
        }
    }


    /**
     * Applies the device settings at once, then validates and writes the email and password into
     * the form and saves it remotely. Device settings stay applied even when a later step returns
     * early or the remote save fails.
     */
    private void saveSettings()
    {
        boolean dialogFinish = false;
        // Holds the stored off flag; inside the branch below it equals the switch's new state, so
        // the call passes what the switch now shows.
        boolean pnsEnabled = AccountSession.isGcmTurnedOff();
        if(this.pushNotificationSwitch != null && this.pushNotificationSwitch.isChecked() == pnsEnabled)
        {
            AccountSession.setGcmEnabled(pnsEnabled, user);
            dialogFinish = true;
        }

        boolean usageDataDisabled = AccountSession.isAppUsageDataDisabled();
        if (this.usageDataSwitch != null && this.usageDataSwitch.isChecked() == usageDataDisabled)
        {
            AccountSession.setAppUsageDataCollection(usageDataDisabled, user);
            // Example: turning the switch off makes isChecked false while the stored disabled flag
            // is false, so the branch runs, passes false, and the beacon reports optout true.
            AnalyticsTracker.trackBeacon("opt-out-ga-tracking", new JsonObject().put("optout", !usageDataDisabled));
            dialogFinish = true;
        }

        // With no form, or an empty one, only the device settings are applied and
        // the page closes if any of them changed.
        if (this.accountForm == null || this.accountForm.isEmpty())
        {
            if (dialogFinish)
            {
                getActivity().finish();
            }
            return;
        }

        // email
        String formEmail = (String)this.accountForm.getValue("email");

        String email = null;

        if (this.emailEditText != null && this.emailEditText.getText() != null)
        {
            // Trimmed here, so leading or trailing spaces do not make the email differ from the
            // form.
            email = this.emailEditText.getText().toString().trim();
        }

        if (email != null && email.equals(formEmail) == false && email.length() > 0)
        {
            // An invalid email returns before the password or remote save; only the error text is
            // shown and the page stays open.
            if (AccountSession.isValidEmail(email) == false)
            {
                this.emailError.setText(R.string.invalid_email_address_entered);

                return;
            }

            this.accountForm.setStringValue("email", email);
        }



        // password
        String password1 = null;

        if (this.passwordEditText != null && this.passwordEditText.getText() != null)
        {
            password1 = this.passwordEditText.getText().toString().trim();
        }
        // Final so the save callback below can read it.
        final boolean showPasswordToast;

        if (password1 != null && password1.trim().length() > 0)
        {
            // The same text is written to both password fields; the trimmed value is what gets
            // saved.
            this.accountForm.setStringValue("password1", password1);
            this.accountForm.setStringValue("password2", password1);
            showPasswordToast = true;
        }
        else
        {
            showPasswordToast = false;
        }

        // isChanged covers switch edits made through onCheckedChanged as well as the email and
        // password set just above.
        if (this.accountForm.isChanged())
        {
            showLoading(false);

            this.accountForm.save(new RemoteFieldSet.SaveCallback()
            {
                @Override
                public void onSaved(boolean success)
                {
                    // The save may finish after the fragment has left its activity, so views are
                    // skipped then.
                    if (getActivity() == null)
                    {
                        return;
                    }

                    hideLoading();

                    if (!success)
                    {
                        ViewUtils.showToast(R.string.could_not_store_account_info, Toast.LENGTH_LONG, getActivity());
                    }
                    else
                    {
                        // populateForm shows any field errors the server returned; the page closes
                        // only when there are none, otherwise it stays open with the errors shown.
                        populateForm();
                        if(!accountForm.hasErrors())
                        {
                            if(showPasswordToast)
                            ViewUtils.showToast(R.string.password_updated, getActivity());
                            getActivity().finish();
                        }
                    }
                }
            });
        }
        else if (dialogFinish)
        {
            // push notification or usage data setting changed
            getActivity().finish();
        }
    }

    /**
     * Moving focus to the layout takes it away from whichever edit text had it.
     */
    private void hideKeyboardAndClearFocus()
    {
        ViewUtils.hideKeyboard(getActivity());

        if (this.settingsLayout != null)
        {
            this.settingsLayout.requestFocus();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Receives both this fragment's switches and those in the two adapters, since all of them
        // register this listener.
        Switch switchButton = (Switch)buttonView;

        if (switchButton != null)
        {
            Object tag = switchButton.getTag();
            String tagString = (String) tag;
            if (tagString != null)
            {
                // The device switches are not form fields; they only refresh the button, and
                // saveSettings applies them.
                if(tagString.equals("NOTIFICATION_SWITCH_TAG") || tagString.equals("APP_USAGE_DATA_COLLECTION_SWITCH_TAG"))
                {
                    updateButtonState();
                    return;
                }

                // Any other tag is used directly as the form field name, as with "discoverable".
                this.accountForm.setBooleanValue(tagString, isChecked);
                updateButtonState();
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // The Done action on either field is consumed after dropping focus and the keyboard; any
        // other action returns false and gets the default handling.
        if(v.equals(this.emailEditText))
        {
            if(actionId == EditorInfo.IME_ACTION_DONE)
            {
                if(this.emailEditText.hasFocus())
                {
                    this.emailEditText.clearFocus();
                    ViewUtils.hideKeyboard(getActivity());
                }
                return true;
            }
        }
        else if(v.equals(this.passwordEditText))
        {
            if(actionId == EditorInfo.IME_ACTION_DONE)
            {
                if(this.passwordEditText.hasFocus())
                {
                    this.passwordEditText.clearFocus();
                    ViewUtils.hideKeyboard(getActivity());
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean handleBack() {
        // Leaving this page by a back step should not leave the keyboard open, so it is
        // hidden on every call.
        ViewUtils.hideKeyboard((Activity) ((PVActionBarActivity) getActivity()));// hide the keyboard
        return false;
    }
}
