package com.norlarix.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.baseUI.activity.PVWebViewActivity;
import com.norlarix.app.top_picks.PVTopPicksActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AppRater's prompt on the launch that reaches its count (PVApplication counts a
 * launch each time the app comes back to the front), and NetworkStatusReceiver's offline state on the
 * screens.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingAndNetworkStatusTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void theRatingPromptComesOnTheTenthLaunchAndLoveItOpensTheStore() {
        // setup then pause leaves the screen in the background, so each later resume counts as a
        // return to the front.
        ActivityController<PVTopPicksActivity> home = Robolectric.buildActivity(PVTopPicksActivity.class).setup().pause();
        // Three days of use, eight significant events and eight launches so far.
        SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
        // commit writes synchronously, so the seeded counts are in place before the next resume
        // reads them.
        rater.edit().putString("AppraterCurrentVersion", DeviceInfo.getAppVersionName()).putLong("AppraterUseCount", 8)
                .putLong("AppraterSignificantEventCount", 8)
                .putLong("AppraterFirstUseDate", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();

        // The first return raises the count from 8 to 9 with no prompt; the second return raises
        // it to 10 and the prompt shows.
        home.resume().pause();
        assertEquals(9, rater.getLong("AppraterUseCount", 0));
        assertNull(ShadowDialog.getLatestDialog());
        home.resume();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Choosing love it must start the store intent and record that the current version was
        // rated.
        prompt.findViewById(R.id.love_it).performClick();
        Intent store = shadowOf(home.get()).getNextStartedActivity();
        assertEquals("market://details?id=com.norlarix", store.getDataString());
        assertTrue(rater.getBoolean("AppraterRatedCurrentVersion", false));
    }

    /**
     * The receiver's state reaches the open screens: a drawer screen says the network is gone, and a
     * web page reloads when it is back (WebFragment's Events.LoadEvent).
     */
    @Test
    public void goingOfflineAndBackReachesTheOpenScreens() {
        PVTopPicksActivity home = Robolectric.buildActivity(PVTopPicksActivity.class).setup().get();
        PVWebViewActivity help = Robolectric.buildActivity(PVWebViewActivity.class, new Intent()
                .putExtra("URL", "http://127.0.0.1:" + standIn.server().port() + "/help")).setup().get();
        WebView page = AppHost.find(help.getWindow().getDecorView(), WebView.class);

        network(NetworkInfo.State.DISCONNECTED);
        assertFalse(DeviceInfo.isNetworkConnected());
        assertTrue(AppHost.screen(home).contains(home.getString(R.string.no_network_available)));
        // No reload while offline, and exactly one after the connected broadcast.
        assertEquals(0, shadowOf(page).getReloadInvocations());
        network(NetworkInfo.State.CONNECTED);
        assertEquals(1, shadowOf(page).getReloadInvocations());
    }

    private static void network(NetworkInfo.State state) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // DetailedState is taken by name from State, so DISCONNECTED maps to
        // DetailedState.DISCONNECTED, on a Wi-Fi type with subtype 0 and marked available.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state));
        // Setting the shadow changes only what ConnectivityManager reports; the broadcast lets
        // receivers registered for CONNECTIVITY_ACTION react to it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A fixed 200 ms wait gives the receiver's work time to reach the open screens.
        AppHost.settle(() -> false, 200);
    }
}
