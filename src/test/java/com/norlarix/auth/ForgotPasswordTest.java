/*
 * Reaches the forgot-password screen as a user does, from the login form opened from onboarding,
 * and tests its send button. A known address finishes the screen and shows the reset-sent toast.
 * An empty field is refused before sending, while an unknown address gets the server's message in
 * a dialog and the screen stays open.
 */
package com.norlarix.auth;

import android.content.Intent;
import android.view.View;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.auth.PVLoginAndRegisterActivity;
import com.norlarix.app.auth.PVLoginForgotPasswordActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "Forgot password?" on the login form: a reset mail is asked for an account's e-mail address. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void theResetMailIsAskedForAndConfirmed() {
        PVLoginForgotPasswordActivity screen = openFromTheLoginForm();
        AuthForm.type(screen.getWindow().getDecorView(), R.id.auth_forgot_password_email, "ben@example.com");
        AuthForm.press(screen.getWindow().getDecorView(), R.id.auth_send_password_reset_email_btn);

        // Finishing signals that the request succeeded, so the toast is read only after it.
        assertTrue(AppHost.settle(screen::isFinishing, 10000));
        assertEquals(screen.getString(R.string.password_reset_email_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnknownAddressGetsTheServersErrorAndAnEmptyOneIsRefusedBeforeSending() {
        PVLoginForgotPasswordActivity screen = openFromTheLoginForm();
        View root = screen.getWindow().getDecorView();
        AuthForm.press(root, R.id.auth_send_password_reset_email_btn);
        // Checked without any wait, so the empty-field refusal has to happen synchronously inside
        // the click.
        assertEquals(screen.getString(R.string.invalid_email_address_entered), ShadowToast.getTextOfLatestToast());

        AuthForm.type(root, R.id.auth_forgot_password_email, "nobody@example.com");
        AuthForm.press(root, R.id.auth_send_password_reset_email_btn);
        assertTrue(AppHost.settle(() -> AuthForm.dialogTexts().contains("There is no account for nobody@example.com."), 10000));
        assertFalse(screen.isFinishing());
    }

    private static PVLoginForgotPasswordActivity openFromTheLoginForm() {
        PVLoginAndRegisterActivity login = LoginTest.openLoginFromOnboarding();
        AuthForm.press(LoginTest.formOf(login), R.id.forgot_password);
        // The started intent is captured rather than run, and the forgot-password activity is
        // built from it, so it gets the extras the login screen sends.
        Intent next = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(PVLoginForgotPasswordActivity.class, next).setup().get();
    }
}
