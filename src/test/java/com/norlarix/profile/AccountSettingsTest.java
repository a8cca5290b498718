/*
 * Exercises the account settings and connected-services screens opened through Ui.settings,
 * checking both what the screens enable and what the server received. Saves are verified by
 * reading the last account.edit call back with Ui.fetched. Linking a service follows its web flow
 * by hand: the OAuth dialog's web view only records the URL it was asked to load. follow therefore
 * fetches that page over HTTP with the app's cookies and pulls out its refresh target, which the
 * test passes to the web view's client. linked asks the server for the sharing list and reads each
 * service's authorized flag.
 */
package com.norlarix.profile;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account settings (AccountSettingsFragment, "account.edit") and connected services (ShareSettingsFragment). */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    @Rule
    public final StandIn standIn = new StandIn("ava", "ava-pass");

    /**
     * Each setting row holds its value in a child with the shared setting_value_text id, so the
     * row is found first and the field within it.
     */
    private static EditText email(PVSubActionActivity settings) {
        return (EditText) settings.findViewById(R.id.account_email_field).findViewById(R.id.setting_value_text);
    }

    /** The switch in the list row titled label. */
    private static CompoundButton switchOf(PVSubActionActivity screen, String label, int id) {
        // Ui.waitFor returns the view showing the label, and its parent is the row searched for
        // the switch id, so this waits for the list to load before looking.
        return (CompoundButton) ((View) Ui.waitFor(screen, label).getParent()).findViewById(id);
    }

    @Test
    public void aNewEmailAndAnEmailSwitchAreSaved() {
        PVSubActionActivity settings = Ui.settings(R.id.settings_list_item_account);
        Ui.waitFor(settings, "ava@example.com");
        email(settings).setText("ava.lind@example.com");
        // Clicking the newsletter switch turns it off. The comments switch is left alone, so the
        // save must carry both, as 0 and 1.
        switchOf(settings, "Weekly Newsletter", R.id.account_settings_switch).performClick();
        settings.findViewById(R.id.setting_update_button).performClick();
        // settle's result is ignored; the assertion after it reports whether the screen finished.
        AppHost.settle(settings::isFinishing, 10000);
        assertTrue(settings.isFinishing());
        // The save sends the new address together with every switch state in one account.edit
        // call.
        assertEquals("ava.lind@example.com", Ui.fetched("account.edit").getValue("email"));
        assertEquals(0, Ui.fetched("account.edit").getValue("email_newsletter"));
        assertEquals(1, Ui.fetched("account.edit").getValue("email_comments"));
    }

    @Test
    public void nothingIsSavedWhileTheFormIsUnchanged() {
        PVSubActionActivity settings = Ui.settings(R.id.settings_list_item_account);
        Ui.waitFor(settings, "ava@example.com");
        Button save = (Button) settings.findViewById(R.id.setting_update_button);
        // Typing the same address back leaves the form unchanged, so save stays disabled and the
        // click below does nothing.
        email(settings).setText("ava@example.com");
        assertFalse(save.isEnabled());
        save.performClick();
        // Any difference enables the button, even text that is not an address; that click must
        // still leave the screen open and the server's last account.edit with the original
        // address.
        email(settings).setText("not an address");
        assertTrue(save.isEnabled());
        save.performClick();
        // A full second with a condition that never holds gives any request time to go out before
        // the checks.
        AppHost.settle(() -> false, 1000);
        assertFalse(settings.isFinishing());
        assertEquals("ava@example.com", Ui.fetched("account.edit").getValue("email"));
    }

    @Test
    public void aServiceIsLinkedThroughItsWebFlowAndUnlinked() throws Exception {
        PVSubActionActivity sharing = Ui.settings(R.id.settings_list_item_sharing);
        CompoundButton tumblr = switchOf(sharing, "Tumblr", R.id.sharing_service_switch);
        assertFalse(tumblr.isChecked());
        // Turning the switch on opens the OAuth dialog rather than linking at once.
        tumblr.performClick();
        // The OAuthDialog's web view loads oauth.flow, which leads to the dialog's "done" address.
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = AppHost.find(dialog.getWindow().getDecorView(), WebView.class);
        // follow plays the web view's navigation and returns the address the flow ends on.
        String done = follow(shadowOf(web).getLastLoadedUrl());
        // shouldOverrideUrlLoading returning true shows the dialog's client handles the done
        // address itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, done));
        // A short wait lets the linking work finish before the server is asked.
        AppHost.settle(() -> false, 300);
        assertTrue(linked("tumblr"));
        switchOf(sharing, "Tumblr", R.id.sharing_service_switch).performClick();
        AppHost.settle(() -> !linked("tumblr"), 5000);
        assertFalse(linked("tumblr"));
    }

    /** What the web view would be led to: the refresh target of the page, fetched with the app's cookies. */
    private static String follow(String url) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // The cookies the default CookieHandler holds for this URL are copied onto the connection
        // as request headers, so the server gets the same cookies the app would send.
        CookieHandler.getDefault().get(URI.create(url), Collections.emptyMap()).forEach((k, v) -> v.forEach(c -> page.addRequestProperty(k, c)));
        try (InputStream in = page.getInputStream()) {
            // The refresh target is the text after url= up to the next double quote in the page
            // body; if the page has none, the assertion fails.
            Matcher m = Pattern.compile("url=([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(m.find());
            return m.group(1);
        }
    }

    /** Whether the server has the service linked for the user (AccountSession.loadSharingServices' request). */
    private static boolean linked(String service) {
        JsonObject[] answer = new JsonObject[1];
        // Errors are dropped, so only a successful answer ends the 5000 ms wait early.
        JsonObjectRequest.get("account.sharing", new JsonObject().putString("filter", "share"), a -> answer[0] = a, e -> { });
        AppHost.settle(() -> answer[0] != null, 5000);
        // Each result entry names a service and its authorized flag; the first entry with a
        // matching name decides.
        for (Object s : (JsonArray) answer[0].getArray("result")) {
            if (service.equals(((JsonObject) s).getString("service"))) {
                return ((JsonObject) s).getBoolean("authorized");
            }
        }
        // A service absent from the list fails the test instead of reading as unlinked.
        throw new AssertionError(service + " not listed");
    }
}
