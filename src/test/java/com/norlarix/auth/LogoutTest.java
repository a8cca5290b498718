/*
 * Logs in, opens the user's own profile, picks logout from its menu and confirms the dialog with
 * its positive button. It then waits for the profile to finish and checks that AccountSession has
 * no user and no l cookie, and that onboarding is the activity started next.
 */
package com.norlarix.auth;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.onboarding.PVOnboardingActivity;
import com.norlarix.app.profile.PVUserProfileActivity;
import com.norlarix.utils.AccountSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging out from the profile's menu. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void logoutClearsTheSessionAndCookiesAndShowsOnboarding() {
        AppHost.logIn("ava", "ava-pass");
        PVUserProfileActivity profile = Robolectric.setupActivity(PVUserProfileActivity.class);
        shadowOf(profile).clickMenuItem(R.id.action_logout);
        // Logout goes through a confirmation dialog, taken as the latest dialog shown and cast to
        // the support AlertDialog.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(AppHost.settle(profile::isFinishing, 5000));
        assertFalse(AccountSession.isLoggedIn());
        assertNull(AccountSession.getCookieValue("l"));
        assertEquals(PVOnboardingActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }
}
