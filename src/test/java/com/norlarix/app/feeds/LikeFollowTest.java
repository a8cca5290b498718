package com.norlarix.app.feeds;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.app.auth.AuthActionBarFragment;
import com.norlarix.app.baseUI.activity.PVEntityVerticalStreamActivity;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.baseUI.widgets.PVImageTextButton;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.profile.Ui;
import com.norlarix.stubserver.ApiServer;
import com.norlarix.utils.json.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5: liking and unliking a set from its card and following and unfollowing its creator change
 * the counts and states on screen and on the server; a logged-out user is asked to log in first.
 * (Things and collections are liked from the cards of streams that the hidden "" path key blocks.)
 */
@RunWith(RobolectricTestRunner.class)
public class LikeFollowTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startStandIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static int icon(PVImageTextButton button) {
        return shadowOf(button.getButtonImage().getDrawable()).getCreatedFromResId();
    }

    /** Who likes City Weekend, on the server. */
    private static List<String> fans() {
        return Cards.labels(Cards.listed("set.fans", new JsonObject().putString("id", "203")));
    }

    /** Who follows Cleo, on the server. */
    private static List<String> followers() {
        return Cards.labels(Cards.listed("browse.followers", new JsonObject().putString("uid", "3")));
    }

    @Test
    public void likeAndUnlikeASetChangeItsCountAndState() {
        AppHost.logIn("ava", "ava-pass");
        PVImageTextButton like = (PVImageTextButton) Cards.card(Cards.home(), "City Weekend").findViewById(R.id.like_btn);
        assertEquals("0", like.getText().toString());

        like.performClick();
        assertEquals("1", like.getText().toString());
        assertEquals(R.drawable.ic_like_filled_red_48px, icon(like));
        assertTrue(AppHost.settle(() -> fans().equals(List.of("ava")), 10000));

        like.performClick();
        assertEquals("0", like.getText().toString());
        assertEquals(R.drawable.ic_like_empty_black_48px, icon(like));
        assertTrue(AppHost.settle(() -> fans().isEmpty(), 10000));
    }

    @Test
    public void followAndUnfollowTheCreatorChangeTheFollowerCount() {
        AppHost.logIn("ava", "ava-pass");
        PVTopPicksActivity home = Cards.home();
        Cards.card(home, "City Weekend").findViewById(R.id.title_view_id).performClick();
        PVSubActionActivity cleo = Ui.next(home);
        Ui.waitFor(cleo, "Cleo Marsh");
        View follow = cleo.findViewById(R.id.user_follow_btn), followers = cleo.findViewById(R.id.stats_user_followers);
        assertEquals(List.of("Follow"), AppHost.texts(follow));
        assertTrue(AppHost.settle(() -> AppHost.texts(followers).equals(List.of("0", "Followers")), 10000));

        follow.performClick();
        assertTrue(AppHost.settle(() -> AppHost.texts(follow).equals(List.of("Following")), 10000));
        assertEquals(List.of("1", "Follower"), AppHost.texts(followers));
        assertTrue(AppHost.settle(() -> followers().equals(List.of("ava")), 10000));

        follow.performClick();
        assertTrue(AppHost.settle(() -> AppHost.texts(follow).equals(List.of("Follow")), 10000));
        assertEquals(List.of("0", "Followers"), AppHost.texts(followers));
        assertTrue(AppHost.settle(() -> followers().isEmpty(), 10000));
    }

    @Test
    public void aLoggedOutUserIsAskedToLogInBeforeLiking() {
        Bundle query = new Bundle();
        query.putString("query", "city");
        Intent link = new Intent(RuntimeEnvironment.getApplication(), PVTopPicksActivity.class)
                .putExtra("SHOW_SET_SEARCH_QUERY_PARAMS_ON_START", query);
        PVEntityVerticalStreamActivity stream = Ui.next(Robolectric.buildActivity(PVTopPicksActivity.class, link)
                .setup().get());
        View card = Ui.waitFor(stream, "City Weekend");
        while (card.findViewById(R.id.like_btn) == null) {
            card = (View) card.getParent();
        }
        PVImageTextButton like = (PVImageTextButton) card.findViewById(R.id.like_btn);

        like.performClick();
        AppHost.settle(() -> false, 300);
        assertTrue(stream.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AuthActionBarFragment);
        assertEquals("0", like.getText().toString());
        assertTrue(fans().isEmpty());
    }
}
