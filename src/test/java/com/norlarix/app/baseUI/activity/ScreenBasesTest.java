/*
 * Runs real activities under Robolectric to check three rules of the shared screen bases. A
 * logged-out user who picks a login-only drawer item is sent to onboarding. Fragments added with a
 * pop listener are told, last in first out, as back presses remove them. Each static start method
 * of PVSubActionActivity leads to a screen showing the fragment its name says. Started intents are
 * read through the activity shadow, whose getNextStartedActivity takes the oldest unread intent,
 * so every start must be checked before the next one. A settle whose condition is always false can
 * only end by using up its time, so it serves as a fixed pause for queued work.
 */
package com.norlarix.app.baseUI.activity;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.fragment.CommentsFragment;
import com.norlarix.app.baseUI.fragment.ContactsFragment;
import com.norlarix.app.baseUI.fragment.PVUserFragment;
import com.norlarix.app.experiment.PVExperimentListActivity;
import com.norlarix.app.group.GroupMembersFragment;
import com.norlarix.app.onboarding.PVOnboardingActivity;
import com.norlarix.app.profile.AccountSettingsFragment;
import com.norlarix.app.profile.ConversationFragment;
import com.norlarix.app.profile.GroupAnnouncementsFragment;
import com.norlarix.app.profile.MessageRecipientsFragment;
import com.norlarix.app.profile.ProfileSettingFragment;
import com.norlarix.app.profile.ShareSettingsFragment;
import com.norlarix.app.search.SearchTabsFragment;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.app.top_picks.TopPicksFragment;
import com.norlarix.model.Entity;
import com.norlarix.model.Group;
import com.norlarix.model.GroupAnnouncement;
import com.norlarix.model.ModelCache;
import com.norlarix.model.SetModel;
import com.norlarix.model.User;
import com.norlarix.utils.json.JsonObject;
import com.norlarix.utils.sharing.PinterestBoardSettingsFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the screen bases hold: login-aware screens, the fragment back stack, the sub-action starts. */
@RunWith(RobolectricTestRunner.class)
public class ScreenBasesTest {
    /**
     * Built with no user, so the first test runs logged out and the others log in themselves
     * through AppHost.logIn.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void aLoggedOutUserIsSentToOnboarding() {
        // Set before the activity is built, so the home screen starts with the application already
        // marked visible.
        PVApplication.getInstance().setVisible(true);
        PVTopPicksActivity home = Robolectric.buildActivity(PVTopPicksActivity.class).setup().get();
        NavigationView drawer = (NavigationView) home.findViewById(R.id.navigation_view);

        // Fires the drawer item through its menu directly, so the drawer never has to be opened.
        // With nobody logged in, messages lead to onboarding instead of the messages screen.
        drawer.getMenu().performIdentifierAction(R.id.navigation_item_messages, 0);
        assertEquals(PVOnboardingActivity.class.getName(), nextScreen(home));
        // The experiments item opens its own list even when logged out, so the login check is made
        // per item and not for the whole drawer.
        drawer.getMenu().performIdentifierAction(R.id.navigation_item_experiments, 0);
        assertEquals(PVExperimentListActivity.class.getName(), nextScreen(home));

        // Home waits for a login on its sign-up form; backing out of the form gives up the login.
        home.onBackPressed();
        assertEquals(PVOnboardingActivity.class.getName(), nextScreen(home));
    }

    @Test
    public void theBackStackTellsEachFragmentsPopListenerWhenItLeaves() {
        AppHost.logIn("ava", "ava-pass");
        PVTopPicksActivity home = Robolectric.buildActivity(PVTopPicksActivity.class).setup().get();
        List<String> popped = new ArrayList<>();
        // Plain fragments are enough, because only their identity is checked, with assertSame.
        Fragment first = new Fragment(), second = new Fragment();
        home.addFragmentWithListener(first, "first", () -> popped.add("first"));
        home.addFragmentWithListener(second, "second", () -> popped.add("second"));
        // Gives the fragment transactions time to commit before the current fragment is read.
        AppHost.settle(() -> false, 100);
        assertSame(second, home.getCurrentFragment());

        home.onBackPressed();
        AppHost.settle(() -> false, 100);
        // The list keeps call order, so a single "second" proves that only the top fragment's
        // listener ran on this pop.
        assertEquals(List.of("second"), popped);
        assertSame(first, home.getCurrentFragment());
        home.onBackPressed();
        AppHost.settle(() -> false, 100);
        assertEquals(List.of("second", "first"), popped);
        // Once both added fragments are gone, the home screen's own TopPicksFragment is current
        // again, so they were stacked on top of it.
        assertTrue(home.getCurrentFragment() instanceof TopPicksFragment);
        home.onBackPressed();
        // With nothing left to pop, the third back press finishes the activity.
        assertTrue(home.isFinishing());
    }

    @Test
    public void eachSubActionStartOpensTheFragmentItsNameSays() {
        AppHost.logIn("ava", "ava-pass");
        PVActionBarActivity from = Robolectric.buildActivity(PVTopPicksActivity.class).setup().get();
        User ben = (User) model("user", "2");
        SetModel set = (SetModel) model("set", "201");
        Group group = (Group) model("group", "601");
        // Built by hand rather than through model(), because the announcement needs a nested group
        // object and model() sends only object_class and id.
        GroupAnnouncement announcement = (GroupAnnouncement) ModelCache.getInstance().getModel(new JsonObject()
                .putString("object_class", "group-announcement").putString("id", "801")
                .put("group", new JsonObject().putString("object_class", "group").putString("id", "601")));

        // Each start is followed at once by assertOpens, which takes that start's intent. Pairs of
        // starts with the same expected fragment check two routes to one screen.
        PVSubActionActivity.startUserProfile(from, ben, "test");
        assertOpens(from, PVUserFragment.class);
        PVSubActionActivity.startForUser(from, ben, "test");
        assertOpens(from, PVUserFragment.class);
        PVSubActionActivity.startContacts(from, ben.getFollowersStream(), "Followers", "None", "test");
        assertOpens(from, ContactsFragment.class);
        PVSubActionActivity.startUserList(from, ben.getFollowersStream(), "Followers", "None", "test");
        assertOpens(from, ContactsFragment.class);
        PVSubActionActivity.startMessages(from, ben, true);
        assertOpens(from, ConversationFragment.class);
        PVSubActionActivity.startMessageThread(from, ben, false, "Hello", null);
        assertOpens(from, ConversationFragment.class);
        PVSubActionActivity.startMessageDialog(from, "Look", "Share", null, false);
        assertOpens(from, MessageRecipientsFragment.class);
        PVSubActionActivity.startGroupAnnouncements(from, group);
        assertOpens(from, GroupAnnouncementsFragment.class);
        PVSubActionActivity.startGroupAnnouncementsFromGroup(from, announcement, "test", true);
        assertOpens(from, GroupAnnouncementsFragment.class);
        PVSubActionActivity.startGroupMembers(from, group, "test");
        assertOpens(from, GroupMembersFragment.class);
        PVSubActionActivity.startSearch(from);
        assertOpens(from, SearchTabsFragment.class);
        PVSubActionActivity.startWithTab(from, 4);
        assertOpens(from, SearchTabsFragment.class);
        PVSubActionActivity.startAccountSettings(from);
        assertOpens(from, AccountSettingsFragment.class);
        PVSubActionActivity.startSharingServices(from);
        assertOpens(from, ShareSettingsFragment.class);
        PVSubActionActivity.startProfileSettings(from);
        assertOpens(from, ProfileSettingFragment.class);
        PVSubActionActivity.startComments(from, set, "test", true);
        assertOpens(from, CommentsFragment.class);
        PVSubActionActivity.startPinterestBoard(from, set, false);
        assertOpens(from, PinterestBoardSettingsFragment.class);
    }

    /**
     * Sends ModelCache a JSON object holding only object_class and id. Callers cast the result, so
     * a class string that does not match the cast throws ClassCastException.
     */
    private static Entity model(String objectClass, String id) {
        return ModelCache.getInstance().getModel(new JsonObject().putString("object_class", objectClass).putString("id", id));
    }

    /** Starts the sub-action screen the last start asked for and checks the fragment it shows. */
    private static void assertOpens(PVActionBarActivity from, Class<? extends Fragment> fragment) {
        // Takes the oldest intent not yet read. Robolectric returns null here if the preceding
        // start launched nothing.
        Intent next = shadowOf(from).getNextStartedActivity();
        PVSubActionActivity screen = Robolectric.buildActivity(PVSubActionActivity.class, next).setup().get();
        // Lets the fragment transaction made during setup commit before the current fragment is
        // read.
        AppHost.settle(() -> false, 200);
        // Compares exact classes, so a subclass of the expected fragment would fail.
        assertEquals(fragment, screen.getCurrentFragment().getClass());
    }

    private static String nextScreen(PVActionBarActivity from) {
        // Takes the oldest unread started intent and returns the class name of its target screen.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }
}
