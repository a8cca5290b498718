/*
 * Shows one form that switches between login and sign-up, inside a dialog or as a page, with
 * Facebook and Twitter sign-in buttons. The authMode flag is set from the arguments and flipped by
 * the link under the form. It drives every label, hint and visibility in updateAuthModeViews and
 * decides whether submit sends a login or a register request. Each request this class sends
 * reports back to its own onResponse and onErrorResponse, which hide the loading dialog and tell
 * the host activity about a login. Facebook sign-in takes two steps: the helper calls onResult,
 * which posts a FacebookSessionEvent on the EventBus, and the main-thread handler for that event
 * sends the fb-connect.login request.
 */
package com.norlarix.app.auth;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVWebViewActivity;
import com.norlarix.app.baseUI.fragment.PaddedDialogFragment;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.DeviceInfo;
import com.norlarix.utils.FacebookLoginHelper;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.Logger;
import com.norlarix.utils.TwitterAuthHelper;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.json.JsonObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AuthFragment extends PaddedDialogFragment implements Response.ErrorListener, Response.Listener<JsonObject>, FacebookLoginHelper.AuthListener {
    /**
     * Holds an email in sign-up mode and a user name or email in login mode, as its hint says.
     * updateAuthModeViews may prefill it.
     */
    private EditText accountField;

    private TextView fieldTitle;

    private EditText passwordField;
    private TextView visibilityToggle;

    private TextView forgotPasswordView;

    private View termsView;

    private TextView linkView;
    private TextView authTitle;
    private Button actionButton;
    // true shows the login form, false the sign-up form
    private boolean authMode;

    /**
     * Created in onActivityCreated. The lifecycle, result and state callbacks all forward to it,
     * so they depend on onActivityCreated having run first.
     */
    private FacebookLoginHelper facebookHelper;

    /**
     * Only the mode flag is stored. Without arguments, authMode keeps its default of false, which
     * is the sign-up form.
     */
    public static AuthFragment newInstance(boolean showLoginScreen) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("auth_mode", showLoginScreen);
        AuthFragment result = new AuthFragment();
        result.setArguments(arguments);

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        facebookHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            authMode = arguments.getBoolean("auth_mode");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.auth_view_template;
    }

    @Override
    public void onPause() {
        super.onPause();

        facebookHelper.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        facebookHelper.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        facebookHelper.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        facebookHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        facebookHelper.saveState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException unless the host is a PVActionBarActivity. The
        // fragment itself is passed for both remaining arguments.
        facebookHelper = new FacebookLoginHelper((PVActionBarActivity) getActivity(), this, this);
        facebookHelper.restoreState(savedInstanceState);
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {

        authTitle = (TextView) rootView.findViewById(R.id.auth_title);

        actionButton = (Button) rootView.findViewById(R.id.auth_action_btn);
        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submit();
            }
        });

        linkView = (TextView) rootView.findViewById(R.id.auth_link);

        linkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flipping the flag and rebuilding the texts switches the form in place, without a
                // new fragment or a request.
                authMode = !authMode;
                updateAuthModeViews();
            }
        });
        accountField = (EditText) rootView.findViewById(R.id.auth_input_field_account);

        fieldTitle = (TextView) rootView.findViewById(R.id.auth_input_field_title);

        forgotPasswordView = (TextView) rootView.findViewById(R.id.forgot_password);
        termsView = rootView.findViewById(R.id.term_service_and_privacy);
        termsView.findViewById(R.id.term_service).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PVWebViewActivity.launch(AuthFragment.this.getActivity(), ViewUtils.getString(R.string.term_of_service_link), ViewUtils.getString(R.string.term_of_service), true);
            }
        });
        termsView.findViewById(R.id.privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PVWebViewActivity.launch(AuthFragment.this.getActivity(), ViewUtils.getString(R.string.privacy_policy_link), ViewUtils.getString(R.string.privacy_policy), true);
            }
        });
        passwordField = (EditText) rootView.findViewById(R.id.auth_input_password);
        visibilityToggle = (TextView) rootView.findViewById(R.id.pass_visibility_changer);

        visibilityToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current input type decides the direction. A visible password is masked again
                // and the toggle then reads show; any other type is made visible and the toggle
                // reads hide.
                if (passwordField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                    visibilityToggle.setText(ViewUtils.getString(R.string.show));
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    visibilityToggle.setText(ViewUtils.getString(R.string.hide));
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
            }
        });
        // A password input type puts the field in a monospace face, so the default face is set to
        // match the other fields.
        passwordField.setTypeface(Typeface.DEFAULT);

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's done action submits. Returning false for other actions
                // leaves them to the system.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    handled = true;
                }
                return handled;
            }
        });
        Button facebookButton = (Button) rootView.findViewById(R.id.auth_connect_with_fb_btn);

        facebookButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                facebookHelper.startLogin();
            }
        });

        Button twitterButton = (Button) rootView.findViewById(R.id.connect_with_twitter_btn);
        twitterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                connectWithTwitter();
            }
        });

        // Runs last so that every view it touches has already been looked up. It applies the mode
        // read in onCreate.
        updateAuthModeViews();
    }

    private void updateAuthModeViews() {
        SpannableString text;
        if (!authMode) {
            String havePromt = ViewUtils.getString(R.string.already_have_an_account);
            String login = ViewUtils.getString(R.string.login);

            // The trailing space is part of the message. For example, a 24-character prompt and a
            // 6-character link word place the word at index 25, so both spans cover 25 to 31.
            String message = String.format("%s %s ", havePromt, login);
            text = new SpannableString(message);
            // indexOf takes the first match, so a prompt that itself contains the link word gets
            // the styling instead of the link.
            int startIndex = message.indexOf(login);
            text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), startIndex, startIndex + login.length(), 0);
            text.setSpan(new ForegroundColorSpan(ViewUtils.getColor(R.color.primary_dark)), startIndex, startIndex + login.length(), 0);
            String userEmail = DeviceInfo.getAccountEmail();
            String lastLoggedFlag = AccountSession.getPreviouslyLoggedInUserName();
            // In sign-up mode the device account email is filled in only when no earlier login
            // name is recorded.
            if (TextUtils.isEmpty(lastLoggedFlag) && accountField != null && userEmail != null) {
                accountField.setText(userEmail);
            }

            forgotPasswordView.setVisibility(View.GONE);
            termsView.setVisibility(View.VISIBLE);
        } else {
            String havePromt = ViewUtils.getString(R.string.not_has_account);

            String signup = ViewUtils.getString(R.string.sign_up);

            String message = String.format("%s %s ", havePromt, signup);
            text = new SpannableString(message);
            int startIndex = message.indexOf(signup);

            text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), startIndex, startIndex + signup.length(), 0);
            text.setSpan(new ForegroundColorSpan(ViewUtils.getColor(R.color.primary_dark)), startIndex, startIndex + signup.length(), 0);
            String flagLastUserName = AccountSession.getPreviouslyLoggedInUserName();
            // In login mode the last logged-in user name is filled in whenever one is recorded.
            if (!TextUtils.isEmpty(flagLastUserName) && accountField != null) {
                accountField.setText(flagLastUserName);
            }
            termsView.setVisibility(View.GONE);
            forgotPasswordView.setVisibility(View.VISIBLE);
            // Each switch into login mode sets a new listener, which replaces the previous one.
            forgotPasswordView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), PVLoginForgotPasswordActivity.class);
                    getActivity().startActivity(intent);
                }
            });
        }
        linkView.setText(text);

        // In a dialog the in-layout title shows the mode. As a page, that title is hidden and the
        // action bar title is set instead.
        if (getDialog() != null) {
            authTitle.setText(ViewUtils.getString(authMode ? R.string.login : R.string.sign_up));
        } else {
            authTitle.setVisibility(View.GONE);
            PVActionBarActivity activity = (PVActionBarActivity) getActivity();
            ActionBar actionBar = activity.getSupportActionBar();
            // In sign-up mode a non-empty inherited title replaces the default label. Login mode
            // always shows the login label.
            if (!TextUtils.isEmpty(title) && !authMode) {
                actionBar.setTitle(title);
            } else {
                actionBar.setTitle(authMode ? R.string.login : R.string.sign_up);
            }
        }
        accountField.setHint(authMode ? R.string.username_or_email : R.string.email);
        actionButton.setText(authMode ? R.string.login : R.string.sign_up);
        fieldTitle.setText(authMode ? R.string.use_pv_account : R.string.use_email);
        onTriggered();
    }

    private void submit() {
        // Shows the loading dialog, not cancellable, before each request.
        showLoading(false);
        if (authMode) {
            // The field texts are sent exactly as typed, with no trimming or checks on this side.
            login(accountField.getText().toString(), passwordField.getText().toString());
            AnalyticsTracker.trackClick("signupbutton", "");
        } else {
            register(accountField.getText().toString(), passwordField.getText().toString(), false);
            AnalyticsTracker.trackClick("loginbutton", "");
        }
    }

    private void register(String email, String password, boolean discoverable) {
        Map<String, Object> parameter = new HashMap<String, Object>();
        parameter.put("email", email);
        parameter.put("password", password);

        // submit always passes false, so every sign-up sends discoverable as "0".
        parameter.put("discoverable", discoverable ? "1" : "0");

        JsonObjectRequest.send("register.register", parameter, this, this);
    }


    private void login(String userName, String password) {
        Map<String, Object> parameter = new HashMap<String, Object>();
        // The value goes under the "email" key whether the user typed a user name or an email.
        parameter.put("email", userName);
        parameter.put("password", password);

        JsonObjectRequest.send("login.login", parameter, this, this);
    }

    private void connectWithTwitter() {
        PVActionBarActivity activity = (PVActionBarActivity) getActivity();
        if (activity != null) {
            TwitterAuthHelper twitterAuth = new TwitterAuthHelper(activity);
            // The activity, not this fragment, receives the Twitter result. None of this
            // fragment's listeners see that flow.
            twitterAuth.setCallback(activity);
            twitterAuth.start();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.error(error.getMessage());
        PVActionBarActivity activity = (PVActionBarActivity) this.getActivity();
        // When the fragment is detached, nothing is shown and the loading dialog is not hidden by
        // this path.
        if (activity != null) {
            activity.hideLoading();
            // A network error gets the generic network message; any other error shows Volley's
            // localized message.
            if (ViewUtils.isNetworkError(false)) {
                // The same check picks the display in both branches: an alert titled error when
                // ViewUtils2.canPopFragment returns true, otherwise a long toast.
                if (ViewUtils2.canPopFragment(activity, this)) {
                    activity.showAlert(getString(R.string.error), ViewUtils.getNetworkErrorMessage());
                } else {
                    ViewUtils.showToast(ViewUtils.getNetworkErrorMessage(), Toast.LENGTH_LONG, getActivity());
                }
            } else {
                if (ViewUtils2.canPopFragment(activity, this)) {
                    activity.showAlert(getString(R.string.error), error.getLocalizedMessage());
                } else {
                    ViewUtils.showToast(error.getLocalizedMessage(), Toast.LENGTH_LONG, getActivity());
                }
            }
        }
    }

    @Override
    public void onResponse(JsonObject jsonObject) {
        Logger.debug(jsonObject.toString());
        PVActionBarActivity activity = (PVActionBarActivity) this.getActivity();
        if (activity != null) {
            activity.hideLoading();
            if (jsonObject != null) {
                if (activity != null) {
                    Logger.debug(jsonObject.toString());

                    // A login counts as done only when the reply has an object at ".user". Any
                    // other reply just hides the loading dialog. This holds for login, register
                    // and Facebook replies alike.
                    if (jsonObject.getObject(".user") != null) {
                        activity.onLoginSucceeded();
                    }
                }
            }
        }
    }

    /**
     * Event-bus callback delivered on the main thread. It is fed by onResult, which
     * posts this event.
     */
    public void onEventMainThread(Events.FacebookSessionEvent event) {
        loginWithFacebook(event.sessionKey, event.user);
    }

    private void loginWithFacebook(String sessionKey, String uid) {
        // With an empty token or user id, no loading dialog appears and nothing is sent. onResult
        // checks only the token, so an empty keyString stops here.
        if (!TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(uid)) {
            showLoading(false);
            Map<String, Object> parameter = new HashMap<String, Object>();
            // The access token is sent as the session key and keyString as the user, in the order
            // the event was built in onResult.
            parameter.put("fb_sig_session_key", sessionKey);
            parameter.put("fb_sig_user", uid);

            JsonObjectRequest.send("fb-connect.login", parameter, this, this);
        }
    }

    @Override
    public boolean handleBack() {
        ViewUtils.hideKeyboard(getActivity());
        PVActionBarActivity activity = (PVActionBarActivity) getActivity();
        if (activity != null) {

            // A dialog is dismissed, while a page is popped off the back stack at once. Either way
            // finishPendingLogin(false) follows.
            if (isDialog()) {
                dismiss();
            } else {
                activity.getSupportFragmentManager().popBackStackImmediate();
            }
            activity.finishPendingLogin(false);
        }

        // Always reports the back press as handled, even when no activity is attached.
        return true;
    }

    @Override
    public String getPageName() {
        // Gives "login dialog" or "reg dialog", depending on the mode.
        return String.format("%s dialog", authMode ? "login" : "reg");
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs only when the dialog is cancelled. A call to dismiss, as in handleBack, does not
        // reach onCancel and so posts no event.
        EventBus.getDefault().post(new Events.AuthCancelledEvent());
    }

    @Override
    public void onResult(FacebookLoginHelper.AuthResult result, String accessToken, String keyString, Date expires) {
        Logger.debug("finish FB auth with " + result + " : " + expires);
        // Only the read and write permission results go on. Any other result, or an empty token,
        // ends the Facebook path without a request.
        if (result == FacebookLoginHelper.AuthResult.FBAuthFinishWithReadPermission || result == FacebookLoginHelper.AuthResult.FBAuthFinishWithWritePermission) {
            if (!TextUtils.isEmpty(accessToken)) {
                EventBus.getDefault().post(new Events.FacebookSessionEvent(accessToken, keyString));
            }
        }
    }

    public void onEventMainThread(Events.DismissEvent event) {
        this.dismiss();
    }
}
