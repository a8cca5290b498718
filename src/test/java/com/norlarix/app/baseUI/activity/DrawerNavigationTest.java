/*
 * Logs in, builds home, and taps each drawer item in turn. For each tap it checks that the started
 * intent names the expected screen, and that the screen builds, stays open and starts nothing
 * further. Each select reads only the intent its own tap started, since getNextStartedActivity
 * removes it.
 */
package com.norlarix.app.baseUI.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.PVApplication;
import com.norlarix.app.create.PVInspirationCreateActivity;
import com.norlarix.app.experiment.PVExperimentListActivity;
import com.norlarix.app.following.PVFeedActivity;
import com.norlarix.app.profile.PVActivityActivity;
import com.norlarix.app.profile.PVMessageActivity;
import com.norlarix.app.profile.PVUserProfileActivity;
import com.norlarix.app.shop.PVShopActivity;
import com.norlarix.app.top_picks.PVTopPicksActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Drawer navigation: each section's item opens that section's screen. */
@RunWith(RobolectricTestRunner.class)
public class DrawerNavigationTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void eachSectionOpensItsScreen() throws Exception {
        AppHost.logIn("ava", "ava-pass");
        // Marks the application visible before any screen is built.
        PVApplication.getInstance().setVisible(true);
        BaseDrawerActivity home = Robolectric.buildActivity(PVTopPicksActivity.class).setup().get();
        BaseDrawerActivity feed = (BaseDrawerActivity) select(home, R.id.navigation_item_feed, PVFeedActivity.class);
        select(home, R.id.navigation_item_create, PVInspirationCreateActivity.class);
        select(home, R.id.navigation_item_shop, PVShopActivity.class);
        select(home, R.id.navigation_item_activity, PVActivityActivity.class);
        select(home, R.id.navigation_item_messages, PVMessageActivity.class);
        select(home, R.id.navigation_item_experiments, PVExperimentListActivity.class);
        // Top picks is tapped from the feed screen opened above, because home is itself a
        // PVTopPicksActivity.
        select(feed, R.id.navigation_item_toppicks, PVTopPicksActivity.class);
        // Item 0 selects the header tap instead of a menu item.
        select(home, 0, PVUserProfileActivity.class);
    }

    /** Taps the drawer item (0: the drawer's profile header) and starts the screen it asks for. */
    private static Activity select(BaseDrawerActivity from, int item, Class<? extends Activity> screen) {
        NavigationView drawer = (NavigationView) from.findViewById(R.id.navigation_view);
        if (item != 0) {
            // performIdentifierAction runs the menu item's action as a tap would, without the
            // drawer being opened.
            drawer.getMenu().performIdentifierAction(item, 0);
        } else {
            drawer.getHeaderView(0).performClick();
        }
        Intent next = shadowOf(from).getNextStartedActivity();
        // Compared by class name, the form that the intent's component holds.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(screen, next).setup().get();
        // 200 ms of main-looper time lets the new screen load, and lets it start any further
        // activity before the checks below look for one.
        AppHost.settle(() -> false, 200);
        assertFalse(opened.isFinishing());
        assertNull(shadowOf(opened).getNextStartedActivity());
        return opened;
    }
}
