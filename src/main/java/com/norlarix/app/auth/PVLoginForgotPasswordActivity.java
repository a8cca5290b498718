package com.norlarix.app.auth;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;

/**
 * Activity for Reset password
 *
 */
public class PVLoginForgotPasswordActivity extends PVActionBarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.login_forgot_password);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(R.layout.auth_fragment_title);

        addForgotPasswordFragment();
    }

    /**
     * Adds a new fragment unless one is already present, e.g. after re-creation.
     */
    private void addForgotPasswordFragment() {
        if (getSupportFragmentManager().findFragmentById(R.id.login_forgot_password_frame) != null) {
            return;
        }
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        getSupportFragmentManager()
                .beginTransaction()
                    .add(R.id.login_forgot_password_frame, fragment)
                .commit();
    }

    /**
     * Page name reported for this screen.
     */
    @Override
    public String getPageNamePrefix() {
        return "forgot-password";
    }
}
