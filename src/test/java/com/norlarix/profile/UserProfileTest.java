/*
 * Checks which parts of a profile screen appear for the signed-in user and for another user, and
 * that the followers and following lists open further profiles. Each test logs ava in, opens her
 * profile from the home drawer and moves on with Ui.next. Every step therefore relies on the
 * screen before it having just started exactly one activity.
 */
package com.norlarix.profile;

import android.view.View;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.baseUI.activity.PVEntityVerticalStreamActivity;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.profile.PVUserProfileActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** A user's profile, own (the PROFILE section) or another's, and its followers and following lists. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void ownProfileShowsHeaderCountsAndOpensTheUsersSets() {
        AppHost.logIn("ava", "ava-pass");
        PVUserProfileActivity profile = Ui.ownProfile();
        Ui.waitFor(profile, "Ava Lind");
        Ui.waitFor(profile, "Stylist");
        assertEquals(View.VISIBLE, profile.findViewById(R.id.settings_list_view).getVisibility());
        // The own profile opened from the drawer shows its settings rows and hides the action
        // buttons that another user's profile shows.
        assertEquals(View.GONE, profile.findViewById(R.id.profile_action_button_layout).getVisibility());
        profile.findViewById(R.id.nav_item_sets).performClick();
        PVEntityVerticalStreamActivity sets = Ui.next(profile);
        Ui.waitFor(sets, "Summer Linen");
    }

    @Test
    public void followersListOpensAnotherUsersProfileToFollowFrom() {
        AppHost.logIn("ava", "ava-pass");
        PVUserProfileActivity profile = Ui.ownProfile();
        // This is an exact match: only a view whose whole text is 2 passes, so another count, or a
        // label that merely contains the digit, does not.
        Ui.waitFor(profile, "2");
        profile.findViewById(R.id.stats_user_followers).performClick();
        PVSubActionActivity followers = Ui.next(profile);
        Ui.waitFor(followers, "ben");
        Ui.click(followers, "cleo");
        PVSubActionActivity cleo = Ui.next(followers);
        Ui.waitFor(cleo, "Cleo Marsh");
        assertEquals(View.GONE, cleo.findViewById(R.id.settings_list_view).getVisibility());
        Ui.click(cleo, "Follow");
        Ui.waitFor(cleo, "Following");
        // Pauses so the follow has settled before Cleo's followers list is loaded; the check for
        // ava below depends on it.
        AppHost.settle(() -> false, 500);
        cleo.findViewById(R.id.nav_item_followers).performClick();
        Ui.waitFor(Ui.next(cleo), "ava");
    }

    @Test
    public void onlyAnotherUsersProfileOffersFollowAndMessageAndOnlyTheOwnOneSettings() {
        AppHost.logIn("ava", "ava-pass");
        PVUserProfileActivity own = Ui.ownProfile();
        own.findViewById(R.id.nav_item_following).performClick();
        PVSubActionActivity following = Ui.next(own);
        Ui.click(following, "ben");
        PVSubActionActivity ben = Ui.next(following);
        Ui.waitFor(ben, "Ben Okafor");
        assertEquals(View.VISIBLE, ben.findViewById(R.id.profile_action_button_layout).getVisibility());
        assertEquals(View.GONE, ben.findViewById(R.id.settings_list_view).getVisibility());
        ben.findViewById(R.id.nav_item_followers).performClick();
        PVSubActionActivity bensFollowers = Ui.next(ben);
        Ui.click(bensFollowers, "ava");
        // An own profile reached from a list opens as a PVSubActionActivity. Unlike the one opened
        // from the drawer, it shows neither the action buttons nor the settings rows.
        PVSubActionActivity ownFromAList = Ui.next(bensFollowers);
        Ui.waitFor(ownFromAList, "Ava Lind");
        assertEquals(View.GONE, ownFromAList.findViewById(R.id.profile_action_button_layout).getVisibility());
        assertEquals(View.GONE, ownFromAList.findViewById(R.id.settings_list_view).getVisibility());
    }
}
