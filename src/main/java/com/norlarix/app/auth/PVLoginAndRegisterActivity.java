package com.norlarix.app.auth;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.android.volley.Response;
import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.model.Entity;
import com.norlarix.model.User;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.analytics.AnalyticsTracker;

/**
 * Activity for login and registration
 *
 */
public class PVLoginAndRegisterActivity extends PVActionBarActivity {

    private boolean showLoginFirst;
    private String skippedOnboardingFrom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle args = getIntent().getExtras();
        if (args != null) {
            showLoginFirst = args.getBoolean("SHOW_LOGIN_SCREEN_FIRST");
            skippedOnboardingFrom = args.getString("SKIPPED_ONBOARDING_FROM");
        }

        // Installs the login callback and the auth fragment on every create.
        showAuthFragment();
    }

    private void showAuthFragment() {
        setLoginCallback(new LoginCallback() {
            @Override
            public void onLoginSuccess() {
                User user = AccountSession.getCurrentUser();
                // The onboarding origin is tracked only for a user the server reports as new, and
                // only after the asynchronous reload. The activity finishes without waiting for
                // it.
                if (skippedOnboardingFrom != null && user != null) {
                    user.loadUser(new Response.Listener<Entity>() {
                        @Override
                        public void onResponse(Entity response) {
                            if (response instanceof User) {
                                final User user = (User) response;
                                if (user.isNewUser()) {
                                    AnalyticsTracker.trackOnboardingOrigin(skippedOnboardingFrom);
                                }
                            }
                        }
                    });
                }
                // Returns the original intent so the caller gets back the extras it launched with.
                setResult(RESULT_OK, getIntent());
                finish();
            }

            @Override
            public void onLoginFailure() {
                finish();
            }
        });

        AuthFragment authFragment = AuthFragment.newInstance(showLoginFirst);
        getSupportFragmentManager()
            .beginTransaction()
                .replace(R.id.content_frame, authFragment)
            .commit();
    }

    @Override
    public String getPageNamePrefix() {
        return "login";
    }

}
