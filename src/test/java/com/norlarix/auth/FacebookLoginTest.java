/*
 * Tests the Facebook button on the login form opened from onboarding, with the SDK's active
 * Session either set or left empty before the tap. With a session, the screen finishes with
 * RESULT_OK and the session's account becomes the current user. Without one, a toast reports the
 * failure and the form stays. The active session is static state, so it is cleared before and
 * after every test so that none leaks into the next.
 */
package com.norlarix.auth;

import android.app.Activity;

import com.facebook.Session;
import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.auth.PVLoginAndRegisterActivity;
import com.norlarix.utils.AccountSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "Continue with Facebook" on the login form, through the Facebook SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Before
    public void setUp() throws Exception {
        Session.setActiveSession(null);
    }

    @After
    public void tearDown() {
        Session.setActiveSession(null);
    }

    @Test
    public void aFacebookSessionLogsInTheUserConnectedToIt() {
        PVLoginAndRegisterActivity screen = LoginTest.openLoginFromOnboarding();
        // Facebook signed in as Ben's Facebook account (data.json connects it to ben)
        Session.setActiveSession(new Session(screen, "fb-token", new Date(System.currentTimeMillis() + 86400000L),
                List.of("email"), "100002"));
        AuthForm.press(LoginTest.formOf(screen), R.id.auth_connect_with_fb_btn);

        assertTrue(AppHost.settle(screen::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("ben", AccountSession.getCurrentUser().getLabel());
    }

    @Test
    public void withoutAFacebookSessionTheLoginEndsAndTheFormStays() {
        PVLoginAndRegisterActivity screen = LoginTest.openLoginFromOnboarding();
        AuthForm.press(LoginTest.formOf(screen), R.id.auth_connect_with_fb_btn);

        // The failure toast is awaited first. Then a short settle on a condition that never holds
        // gives any late login step time to run before the test asserts that nobody is logged in.
        assertTrue(AppHost.settle(() -> ShadowToast.getLatestToast() != null, 5000));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not connect to Facebook."));
        AppHost.settle(() -> false, 300);
        assertFalse(AccountSession.isLoggedIn());
        assertFalse(screen.isFinishing());
        assertNotNull(LoginTest.formOf(screen));
    }
}
