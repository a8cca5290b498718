/*
 * Walks a signed-out user through onboarding. The drawer header on the home screen opens the
 * intro, Get started opens the topic list, and picking a topic or choosing to sign up or log in
 * leads on to the editor or to home. onboarding and topics chain these steps through Ui.next, so
 * each test starts from the screen it needs. submit plays the login/register screen by hand: it
 * builds that activity from the intent the caller started for a result, fills in and sends the
 * form, and feeds the form's result code and intent back to the caller, which is what moves the
 * caller on to home.
 */
package com.norlarix.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.ListView;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.auth.PVLoginAndRegisterActivity;
import com.norlarix.app.create.PVCreateActivity;
import com.norlarix.app.onboarding.PVOnboardingActivity;
import com.norlarix.app.onboarding.PVOnboardingTopicActivity;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.profile.Ui;
import com.norlarix.utils.AccountSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Onboarding (PVOnboardingActivity, PVOnboardingTopicActivity, OnboardingTopicsFragment), then sign up or log in, then home. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    /**
     * Built without an account, so no one is logged in; onboarding asserts this before starting.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    /** A signed-out user opening the PROFILE section from the home screen's drawer gets onboarding. */
    private static PVOnboardingActivity onboarding() {
        assertFalse(AccountSession.isLoggedIn());
        PVTopPicksActivity home = Robolectric.buildActivity(PVTopPicksActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.navigation_view)).getHeaderView(0).performClick();
        return Ui.next(home);
    }

    /** Get started on the intro: the topics to start a first set with. */
    private static PVOnboardingTopicActivity topics() {
        PVOnboardingActivity intro = onboarding();
        intro.findViewById(R.id.get_started_btn).performClick();
        return Ui.next(intro);
    }

    /** Fills the auth form of the login/register screen, submits it and hands its result back to the caller. */
    private static void submit(Activity caller, ShadowActivity.IntentForResult auth, String account, String password) {
        // Robolectric does not run the started activity itself, so the form is built here from the
        // caller's pending intent and sees the same extras the caller sent.
        PVLoginAndRegisterActivity form = Robolectric.buildActivity(PVLoginAndRegisterActivity.class, auth.intent).setup().get();
        ((EditText) form.findViewById(R.id.auth_input_field_account)).setText(account);
        ((EditText) form.findViewById(R.id.auth_input_password)).setText(password);
        form.findViewById(R.id.auth_action_btn).performClick();
        // The form's result is only read once it is finishing, so settle waits for that for up to
        // 10000 ms.
        assertTrue(AppHost.settle(form::isFinishing, 10000));
        // Delivering the result to the caller is what moves it on to home, which the tests then
        // check with Ui.next.
        shadowOf(caller).receiveResult(auth.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    @Test
    public void aNewUserSeesTopicsPicksOneAndSignsUpToLandHome() {
        PVOnboardingTopicActivity topics = topics();
        Ui.click(topics, "Fashion");
        // Picking a topic opens the editor straight away, with the topic's set passed in the
        // onboarding extra.
        Intent editor = shadowOf(topics).getNextStartedActivity();
        assertEquals(PVCreateActivity.class.getName(), editor.getComponent().getClassName());
        assertNotNull(editor.getStringExtra("CREATE_ACTIVITY_OPEN_WITH_ONBOARDING_TOPIC_SET_KEY"));
        // The sign-up button starts the login/register screen for a result, and submit then
        // completes it with a new address.
        topics.findViewById(R.id.skip_to_sign_up_button).performClick();
        submit(topics, shadowOf(topics).getNextStartedActivityForResult(), "dana@example.com", "dana-pass");
        assertTrue(AccountSession.isLoggedIn());
        assertEquals(PVTopPicksActivity.class, Ui.next(topics).getClass());
    }

    @Test
    public void aTopicWithoutASetStillOpensTheEditor() {
        PVOnboardingTopicActivity topics = topics();
        Ui.waitFor(topics, "Fashion");
        ListView list = AppHost.find(topics.getWindow().getDecorView(), ListView.class);
        // getCount includes the footer, so count minus two is the last topic; setSelection scrolls
        // so that row is laid out before it is clicked.
        list.setSelection(list.getCount() - 2); // the last topic, above the footer
        Ui.click(topics, "Beauty"); // one product, no set
        // A topic with no set still starts PVCreateActivity.
        assertEquals(PVCreateActivity.class.getName(), shadowOf(topics).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aReturningUserLogsInFromTheIntroAndLandsHome() {
        PVOnboardingActivity intro = onboarding();
        // The have-an-account link starts the same form for a result, here to log in with an
        // existing account.
        intro.findViewById(R.id.have_an_account_text).performClick();
        submit(intro, shadowOf(intro).getNextStartedActivityForResult(), "cleo", "cleo-pass");
        // After login, the current user's label is the account name that was typed.
        assertEquals("cleo", AccountSession.getCurrentUser().getLabel());
        assertEquals(PVTopPicksActivity.class, Ui.next(intro).getClass());
    }
}
