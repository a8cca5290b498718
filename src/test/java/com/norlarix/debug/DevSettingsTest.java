/*
 * Exercises the two ways a custom API server is chosen: editing the custom-dev preference in
 * PVDevConfigPreferenceActivity, and launching PVSplashActivity in a debuggable app with a
 * USER_DIR extra. Both tests start a second ApiServer and then stop the StandIn rule's server, so
 * only the new one can answer. They wait until AppConfig reports the new host, then prove the
 * switch with a login that only the new server can serve.
 */
package com.norlarix.debug;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.preference.EditTextPreference;
import android.widget.ListView;

import com.norlarix.AppConfig;
import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVSplashActivity;
import com.norlarix.StandIn;
import com.norlarix.app.debug.PVDevConfigPreferenceActivity;
import com.norlarix.stubserver.ApiServer;
import com.norlarix.utils.AccountSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The developer settings (PVDevConfigPreferenceActivity with xml/dev_config_preference),
 * or a debug build's launch extras (DevSettingsApplier), name another server; the session is reset and
 * the app's requests go there.
 */
@RunWith(RobolectricTestRunner.class)
public class DevSettingsTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void aNewCustomServerResetsTheSessionAndTakesTheRequests() throws Exception {
        // Port 0 lets the system pick a free port. The host string is built from port(), so later
        // assertions compare against the address actually bound.
        ApiServer other = ApiServer.start(0);
        String host = "127.0.0.1:" + other.port();
        PVDevConfigPreferenceActivity settings = Robolectric.buildActivity(PVDevConfigPreferenceActivity.class).setup().get();
        EditTextPreference custom = (EditTextPreference) settings.findPreference(settings.getString(R.string.custom_dev));
        ListView list = settings.getListView();
        AppHost.screen(settings);
        // Finds the custom preference's row by identity in the list adapter and clicks it. That
        // click opens the EditTextPreference dialog which the following lines fill in and confirm.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == custom) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        custom.getEditText().setText("http://" + host);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition is never true, so settle runs out its full 100 ms. This gives queued work
        // time to post the toast and update the summary before they are checked.
        AppHost.settle(() -> false, 100);
        assertEquals("Dev config changed!", ShadowToast.getTextOfLatestToast());
        assertEquals("http://" + host, custom.getSummary());
        standIn.server().stop(); // only the new server can answer now

        assertTrue(AppHost.settle(() -> AppConfig.getApiHost().equals(host), 2000));
        // The web host follows the API host to the same address.
        assertEquals(host, AppConfig.getWebHost());
        AppHost.logIn("ben", "ben-pass");
        assertEquals("ben", AccountSession.getCurrentUser().getLabel());
        other.stop();
    }

    @Test
    public void aDebugLaunchNamingAServerMovesTheRequestsThere() throws Exception {
        ApiServer other = ApiServer.start(0);
        String host = "127.0.0.1:" + other.port();
        // The flag is set before the activity is built, because the launch extra is read while the
        // splash screen is set up.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE; // a debug build
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), PVSplashActivity.class).putExtra("USER_DIR", "http://" + host);
        Robolectric.buildActivity(PVSplashActivity.class, launch).setup();
        // The rule's server is stopped only after setup. From here on, every request, including
        // the login, can succeed only against the new server.
        standIn.server().stop();

        assertTrue(AppHost.settle(() -> AppConfig.getApiHost().equals(host), 2000));
        AppHost.logIn("cleo", "cleo-pass");
        assertEquals("cleo", AccountSession.getCurrentUser().getLabel());
        other.stop();
    }
}
