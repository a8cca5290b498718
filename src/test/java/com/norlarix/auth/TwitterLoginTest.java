/*
 * Both tests go through authorize: it taps the Twitter button, finds the last OAuthDialog's
 * WebView, fetches the authorization page, submits its form with a screen name and passes the
 * final redirect URL to the WebViewClient. signUp adds the step a first-time account needs, the
 * e-mail form of TwitterRegisterFragment, after which the feed fragment appears. The
 * returning-user test signs up, logs out, then authorizes again on a fresh home screen and expects
 * login without the register form.
 */
package com.norlarix.auth;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.auth.TwitterRegisterFragment;
import com.norlarix.app.baseUI.widgets.OAuthDialog;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.utils.AccountSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Continue with Twitter": the OAuth pages run in OAuthDialog's web view, which loads nothing here, so the
 * test is the browser: it fetches the page the web view was given, answers the authorization form as the
 * user would, and hands the URL the flow ends on to the web view's client, as the web view would.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterLoginTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void aNewTwitterUserAuthorizesGivesAnEmailAndIsSignedUp() throws Exception {
        PVTopPicksActivity screen = Robolectric.setupActivity(PVTopPicksActivity.class);
        signUp(screen);
        // The user name follows the Twitter screen name, not the e-mail typed on the register
        // form.
        assertEquals("danatweets", AccountSession.getCurrentUser().getLabel());
        assertFalse(screen.getCurrentFragment() instanceof TwitterRegisterFragment);
        // The drawer is back: its button starts opening it, and the screen stays.
        assertTrue(screen.isDrawerIndicatorShown());
        // Records drawer state changes. One home click must produce exactly STATE_SETTLING,
        // meaning the drawer began opening rather than the activity navigating up or finishing.
        List<Integer> drawerStates = new ArrayList<>();
        AppHost.find(screen.getWindow().getDecorView(), DrawerLayout.class).addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int state) {
                drawerStates.add(state);
            }
        });
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(List.of(DrawerLayout.STATE_SETTLING), drawerStates);
        assertFalse(screen.isFinishing());
    }

    /** A Twitter account already connected is signed in by the server: the screen that asked goes on, logged in. */
    @Test
    public void aReturningTwitterUserIsLoggedIn() throws Exception {
        // The first sign-up connects the Twitter account, and it stays connected after logout for
        // the next authorize.
        signUp(Robolectric.setupActivity(PVTopPicksActivity.class));
        AccountSession.logout();
        assertFalse(AccountSession.isLoggedIn());

        PVTopPicksActivity screen = Robolectric.setupActivity(PVTopPicksActivity.class);
        // Kept so it can be checked as removed once the login completes.
        Fragment form = screen.getCurrentFragment();
        authorize(screen, "danatweets");
        assertTrue(AppHost.settle(() -> screen.findFragmentByTag("PVTopPicksFragment") != null, 10000));
        assertEquals("danatweets", AccountSession.getCurrentUser().getLabel());
        assertFalse(form.isAdded());
    }

    /** Twitter user danatweets authorizes, gives an e-mail address on the Twitter form and is signed up: the screen goes on. */
    private static void signUp(PVTopPicksActivity screen) throws Exception {
        authorize(screen, "danatweets");
        assertTrue(AppHost.settle(() -> screen.getCurrentFragment() instanceof TwitterRegisterFragment, 5000));
        View register = screen.getCurrentFragment().getView();
        AuthForm.type(register, R.id.auth_twitter_register_email, "dana@example.com");
        AuthForm.press(register, R.id.auth_twitter_register_btn);
        assertTrue(AppHost.settle(() -> screen.findFragmentByTag("PVTopPicksFragment") != null, 10000));
    }

    /** "Continue with Twitter" on the screen's form, authorized as the screen name, up to the URL the flow ends on. */
    private static void authorize(PVTopPicksActivity screen, String screenName) throws Exception {
        AuthForm.press(screen.getCurrentFragment().getView(), R.id.connect_with_twitter_btn);
        WebView web = AppHost.find(oauthDialog().getWindow().getDecorView(), WebView.class);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The web view loads nothing, but its shadow records the URL it was given, which must be
        // the OAuth request endpoint.
        String requestUrl = shadowOf(web).getLastLoadedUrl();
        assertTrue(requestUrl, requestUrl.contains("/oauth.request?"));

        String authorize = fetch(requestUrl);
        // After the page is fetched, the client is told it finished, as the web view would do once
        // a page loads.
        client.onPageFinished(web, requestUrl);
        String flowEnd = fetch(answer(requestUrl, authorize, screenName));
        // The end page redirects with a refresh whose url= value, up to the closing quote, is the
        // URL the flow ends on.
        Matcher refresh = Pattern.compile("url=([^\"]+)\"").matcher(flowEnd);
        assertTrue(flowEnd, refresh.find());
        // The URL is HTML-unescaped because it comes from an attribute. Returning true means the
        // client claims the URL instead of letting the web view load it.
        assertTrue(client.shouldOverrideUrlLoading(web, unescape(refresh.group(1))));
    }

    /** The OAuthDialog shown last. */
    private static OAuthDialog oauthDialog() {
        // Keeps the last OAuthDialog among all shown dialogs. When a test authorizes twice, an
        // earlier dialog would otherwise be picked over the newest.
        OAuthDialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof OAuthDialog) {
                shown = (OAuthDialog) dialog;
            }
        }
        assertNotNull("no OAuthDialog shown", shown);
        return shown;
    }

    /** The authorization form's URL, answered with the screen name. */
    private static String answer(String pageUrl, String page, String screenName) throws Exception {
        Matcher action = Pattern.compile("<form action=\"([^\"]+)\"").matcher(page);
        assertTrue(page, action.find());
        StringBuilder query = new StringBuilder();
        // Each hidden input is resent with its value unescaped and URL-encoded, for example
        // a&amp;b becomes a&b and then a%26b. The pattern needs attributes in exactly this order
        // and spacing.
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(page);
        while (hidden.find()) {
            query.append(hidden.group(1)).append('=').append(URLEncoder.encode(unescape(hidden.group(2)), "UTF-8")).append('&');
        }
        // screen_name is appended last, as the one field a user types.
        query.append("screen_name=").append(URLEncoder.encode(screenName, "UTF-8"));
        // new URL(base, spec) resolves a relative action against the page URL, and the answer is
        // sent as a GET query on it.
        return new URL(new URL(pageUrl), action.group(1) + "?" + query).toString();
    }

    private static String fetch(String url) throws Exception {
        // try-with-resources closes the stream, and the whole body is decoded as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String unescape(String html) {
        // &amp; is replaced last, so &amp;lt; becomes &lt; rather than <.
        return html.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
