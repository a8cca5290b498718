/*
 * The tests start detail screens with DetailStreamActivity.open from a bare PVActionBarActivity,
 * take the screen that opened with Ui.next, and wait for text that the StandIn rule's server holds
 * for the entity. ModelCache hands each test an entity by class and id, and the ids and expected
 * texts must match the server's data. The buy-button test reads the started intent without
 * launching it, then flushes analytics and polls StandInLog for the outbound beacon. The contest
 * test goes one screen further, from the description to the rules.
 */
package com.norlarix.app.detail;

import android.app.Activity;
import android.content.Intent;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.baseUI.activity.DetailStreamActivity;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVWebViewActivity;
import com.norlarix.app.feeds.Cards;
import com.norlarix.model.Collection2;
import com.norlarix.model.Contest;
import com.norlarix.model.Entity;
import com.norlarix.model.Group;
import com.norlarix.model.ModelCache;
import com.norlarix.model.SetModel;
import com.norlarix.model.Thing;
import com.norlarix.profile.Ui;
import com.norlarix.stubserver.StandInLog;
import com.norlarix.utils.analytics.AnalyticsTracker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each detail screen, opened by id as links and cards open it, loads its entity
 * from the server; a contest's rules open from its description.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {
    /**
     * The rule is built with a user name and password, and its server is the one that the beacon
     * check reads through standIn.server().
     */
    @Rule
    public final StandIn standIn = new StandIn("ava", "ava-pass");

    /**
     * Each open call starts a new screen from the same home and waits only on that one, e.g. set
     * 201 must show "Summer Linen" and group 601 "Linen Lovers".
     */
    @Test
    public void setThingCollectionContestAndGroupDetailsShowWhatTheServerHas() {
        // Home exists only to start the detail screens from; setup() takes it through create,
        // start and resume first.
        Activity home = Robolectric.buildActivity(PVActionBarActivity.class).setup().get();
        open(home, ModelCache.getInstance().getById(SetModel.class, "201"), "Summer Linen");
        open(home, ModelCache.getInstance().getById(Thing.class, "101"), "Linen Wrap Dress");
        open(home, ModelCache.getInstance().getById(Collection2.class, "301"), "Wishlist");
        open(home, ModelCache.getInstance().getById(Contest.class, "701"), "Summer Whites");
        open(home, ModelCache.getInstance().getById(Group.class, "601"), "Linen Lovers");
    }

    @Test
    public void aThingsBuyButtonOpensItsShopPageInTheWebView() {
        Activity home = Robolectric.buildActivity(PVActionBarActivity.class).setup().get();
        DetailStreamActivity.open(home, ModelCache.getInstance().getById(Thing.class, "101"), "detail-test");
        Activity thing = Ui.next(home);
        // The price is waited for first, so the click lands on a thing that has loaded; the view
        // waitFor returns is where Cards.buttonOf looks for the buy button.
        Cards.buttonOf(Ui.waitFor(thing, "$89.00"), R.id.buy_btn).performClick();
        // The click's intent is read from the shadow rather than launched, so its target class and
        // extras can be checked directly.
        Intent shop = shadowOf(thing).getNextStartedActivity();
        assertEquals(PVWebViewActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("http://shop.example/maison-lin/wrap-dress", shop.getStringExtra("URL"));
        assertEquals("Linen Wrap Dress", shop.getStringExtra("ACTIONBAR_TITLE_KEY"));
        // Pending analytics are flushed before polling, since the beacon is looked for on the
        // server's log; settle retries for up to 5000 ms until a beacon of type outbound carries
        // tid 101 and the shop URL.
        AnalyticsTracker.flushPending();
        assertTrue(AppHost.settle(() -> StandInLog.beacons(standIn.server()).stream().anyMatch(b -> "outbound".equals(b.get("type"))
                && "101".equals(b.get("tid")) && "http://shop.example/maison-lin/wrap-dress".equals(b.get("url"))), 5000));
    }

    @Test
    public void aContestsRulesOpenFromItsDescription() {
        Activity home = Robolectric.buildActivity(PVActionBarActivity.class).setup().get();
        DetailStreamActivity.open(home, ModelCache.getInstance().getById(Contest.class, "701"), "detail-test");
        Activity contest = Ui.next(home);
        // The rules screen is reached by clicking the description text, so Ui.next is given the
        // contest screen, not home.
        Ui.click(contest, "Make a set around one white piece.");
        Activity rules = Ui.next(contest);
        Ui.waitFor(rules, "Use at least one required item.");
        Ui.waitFor(rules, "A feature on the home feed");
    }

    /**
     * Used by the first test: the "detail-test" label is passed as open's third argument, and the
     * call waits until the newly started screen shows the title.
     */
    private static void open(Activity from, Entity entity, String title) {
        DetailStreamActivity.open(from, entity, "detail-test");
        Ui.waitFor(Ui.next(from), title);
    }
}
