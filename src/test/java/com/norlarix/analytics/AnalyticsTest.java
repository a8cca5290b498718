/*
 * Logs in, opens home, and checks three paths. The screen view and the create click reach the
 * analytics hit list. Pausing home sends the queued create-shortcut beacon to ApiServer. An
 * install referrer broadcast is stored in the partner preferences. Hits are counted from the
 * list's size before the test acts, which ignores earlier ones.
 */
package com.norlarix.analytics;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.stubserver.StandInLog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What AnalyticsTracker sends reaches Google Analytics (its stand-in) and the app's
 * server (BeaconSender's batched beacon.gif); the install referrer reaches the Snoopy partner data.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void screenViewClickBeaconAndInstallReferrerReachTheirServices() {
        Context app = RuntimeEnvironment.getApplication();
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(app).getHits();
        int before = hits.size();
        AppHost.logIn("ava", "ava-pass");
        ActivityController<PVTopPicksActivity> home = Robolectric.buildActivity(PVTopPicksActivity.class).setup();
        // &t is the hit type and &cd the screen name; &ec, &ea and &el are the event's category,
        // action and label. If the wait fails, the message lists the hits that were sent.
        assertTrue(sent(hits, before).toString(), AppHost.settle(() -> sent(hits, before).stream().anyMatch(
                hit -> "screenview".equals(hit.get("&t")) && "top_picks vertical stream".equals(hit.get("&cd"))), 5000));

        shadowOf(home.get()).clickMenuItem(R.id.action_create);
        // Not waited for: the click hit must already be in the list when clickMenuItem returns.
        assertTrue(sent(hits, before).stream().anyMatch(hit -> "event".equals(hit.get("&t")) && "click".equals(hit.get("&ec"))
                && "create".equals(hit.get("&ea")) && "navigation".equals(hit.get("&el"))));
        home.pause(); // the app goes to the background: the queued beacons are sent
        assertTrue(AppHost.settle(() -> StandInLog.beacons(standIn.server()).stream().anyMatch(b -> "create-shortcut".equals(b.get("type"))), 5000));

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=newsletter"));
        // Gives the receiver time on the main looper before the preference is read.
        AppHost.settle(() -> false, 200);
        assertEquals("utm_source=newsletter", app.getSharedPreferences("com.yahoo.mobile.client.android.snoopy.partner",
                Context.MODE_PRIVATE).getString("INSTALL_REFERRER", null));
    }

    private static List<Map<String, String>> sent(List<Map<String, String>> hits, int from) {
        // Copies from index from to the current end, for example from 3 with 5 hits gives hits 3
        // and 4, so the result stays fixed as later hits arrive.
        return new ArrayList<>(hits.subList(from, hits.size()));
    }
}
