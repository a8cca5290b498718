/*
 * Drives the app's stream screens under Robolectric, each test starting from the place a user
 * would start it: a routed set search link, the activity feed, the profile's groups item or a
 * group's card. Each test checks the title, the rows that must appear and the rows that must not.
 * Tests run as the account the rule is built with. The grouped-likes and own-groups tests log out
 * and in again to act as other accounts. Network replies arrive asynchronously, so each check that
 * depends on one waits in AppHost.settle and asserts its boolean result.
 */
package com.norlarix.app.feeds;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.baseUI.activity.DetailStreamActivity;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVEntityGridActivity;
import com.norlarix.app.baseUI.activity.PVEntityVerticalStreamActivity;
import com.norlarix.app.baseUI.activity.PVGroupContestVerticalStreamActivity;
import com.norlarix.app.baseUI.activity.PVSetDetailStreamActivity;
import com.norlarix.app.group.PVDiscoverGroupSreamActivity;
import com.norlarix.app.profile.PVActivityActivity;
import com.norlarix.app.profile.PVUserProfileActivity;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.model.Group;
import com.norlarix.model.ModelCache;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.profile.Ui;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.json.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Vertical streams as the feed, profile and group screens start them (a set search link,
 * discovering groups, a user's groups, a group's contests), an empty stream's own message, and the
 * grid the activity feed opens for grouped likes.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamsTest {
    /**
     * Built with a user name and password, so each test begins logged in as that account.
     */
    @Rule
    public final StandIn standIn = new StandIn("ava", "ava-pass");

    /** The home screen as UrlRouter starts it for a "set.search" link. */
    private static PVEntityVerticalStreamActivity searchLink(String query) {
        // The query is nested in a Bundle passed under SHOW_SET_SEARCH_QUERY_PARAMS_ON_START,
        // together with the GA_TRACK_NAME extra, which is the shape a routed set.search link
        // carries.
        Bundle params = new Bundle();
        params.putString("query", query);
        Intent link = new Intent(RuntimeEnvironment.getApplication(), PVTopPicksActivity.class)
                .putExtra("GA_TRACK_NAME", "notification").putExtra("SHOW_SET_SEARCH_QUERY_PARAMS_ON_START", params);
        // setup() runs create, start and resume, so whatever the home activity launches on start
        // has already been requested when this returns.
        return Ui.next(Robolectric.buildActivity(PVTopPicksActivity.class, link).setup().get());
    }

    @Test
    public void setSearchLinkOpensAVerticalStreamOfTheSetsFound() {
        PVEntityVerticalStreamActivity stream = searchLink("linen");
        // Waiting for a matching set first proves the reply has arrived, so the absence check
        // below cannot pass just because nothing has loaded yet.
        Ui.waitFor(stream, "Summer Linen");
        // The title is the sets_query string formatted with the query. A non-matching set must be
        // missing from the whole window, showing that the stream lists search results rather than
        // the general feed.
        assertEquals(stream.getString(R.string.sets_query, "linen"), stream.getSupportActionBar().getTitle());
        assertFalse(AppHost.texts(stream.getWindow().getDecorView()).contains("City Weekend"));
    }

    @Test
    public void emptyStreamShowsItsEmptyMessage() {
        // This query matches no set, so the stream must show its no_sets text instead of rows.
        PVEntityVerticalStreamActivity stream = searchLink("velvet");
        Ui.waitFor(stream, stream.getString(R.string.no_sets));
    }

    @Test
    public void likesGroupedInTheActivityFeedOpenAGridOfTheSets() {
        // Ben liked Summer Linen before (seed data) and now likes a second set of Ava's.
        AtomicReference<String> published = new AtomicReference<>();
        // Publishes a second set as the current account. Its id is taken from result.id in the
        // reply, so the other account can like exactly this set.
        JsonObjectRequest.post("set.publish", new JsonObject().putString("title", "Linen Evening"),
                response -> published.set(response.getJsonObject("result").getString("id")), error -> { });
        // The like request below is built from the id, so it must not be sent before the publish
        // reply arrives.
        assertTrue(AppHost.settle(() -> published.get() != null, 10000));
        // The like has to come from another account to land in the owner's activity feed, where it
        // is grouped with the earlier like into one row.
        AccountSession.logout();
        AppHost.logIn("ben", "ben-pass");
        AtomicBoolean liked = new AtomicBoolean();
        JsonObjectRequest.send("favorite.add_set", new JsonObject().putString("id", published.get()),
                response -> liked.set(true), error -> { });
        assertTrue(AppHost.settle(liked::get, 10000));
        // Back to the owner, whose activity feed is the screen under test.
        AccountSession.logout();
        AppHost.logIn("ava", "ava-pass");

        PVActivityActivity activity = Ui.section(R.id.navigation_item_activity);
        View row = Ui.waitFor(activity, "ben liked 2 sets");
        // The view holding the text may sit deep inside the row. Climbing parents up to the
        // RecyclerView's direct child gives the row itself, which is the view that takes the
        // click.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        PVEntityGridActivity grid = Ui.next(activity);
        assertEquals("Ben Liked", grid.getSupportActionBar().getTitle());
        RecyclerView cells = (RecyclerView) grid.findViewById(R.id.recycler_view);
        // One cell per liked set. The check below relies on the second cell, index 1, being the
        // set published in this test.
        assertTrue(AppHost.settle(() -> cells.getChildCount() == 2, 10000));
        cells.getChildAt(1).performClick();
        // The detail activity is never built. The intent is only inspected, and its
        // DETAIL_ENTITY_KEY is resolved through ModelCache to the set's label.
        Intent detail = shadowOf(grid).getNextStartedActivity();
        assertEquals(PVSetDetailStreamActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Linen Evening",
                ModelCache.getInstance().getByKey(detail.getStringExtra("DETAIL_ENTITY_KEY")).getLabel());
    }

    @Test
    public void discoverGroupsListsTheGroupsToJoin() {
        // PVDiscoverGroupSreamActivity.start needs an activity to start from, so a plain home
        // screen is set up first.
        PVTopPicksActivity home = Robolectric.buildActivity(PVTopPicksActivity.class).setup().get();
        PVDiscoverGroupSreamActivity.start(home);
        PVDiscoverGroupSreamActivity groups = Ui.next(home);
        Ui.waitFor(groups, "Small Spaces");
        assertEquals(home.getString(R.string.discover_groups), groups.getSupportActionBar().getTitle());
        // This group is one the account already belongs to (the own-groups test finds it there),
        // so discovery must leave it out.
        assertFalse(AppHost.texts(groups.getWindow().getDecorView()).contains("Linen Lovers"));
    }

    @Test
    public void ownGroupsOpenFromTheProfileAndNoGroupsOffersToDiscoverThem() {
        PVUserProfileActivity profile = Ui.ownProfile();
        profile.findViewById(R.id.nav_item_groups).performClick();
        PVUserGroupsVerticalStreamActivity groups = Ui.next(profile);
        Ui.waitFor(groups, "Linen Lovers");
        assertFalse(AppHost.texts(groups.getWindow().getDecorView()).contains("Small Spaces"));

        // Second part: an account with no groups, whose groups screen shows the
        // profile_groups_upsell view instead of rows.
        AccountSession.logout();
        AppHost.logIn("cleo", "cleo-pass");
        profile = Ui.ownProfile();
        profile.findViewById(R.id.nav_item_groups).performClick();
        PVUserGroupsVerticalStreamActivity none = Ui.next(profile);
        View upsell = none.findViewById(R.id.profile_groups_upsell);
        // The upsell can only become visible after the empty reply arrives, so its visibility is
        // polled rather than checked once.
        assertTrue(AppHost.settle(() -> upsell.getVisibility() == View.VISIBLE, 10000));
        upsell.performClick();
        // Tapping the upsell leads to a list of groups to join, which includes the group the first
        // account belongs to.
        Ui.waitFor(Ui.next(none), "Linen Lovers");
    }

    @Test
    public void aGroupsContestsOpenFromItsCard() {
        PVTopPicksActivity home = Robolectric.buildActivity(PVTopPicksActivity.class).setup().get();
        // The group is looked up in ModelCache by id, so it must already be cached before the
        // call.
        DetailStreamActivity.open(home, ModelCache.getInstance().getById(Group.class, "601"), "streams-test");
        PVActionBarActivity group = Ui.next(home);
        Ui.waitFor(group, "1 open contest");
        // The contest count on the group's card is the tap target that opens the contest stream.
        group.findViewById(R.id.group_contest_number).performClick();
        PVGroupContestVerticalStreamActivity contests = Ui.next(group);
        Ui.waitFor(contests, "Summer Whites");
        // The group_contests text must appear in the stream, and a contest of another group must
        // not.
        Ui.waitFor(contests, group.getString(R.string.group_contests));
        assertFalse(AppHost.texts(contests.getWindow().getDecorView()).contains("Cosy Corners"));
    }
}
