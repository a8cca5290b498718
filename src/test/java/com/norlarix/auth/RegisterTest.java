/*
 * Signs a new visitor up through the form the home screen shows without a user, then waits for the
 * feed fragment and checks the user and cookie that the sign-up left in AccountSession.
 */
package com.norlarix.auth;

import android.view.View;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.utils.AccountSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Signing up with an e-mail and a password. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void signUpCreatesTheAccountAndLogsIn() {
        PVTopPicksActivity screen = Robolectric.setupActivity(PVTopPicksActivity.class);
        View form = screen.getCurrentFragment().getView(); // a new visitor sees the sign-up form
        AuthForm.type(form, R.id.auth_input_field_account, "dana.w@example.com");
        AuthForm.type(form, R.id.auth_input_password, "dana-pass");
        AuthForm.press(form, R.id.auth_action_btn);

        // The feed fragment appearing shows that registering also logged the new account in.
        assertTrue(AppHost.settle(() -> screen.findFragmentByTag("PVTopPicksFragment") != null, 10000));
        assertEquals("danaw", AccountSession.getCurrentUser().getLabel()); // the name the server made from the e-mail
        assertTrue(AccountSession.getCookieValue("l").startsWith("n&danaw&id&"));
    }
}
