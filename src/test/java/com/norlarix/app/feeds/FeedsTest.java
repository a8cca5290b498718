package com.norlarix.app.feeds;

import android.support.v7.widget.RecyclerView;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.app.auth.AuthActionBarFragment;
import com.norlarix.app.following.PVFeedActivity;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.stubserver.ApiServer;
import com.norlarix.utils.json.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 1: the home feed streams its sets in pages of 30 down to the last one; the following feed
 * asks a logged-out user to log in first. (The following feed's own stream, 1.0/user/%s/feed, is
 * blocked by the hidden "" path key.)
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startStandIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void homeFeedStreamsInPagesToTheLastSet() {
        AppHost.logIn("ava", "ava-pass");
        AtomicInteger published = new AtomicInteger();
        for (int i = 1; i <= 30; i++) {
            JsonObjectRequest.post("set.publish", new JsonObject().putString("title", "Look " + i),
                    response -> published.incrementAndGet(), error -> { });
        }
        assertTrue(AppHost.settle(() -> published.get() == 30, 20000));

        PVTopPicksActivity home = Robolectric.buildActivity(PVTopPicksActivity.class).setup().get();
        RecyclerView list = (RecyclerView) home.findFragmentByTag("PVTopPicksFragment").getView()
                .findViewById(R.id.recycler_view);
        assertTrue(AppHost.settle(() -> AppHost.texts(list).contains("Look 30"), 10000));
        // Scrolling down brings the second page: the three seed sets, the oldest last.
        assertTrue(AppHost.settle(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            List<String> shown = AppHost.texts(list);
            return shown.contains("Summer Linen") && shown.indexOf("Summer Linen") > shown.indexOf("Quiet Evening");
        }, 10000));
        AppHost.settle(() -> false, 500);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppHost.settle(() -> false, 300);
        List<String> end = AppHost.texts(list.getChildAt(list.getChildCount() - 1));
        assertTrue(end.toString(), end.contains("Summer Linen"));
    }

    @Test
    public void followingFeedAsksALoggedOutUserToLogInFirst() {
        PVFeedActivity feed = Robolectric.buildActivity(PVFeedActivity.class).setup().get();
        AppHost.settle(() -> false, 300);
        assertTrue(feed.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AuthActionBarFragment);
        assertNull(feed.findFragmentByTag("PVFeedFragment"));
            }
}
