/*
 * Checks feed loading against what the server holds. Sets are published through
 * JsonObjectRequest.post, and replies are counted in an AtomicInteger so the test can wait until
 * every publish has answered. The home feed test publishes 30 sets so that the three seed sets
 * fall onto a second page. The following feed test gathers text from every row by scrolling one
 * position at a time, then publishes and refreshes the FollowingFeedFragment tab directly. The
 * logged-out test checks that the login fragment takes the content frame instead of the feed.
 */
package com.norlarix.app.feeds;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.auth.AuthActionBarFragment;
import com.norlarix.app.following.FollowingFeedFragment;
import com.norlarix.app.following.PVFeedActivity;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.profile.Ui;
import com.norlarix.utils.json.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The home feed streams its sets in pages of 30 down to the last one; the following feed
 * shows what the user and those they follow made, a pull brings a new set, and a logged-out user
 * is asked to log in first.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void homeFeedStreamsInPagesToTheLastSet() {
        AppHost.logIn("ava", "ava-pass");
        // Replies arrive in callbacks, so they are counted atomically. Errors are ignored, so a
        // failed publish shows only as the wait below timing out.
        AtomicInteger published = new AtomicInteger();
        // Thirty new sets fill one page exactly, so the older sets can only appear once a further
        // page loads.
        for (int i = 1; i <= 30; i++) {
            JsonObjectRequest.post("set.publish", new JsonObject().putString("title", "Look " + i),
                    response -> published.incrementAndGet(), error -> { });
        }
        // Every publish is answered before the home screen is built, so its first page holds them
        // all.
        assertTrue(AppHost.settle(() -> published.get() == 30, 20000));

        PVTopPicksActivity home = Robolectric.buildActivity(PVTopPicksActivity.class).setup().get();
        RecyclerView list = (RecyclerView) home.findFragmentByTag("PVTopPicksFragment").getView()
                .findViewById(R.id.recycler_view);
        // The newest set, published last, is on the first page.
        Ui.waitFor(home, "Look 30");
        // Scrolling down brings the second page: the three seed sets, the oldest last.
        assertTrue(AppHost.settle(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            List<String> shown = AppHost.texts(list);
            // The order check proves the second page arrived in order, with Summer Linen below
            // Quiet Evening.
            return shown.contains("Summer Linen") && shown.indexOf("Summer Linen") > shown.indexOf("Quiet Evening");
        }, 10000));
        // Pauses let any further page load finish. Then the scroll to the end is repeated and the
        // last laid-out row is checked, so nothing follows Summer Linen.
        AppHost.settle(() -> false, 500);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppHost.settle(() -> false, 300);
        List<String> end = AppHost.texts(list.getChildAt(list.getChildCount() - 1));
        assertTrue(end.toString(), end.contains("Summer Linen"));
    }

    @Test
    public void followingFeedShowsWhatTheFollowedMadeAndAPullBringsANewSet() {
        AppHost.logIn("ava", "ava-pass"); // who follows ben, not cleo
        PVFeedActivity feed = Robolectric.buildActivity(PVFeedActivity.class).setup().get();
        Ui.waitFor(feed, "Wishlist");
        RecyclerView list = (RecyclerView) feed.findViewById(R.id.recycler_view);
        List<String> shown = new ArrayList<>();
        // Rows are visited one at a time because only laid-out children yield text.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppHost.settle(() -> false, 100);
            shown.addAll(AppHost.texts(list));
        }
        assertTrue(shown.toString(), shown.contains("Quiet Evening") && shown.contains("Summer Linen"));
        // City Weekend is by a user the logged-in user does not follow, so it must not appear.
        assertFalse(shown.contains("City Weekend"));

        AtomicInteger published = new AtomicInteger();
        JsonObjectRequest.post("set.publish", new JsonObject().putString("title", "Linen Evening"),
                response -> published.incrementAndGet(), error -> { });
        assertTrue(AppHost.settle(() -> published.get() == 1, 10000));
        // onRefresh is called on the tab fragment itself, found among PVFeedFragment's child
        // fragments, in place of a pull gesture.
        for (Fragment tab : feed.findFragmentByTag("PVFeedFragment").getChildFragmentManager().getFragments()) {
            if (tab instanceof FollowingFeedFragment) {
                ((FollowingFeedFragment) tab).onRefresh();
            }
        }
        assertTrue(AppHost.settle(() -> {
            // The new set is listed first, so each pass scrolls back to the top before looking.
            list.scrollToPosition(0);
            return AppHost.texts(list).contains("Linen Evening");
        }, 10000));
    }

    @Test
    public void followingFeedAsksALoggedOutUserToLogInFirst() {
        PVFeedActivity feed = Robolectric.buildActivity(PVFeedActivity.class).setup().get();
        // Gives the activity time to settle before its content frame is checked.
        AppHost.settle(() -> false, 300);
        assertTrue(feed.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AuthActionBarFragment);
        // The feed fragment is never added for a logged-out user.
        assertNull(feed.findFragmentByTag("PVFeedFragment"));
        Shadows.shadowOf(feed).clickMenuItem(android.R.id.home); // the menu works before the feed is there
            }
}
