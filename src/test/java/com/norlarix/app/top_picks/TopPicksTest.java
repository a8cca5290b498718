/*
 * Covers the home screen for a logged-in account: the top picks load, a set published through the
 * API shows first after a refresh along with the new-data toast, and tapping it opens the set's
 * detail screen. No swipe gesture is simulated. refreshListener reads the listener the fragment
 * registered and calls it directly.
 */
package com.norlarix.app.top_picks;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.baseUI.activity.PVSetDetailStreamActivity;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.utils.json.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home: a logged-in user sees the top picks the stand-in serves, refreshes them and opens one. */
@RunWith(RobolectricTestRunner.class)
public class TopPicksTest {
    /**
     * Built without credentials, so the test logs in on its own.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void loggedInUserSeesRefreshesAndOpensTheSets() throws Exception {
        // Logging in before buildActivity matters: an activity set up with no user shows the auth
        // form instead of PVTopPicksFragment.
        AppHost.logIn("ava", "ava-pass");
        PVTopPicksActivity home = Robolectric.buildActivity(PVTopPicksActivity.class).setup().get();
        View page = home.findFragmentByTag("PVTopPicksFragment").getView();
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler_view);
        assertTrue(AppHost.settle(() -> AppHost.texts(list).contains("City Weekend"), 10000));

        // A set published meanwhile comes in on top when the user pulls to refresh.
        AtomicBoolean published = new AtomicBoolean();
        JsonObjectRequest.post("set.publish", new JsonObject().putString("title", "Autumn Layers"),
                response -> published.set(true), error -> { });
        assertTrue(AppHost.settle(published::get, 10000));
        // Calls the listener just as a pull would. The new set must then be the first child, and
        // the latest toast must be the new-data text.
        refreshListener(page).onRefresh();
        assertTrue(AppHost.settle(() -> AppHost.texts(list.getChildAt(0)).contains("Autumn Layers"), 10000));
        assertEquals(home.getString(R.string.refresh_stream_yes_new_data), ShadowToast.getTextOfLatestToast());

        list.getChildAt(0).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(PVSetDetailStreamActivity.class.getName(), next.getComponent().getClassName());
        // The detail activity is built from the captured intent, so its content can be checked
        // against the tapped set.
        Activity detail = Robolectric.buildActivity(PVSetDetailStreamActivity.class, next).setup().get();
        assertTrue(AppHost.settle(() -> AppHost.texts(detail.getWindow().getDecorView()).contains("Autumn Layers"), 10000));
    }

    /** The listener the fragment set on its pull-to-refresh layout, as a pull would call it. */
    static SwipeRefreshLayout.OnRefreshListener refreshListener(View page) throws Exception {
        // mListener is a private field of SwipeRefreshLayout read by reflection. If the support
        // library names it differently, getDeclaredField throws NoSuchFieldException and the test
        // fails.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) listener.get(page.findViewById(R.id.ptr_layout));
    }
}
