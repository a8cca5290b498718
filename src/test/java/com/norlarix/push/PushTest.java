package com.norlarix.push;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.norlarix.AppHost;
import com.norlarix.StandIn;
import com.norlarix.app.baseUI.activity.PVSetDetailStreamActivity;
import com.norlarix.app.contest.PVContestDetailStreamActivity;
import com.norlarix.app.gcd.PVAPIDUpdateService;
import com.norlarix.deeplink.DeepLinkTest;
import com.norlarix.stubserver.StandInLog;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.selrotia.androidsdk.SelrotiaInstanceIDListenerService;
import com.selrotia.androidsdk.SelrotiaRegistrationIntentService;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A received push is built into a notification by the factory PVApplication gives
 * Urban Airship (NotificationListener); tapping it routes the push's link through PVDeepLinkActivity
 * and UrlRouter. The device's push ids reach the server through PVAPIDUpdateService.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void aPushOpensItsLinkAndTheDevicesPushIdsReachTheServer() {
        Bundle push = new Bundle();
        push.putString("com.urbanairship.push.ALERT", "ben liked your set Summer Linen");
        push.putString("payload", "{\"type\": \"like\", \"at\": \"77\", \"url\": \"norlarix://www.norlarix.net/android/set?id=201\"}");
        PushManager pushManager = UAirship.shared().getPushManager();
        Notification shown = pushManager.getNotificationFactory().createNotification(new PushMessage(push), 1);
        assertEquals("ben liked your set Summer Linen", shadowOf(shown).getContentText());

        DeepLinkTest.assertDetail(PVSetDetailStreamActivity.class, "201", tap(shown));
        // A push's "ds" payload (an action and its parameters) opens its item too.
        push.putString("payload", "{\"type\": \"contest\", \"at\": \"78\", \"ds\": {\"action\": \"contest\", \"params\": {\"id\": \"702\"}}}");
        DeepLinkTest.assertDetail(PVContestDetailStreamActivity.class, "702",
                tap(pushManager.getNotificationFactory().createNotification(new PushMessage(push), 2)));
        AnalyticsTracker.flushPending();
        assertTrue(AppHost.settle(() -> StandInLog.beacons(standIn.server()).stream()
                .anyMatch(b -> "pn-received".equals(b.get("type")) && "77".equals(b.get("at"))), 5000));

        // Push turned on for the signed-in user (the account settings' switch) sends the device's ids.
        pushManager.setChannelId("channel-1");
        pushManager.setGcmId("gcm-1");
        AppHost.logIn("ava", "ava-pass");
        AccountSession.setGcmEnabled(true, AccountSession.getCurrentUser());
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PVAPIDUpdateService.class.getName(), update.getComponent().getClassName());
        Robolectric.buildIntentService(PVAPIDUpdateService.class, update).create().handleIntent();
        assertTrue(AppHost.settle(() -> StandInLog.pushId(standIn.server(), "channel-1") != null, 10000));
        Map<String, Object> registered = StandInLog.pushId(standIn.server(), "channel-1");
        assertEquals("gcm-1", registered.get("gcmid"));
        assertEquals("1", registered.get("user_id"));
    }

    /**
     * A refreshed instance id token is fetched by the registration service and stored; for a known
     * customer it is stored only once the server has taken it.
     */
    @Test
    public void aTokenRefreshStoresTheToken() {
        Robolectric.buildService(SelrotiaInstanceIDListenerService.class).create().get().onTokenRefresh();
        Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SelrotiaRegistrationIntentService.class.getName(), register.getComponent().getClassName());
        Robolectric.buildIntentService(SelrotiaRegistrationIntentService.class, register).create().handleIntent();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertNotNull(prefs.getString("z_registeredToken", null));

        // no events address is set here, so adding the token for the customer fails
        prefs.edit().putString("z_customerId", "c-1").remove("z_registeredToken").commit();
        Robolectric.buildIntentService(SelrotiaRegistrationIntentService.class, register).create().handleIntent();
        assertNull(prefs.getString("z_registeredToken", null));
    }

    /** The screen that tapping the notification opens. */
    private static Intent tap(Notification shown) {
        return DeepLinkTest.routed(shadowOf(shown.contentIntent).getSavedIntent());
    }
}
