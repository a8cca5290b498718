/*
 * Asks for an email address and sends a "forgot-password" request for it. Any successful reply
 * shows a toast and finishes the host activity. A failure shows an error message and keeps the
 * screen open.
 */
package com.norlarix.app.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.fragment.ActionBarFragment;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.Logger;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class ForgotPasswordFragment extends ActionBarFragment implements Response.ErrorListener, Response.Listener<JsonObject> {

    private EditText emailField;

    @Override
    protected int getLayoutId() {
        return R.layout.auth_login_forgot_password_fragment;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.error(error.getMessage());
        hideLoading();
        // Volley's localized text is used unless the failure is a network error. In that case the
        // generic network message replaces it.
        String errorMessage = error.getLocalizedMessage();
        boolean networkError = ViewUtils.isNetworkError(false);
        if (networkError) {
            errorMessage = ViewUtils.getNetworkErrorMessage();
        }

        showMessage(getString(R.string.error), errorMessage);
    }

    @Override
    public void onResponse(JsonObject jsonObject) {
        // The reply body is not inspected. Any successful response counts as a sent reset email.
        Logger.debug(jsonObject.toString());
        hideLoading();
        ViewUtils.showToast(R.string.password_reset_email_sent, getActivity());
        PVActionBarActivity activity = (PVActionBarActivity) this.getActivity();
        if (activity != null) {
            // Finishing the whole activity closes this screen. Nothing happens when the fragment
            // is already detached.
            activity.finish();
        }
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {

        emailField = (EditText) rootView.findViewById(R.id.auth_forgot_password_email);

        Button sendButton = (Button) rootView.findViewById(R.id.auth_send_password_reset_email_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    @Override
    public String getPageName() {
        return "email view";
    }

    private void submit() {
        String email = emailField.getText().toString();
        // Validity is checked on the raw text, but the trimmed text is what gets sent. An invalid
        // address only shows a long toast.
        if (!AccountSession.isValidEmail((CharSequence) email)) {
            Logger.debug("Invalid email address entered");
            ViewUtils.showToast(R.string.invalid_email_address_entered, Toast.LENGTH_LONG, getActivity());
        } else {
            Logger.debug("Valid email address entered " + email.trim());
            requestPasswordReset(email.trim());
        }
    }

    private void requestPasswordReset(String email) {
        Map<String, Object> parameter = new HashMap<String, Object>();
        parameter.put("email", email);
        JsonObjectRequest.send("forgot-password", parameter, this, this);
    }

}
