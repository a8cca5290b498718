/*
 * Completes an account for a Twitter sign-in by asking for an email. The Twitter payload comes
 * from the arguments and is sent together with the email and a follow flag. On success the screen
 * removes itself from the back stack and tells the host activity the login succeeded. An error
 * keeps the screen and shows the server's message.
 */
package com.norlarix.app.auth;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.fragment.SubPageFragment;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.Logger;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class TwitterRegisterFragment extends SubPageFragment implements Response.ErrorListener, Response.Listener<JsonObject> {

    private EditText emailField;

    private String twitterPayload;

    private Switch followSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            // The payload is null when no arguments or no "PAYLOAD_KEY" were given. It is passed
            // unchanged to JsonObject when registering.
            twitterPayload = data.getString("PAYLOAD_KEY");
        }
        // Set after super.onCreate, so the inherited sub-page title reads the
        // complete-registration text.
        subPageTitle = getString(R.string.complete_registration);
    }

    @Override
    public String getPageName() {
        return "twitter reg view";
    }

    @Override
    public String getClassName() {
        // This name is also the back stack entry name that onResponse pops back to.
        return "TWITTER_REGISTER_FRAGMENT";
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.error("Error on registration with twitter account: " + error.getMessage());
        hideLoading();
        // Unlike the other auth screens, no separate network-error message is chosen; Volley's
        // localized text is shown as is.
        showMessage(getString(R.string.error), error.getLocalizedMessage());
    }

    @Override
    public void onResponse(JsonObject jsonObject) {
        hideLoading();
        // Pops the stack back to the entry named by getClassName(), removing that entry too, since
        // 1 is POP_BACK_STACK_INCLUSIVE. This happens only when ViewUtils2.canPopFragment allows
        // it.
        if (ViewUtils2.canPopFragment(getActivity(), this)) {
            getActivity().getSupportFragmentManager().popBackStack(getClassName(), 1);
        }
        PVActionBarActivity activity = (PVActionBarActivity) this.getActivity();
        if (activity != null) {
            // Runs whether or not the back stack was popped, as long as an activity is attached.
            activity.onLoginSucceeded();
        }

    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);

        emailField = (EditText) rootView.findViewById(R.id.auth_twitter_register_email);

        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's done action submits the same way as the button. Other actions
                // return false and go to the system.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    handled = true;
                }
                return handled;
            }
        });

        followSwitch = (Switch) rootView.findViewById(R.id.auth_twitter_follow_btn);

        // Starts checked, so "follow_norlarix" is sent as "1" unless the user turns the switch
        // off.
        followSwitch.setChecked(true);

        Button sendButton = (Button) rootView.findViewById(R.id.auth_twitter_register_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submit();
            }
        });

        Handler handler = new Handler();
        // The Handler is created on the UI thread, so the runnable runs there after the delay set
        // in the resources. The keyboard opens only if the field actually takes focus.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (emailField.requestFocus()) {
                    ViewUtils.showKeyboard(emailField);
                }
            }
        }, getResources().getInteger(R.integer.soft_input_show_delay));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.auth_twitter_register;
    }

    private void submit() {
        String email = emailField.getText().toString();
        // The raw text is validated, but the trimmed text is sent. An invalid address only shows a
        // long toast, and no request follows.
        if (!AccountSession.isValidEmail((CharSequence) email)) {
            Logger.debug("Invalid email address entered");
            ViewUtils.showToast(R.string.invalid_email_address_entered, Toast.LENGTH_LONG, getActivity());
        } else {
            Logger.debug("Valid email address entered " + email.trim());
            registerTwitterAccount(email.trim());
        }
    }

    private void registerTwitterAccount(String email) {
        // The keyboard is hidden and a non-cancellable loading dialog is shown before the request.
        // onResponse and onErrorResponse both hide it again.
        ViewUtils.hideKeyboard(getActivity());
        showLoading(false);
        Map<String, Object> parameter = new HashMap<String, Object>();
        parameter.put("email", email);
        parameter.put("twitter_info", new JsonObject(twitterPayload));
        // The switch state is read at send time and encoded as "1" or "0".
        parameter.put("follow_norlarix", followSwitch.isChecked() ? "1" : "0");
        JsonObjectRequest.send("twitter-connect.create_norlarix_twitter_account", parameter, this, this);
    }
}
