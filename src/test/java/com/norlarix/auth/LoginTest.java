/*
 * Tests logging in with an account and password, both on PVLoginAndRegisterActivity reached from
 * onboarding's have-an-account link and inline on top picks when it opens without a user. Success
 * is checked through AccountSession (the current user and the l cookie) and through the screen's
 * result or the feed fragment replacing the form. Failure is checked through the server text in
 * the latest dialog. openLoginFromOnboarding and formOf are package-level so the other auth tests
 * can start from the same form.
 */
package com.norlarix.auth;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.auth.AuthActionBarFragment;
import com.norlarix.app.auth.PVLoginAndRegisterActivity;
import com.norlarix.app.onboarding.PVOnboardingActivity;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.utils.AccountSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in with a user name or e-mail and a password, from onboarding and from a screen that needs a user. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void logInFromOnboardingSetsTheUserKeepsTheCookieAndReturnsOk() {
        PVLoginAndRegisterActivity screen = openLoginFromOnboarding();
        View form = formOf(screen);
        // An e-mail address is accepted in the account field, yet the current user still resolves
        // to the account's user name.
        AuthForm.type(form, R.id.auth_input_field_account, "ava@example.com");
        AuthForm.type(form, R.id.auth_input_password, "ava-pass");
        AuthForm.press(form, R.id.auth_action_btn);

        assertTrue(AppHost.settle(screen::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("ava", AccountSession.getCurrentUser().getLabel());
        assertTrue(AccountSession.getCookieValue("l").startsWith("n&ava&id&1&"));
    }

    @Test
    public void emptyPasswordAndWrongPasswordShowTheServersMessageAndLogNobodyIn() {
        PVLoginAndRegisterActivity screen = openLoginFromOnboarding();
        View form = formOf(screen);
        AuthForm.type(form, R.id.auth_input_field_account, "ava");
        // The password is left empty, and the reply's missing-field message comes back in a
        // dialog.
        AuthForm.press(form, R.id.auth_action_btn);
        assertTrue(AppHost.settle(() -> AuthForm.dialogTexts().contains("Missing required field: password"), 10000));

        // The account field keeps its text from the first attempt, so only the password is typed
        // here.
        AuthForm.type(form, R.id.auth_input_password, "not-her-password");
        AuthForm.press(form, R.id.auth_action_btn);
        assertTrue(AppHost.settle(() -> AuthForm.dialogTexts().contains("The user name or password you entered is incorrect."), 10000));
        assertFalse(AccountSession.isLoggedIn());
        // A failed login leaves the screen open for another try.
        assertFalse(screen.isFinishing());
    }

    /** Top picks needs a user: it shows the form in its content frame and adds its feed once the login is done. */
    @Test
    public void aScreenThatNeedsAUserAsksForLoginAndGoesOnAfterIt() {
        // With no login beforehand, the current fragment is the auth form and the feed fragment
        // has not been added.
        PVTopPicksActivity screen = Robolectric.setupActivity(PVTopPicksActivity.class);
        AuthActionBarFragment auth = (AuthActionBarFragment) screen.getCurrentFragment();
        assertNull(screen.findFragmentByTag("PVTopPicksFragment"));
        View form = auth.getView();
        AuthForm.press(form, R.id.auth_link); // the sign-up form shows first; switch to login
        AuthForm.type(form, R.id.auth_input_field_account, "ben");
        AuthForm.type(form, R.id.auth_input_password, "ben-pass");
        AuthForm.press(form, R.id.auth_action_btn);

        assertTrue(AppHost.settle(() -> screen.findFragmentByTag("PVTopPicksFragment") != null, 10000));
        assertEquals("ben", AccountSession.getCurrentUser().getLabel());
        // Once logged in, the auth fragment is removed and the feed fragment takes its place.
        assertFalse(auth.isAdded());
        // The drawer's header names the user now.
        View header = ((NavigationView) screen.findViewById(R.id.navigation_view)).getHeaderView(0);
        assertEquals("ben", ((TextView) header.findViewById(R.id.drawer_header_name)).getText().toString());
    }

    /** Onboarding's "I have an account" link, as a user taps it. */
    static PVLoginAndRegisterActivity openLoginFromOnboarding() {
        PVOnboardingActivity onboarding = Robolectric.setupActivity(PVOnboardingActivity.class);
        onboarding.findViewById(R.id.have_an_account_text).performClick();
        // The link starts the login screen for a result, so its intent is read from
        // getNextStartedActivityForResult.
        Intent next = shadowOf(onboarding).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PVLoginAndRegisterActivity.class, next).setup().get();
    }

    static View formOf(Activity screen) {
        // The form is whatever fragment fills content_frame. Despite the Activity parameter, the
        // cast throws ClassCastException for any screen other than PVLoginAndRegisterActivity.
        return ((PVLoginAndRegisterActivity) screen).getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }
}
