package com.norlarix.auth;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.profile.PVUserProfileActivity;
import com.norlarix.app.profile.UserNamePickerFragment;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.utils.AccountSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing up with an e-mail and a password, and choosing a user name that nobody has. */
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

        assertTrue(AppHost.settle(() -> screen.findFragmentByTag("PVTopPicksFragment") != null, 10000));
        assertEquals("danaw", AccountSession.getCurrentUser().getLabel()); // the name the server made from the e-mail
        assertTrue(AccountSession.getCookieValue("l").startsWith("n&danaw&id&"));
    }

    /** Profile settings → user name: the name typed is checked with the server after a pause in typing. */
    @Test
    public void theNamePickerRefusesATakenNameAndAcceptsAFreeOne() {
        AppHost.logIn("ben", "ben-pass");
        PVUserProfileActivity profile = Robolectric.setupActivity(PVUserProfileActivity.class);
        PVSubActionActivity.startProfileSettings(profile); // as the profile's settings list does
        Intent settings = shadowOf(profile).getNextStartedActivity();
        PVSubActionActivity screen = Robolectric.buildActivity(PVSubActionActivity.class, settings).setup().get();
        screen.findViewById(R.id.user_name_field).performClick();
        AppHost.settle(() -> screen.getCurrentFragment() instanceof UserNamePickerFragment, 2000);
        View picker = screen.getCurrentFragment().getView();
        View change = picker.findViewById(R.id.change_button);

        assertEquals("Taken", typeName(picker, "cleo"));
        assertFalse(change.isEnabled());
        assertEquals("", typeName(picker, "ben-okafor"));
        assertTrue(change.isEnabled());
    }

    /** Types the name, lets the typing pause pass and waits for the availability answer; returns the feedback. */
    private static String typeName(View picker, String name) {
        AuthForm.type(picker, R.id.user_name_text, name);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View icon = picker.findViewById(R.id.availability_icon);
        assertTrue(AppHost.settle(() -> icon.getVisibility() == View.VISIBLE, 10000));
        return ((TextView) picker.findViewById(R.id.feedback_text)).getText().toString();
    }
}
