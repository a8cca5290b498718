/*
 * Checks that like and follow buttons change what the screen shows at once and what the server
 * lists afterwards. Counts and icons are asserted straight after each click, while server lists
 * are polled through AppHost.settle until the request has been answered. fans and followers read
 * those lists through Cards.listed, and icon tells filled from empty by the drawable resource the
 * button image was made from. The logged-out test reaches a set card through a search link, so it
 * never logs in.
 */
package com.norlarix.app.feeds;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.auth.AuthActionBarFragment;
import com.norlarix.app.baseUI.activity.DetailStreamActivity;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVEntityVerticalStreamActivity;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.baseUI.widgets.PVImageTextButton;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.model.Collection2;
import com.norlarix.model.Entity;
import com.norlarix.model.ModelCache;
import com.norlarix.model.Thing;
import com.norlarix.profile.Ui;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import org.junit.Rule;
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
 * Liking and unliking a set from its card and following and unfollowing its creator change
 * the counts and states on screen and on the server, as liking a thing or a collection on its own
 * detail card does; a logged-out user is asked to log in first.
 */
@RunWith(RobolectricTestRunner.class)
public class LikeFollowTest {
    /**
     * Built with no user, so every test but the last logs in itself.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    private static int icon(PVImageTextButton button) {
        // Robolectric's drawable shadow gives back the resource id the drawable was created from,
        // which can be compared with R.drawable ids.
        return shadowOf(button.getButtonImage().getDrawable()).getCreatedFromResId();
    }

    /** Who likes City Weekend, on the server. */
    private static List<String> fans() {
        // Set 203 is City Weekend.
        return Cards.labels(Cards.listed("set.fans", new JsonObject().putString("id", "203")));
    }

    /** Who follows Cleo, on the server. */
    private static List<String> followers() {
        // User 3 is the creator of City Weekend.
        return Cards.labels(Cards.listed("browse.followers", new JsonObject().putString("uid", "3")));
    }

    @Test
    public void likeAndUnlikeASetChangeItsCountAndState() {
        AppHost.logIn("ava", "ava-pass");
        PVImageTextButton like = (PVImageTextButton) Cards.card(Cards.home(), "City Weekend").findViewById(R.id.like_btn);
        // City Weekend starts with no likes.
        assertEquals("0", like.getText().toString());

        like.performClick();
        // The count and icon change on click, before the server answers.
        assertEquals("1", like.getText().toString());
        assertEquals(R.drawable.ic_like_filled_red_48px, icon(like));
        // Polled until the server lists exactly the logged-in user.
        assertTrue(AppHost.settle(() -> fans().equals(List.of("ava")), 10000));

        like.performClick();
        assertEquals("0", like.getText().toString());
        assertEquals(R.drawable.ic_like_empty_black_48px, icon(like));
        assertTrue(AppHost.settle(() -> fans().isEmpty(), 10000));
    }

    /** The like button of the card that shows the text, once the detail screen of the entity shows it. */
    private static PVImageTextButton likeOn(Entity entity, String shown) {
        // A fresh home screen for each call, so each call takes its own started intent.
        PVTopPicksActivity home = Cards.home();
        DetailStreamActivity.open(home, entity, "like-test");
        PVActionBarActivity detail = Ui.next(home);
        // Waiting for the shown text ensures the card has loaded before its like button is
        // searched for upward from that text.
        return (PVImageTextButton) Cards.buttonOf(Ui.waitFor(detail, shown), R.id.like_btn);
    }

    @Test
    public void likeAndUnlikeAThingAndACollectionOnTheirOwnCards() {
        AppHost.logIn("ava", "ava-pass"); // who likes the Paper Pendant Lamp and the Wishlist already
        JsonObject likedThings = new JsonObject().putString("id", "1")
                .putJson("filters", new JsonObject().putJson("like", new JsonArray(new Object[] {"thing"})));
        PVImageTextButton thing = likeOn(ModelCache.getInstance().getById(Thing.class, "102"), "$145.00");
        assertEquals("0", thing.getText().toString());
        thing.performClick();
        assertEquals("1", thing.getText().toString());
        assertTrue(AppHost.settle(() -> Cards.labels(Cards.listed("1.0/user/%s/stream", likedThings))
                .equals(List.of("Silk Slip Dress", "Paper Pendant Lamp")), 10000));
        thing.performClick();
        assertEquals("0", thing.getText().toString());
        assertTrue(AppHost.settle(() -> Cards.labels(Cards.listed("1.0/user/%s/stream", likedThings))
                .equals(List.of("Paper Pendant Lamp")), 10000));

        JsonObject wishlist = new JsonObject().putString("id", "301");
        PVImageTextButton collection = likeOn(ModelCache.getInstance().getById(Collection2.class, "301"),
                "Things I want this summer.");
        // The collection is already liked, so its count starts at 1.
        assertEquals("1", collection.getText().toString());
        collection.performClick();
        assertEquals("0", collection.getText().toString());
        // Unliking switches back to the empty icon.
        assertEquals(R.drawable.ic_like_empty_black_48px, icon(collection));
        assertTrue(AppHost.settle(() -> Cards.listed("collection.fans", wishlist).isEmpty(), 10000));
        collection.performClick();
        assertEquals("1", collection.getText().toString());
        assertTrue(AppHost.settle(() -> Cards.labels(Cards.listed("collection.fans", wishlist)).equals(List.of("ava")), 10000));
    }

    @Test
    public void followAndUnfollowTheCreatorChangeTheFollowerCount() {
        AppHost.logIn("ava", "ava-pass");
        PVTopPicksActivity home = Cards.home();
        // Clicking the card's title opens the creator's profile screen.
        Cards.card(home, "City Weekend").findViewById(R.id.title_view_id).performClick();
        PVSubActionActivity cleo = Ui.next(home);
        Ui.waitFor(cleo, "Cleo Marsh");
        View follow = cleo.findViewById(R.id.user_follow_btn), followers = cleo.findViewById(R.id.stats_user_followers);
        assertEquals(List.of("Follow"), AppHost.texts(follow));
        // The label follows the count, "0" with "Followers" and "1" with "Follower", and is polled
        // because the profile may still be loading.
        assertTrue(AppHost.settle(() -> AppHost.texts(followers).equals(List.of("0", "Followers")), 10000));

        follow.performClick();
        // The button text changes only once the follow is answered, so it is waited for.
        assertTrue(AppHost.settle(() -> AppHost.texts(follow).equals(List.of("Following")), 10000));
        // The follower count has changed by the time the button does.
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
        // The link carries a search query bundle under SHOW_SET_SEARCH_QUERY_PARAMS_ON_START. The
        // home screen then starts the vertical stream screen for it, which Ui.next takes.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), PVTopPicksActivity.class)
                .putExtra("SHOW_SET_SEARCH_QUERY_PARAMS_ON_START", query);
        PVEntityVerticalStreamActivity stream = Ui.next(Robolectric.buildActivity(PVTopPicksActivity.class, link)
                .setup().get());
        PVImageTextButton like = (PVImageTextButton) Cards.buttonOf(Ui.waitFor(stream, "City Weekend"), R.id.like_btn);

        like.performClick();
        AppHost.settle(() -> false, 300);
        // The login fragment takes over the content frame instead of the like going through.
        assertTrue(stream.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AuthActionBarFragment);
        // The count stays at 0.
        assertEquals("0", like.getText().toString());
        // The server lists no fans either.
        assertTrue(fans().isEmpty());
    }
}
