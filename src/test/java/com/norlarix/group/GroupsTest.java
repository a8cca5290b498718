/*
 * Tests group discovery with the StandIn rule signed in using the credentials it is given.
 * discover() opens the discover screen from home through PVDiscoverGroupSreamActivity.start and
 * returns the next activity. The tests click through by visible text with the Ui helpers.
 * reloaded() refreshes a group from the server to check the membership state the server recorded.
 */
package com.norlarix.group;


import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.group.PVDiscoverGroupSreamActivity;
import com.norlarix.app.group.PVGroupDetailStreamActivity;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.model.Entity;
import com.norlarix.model.Group;
import com.norlarix.model.ModelCache;
import com.norlarix.profile.Ui;
import com.norlarix.utils.json.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Discover groups (PVDiscoverGroupSreamActivity), join one, see its members (GroupMembersFragment). */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    @Rule
    public final StandIn standIn = new StandIn("cleo", "cleo-pass");

    /** The recommended groups, as the following feed's group hero opens them. */
    private static PVDiscoverGroupSreamActivity discover() {
        PVTopPicksActivity home = Robolectric.buildActivity(PVTopPicksActivity.class).setup().get();
        PVDiscoverGroupSreamActivity.start(home);
        return Ui.next(home);
    }

    /** The group as the server now has it for the signed-in user. */
    private static Group reloaded(String id) {
        // The ModelCache lookup by id and object_class gives the Group instance that populate then
        // refreshes from the server.
        Group group = (Group) ModelCache.getInstance().getModel(new JsonObject().put("id", id).put("object_class", "group"));
        boolean[] loaded = new boolean[1];
        group.populate((Entity e) -> loaded[0] = true);
        // The wait's result is not asserted. After a timeout the group is returned with whatever
        // state it already held.
        AppHost.settle(() -> loaded[0], 5000);
        return group;
    }

    @Test
    public void anOpenGroupIsJoinedAndOpensItsMembers() {
        PVDiscoverGroupSreamActivity groups = discover();
        Ui.waitFor(groups, "Linen Lovers");
        Ui.click(groups, "Join group");
        Ui.waitFor(groups, "Joined");
        // Joining an open group makes the membership "active" straight away.
        assertEquals("active", reloaded("601").getMembership());
        Ui.click(groups, "Linen Lovers");
        PVGroupDetailStreamActivity detail = Ui.next(groups);
        Ui.waitFor(detail, "Linen Lovers");
        // Tapping the member count opens the group's member list.
        detail.findViewById(R.id.group_member_number).performClick();
        PVSubActionActivity members = Ui.next(detail);
        Ui.waitFor(members, "Members of Linen Lovers");
        Ui.waitFor(members, "cleo"); // the new member, beside ava and ben
    }

    @Test
    public void aGroupThatNeedsApprovalTakesAnApplicationAndStaysPending() {
        PVDiscoverGroupSreamActivity groups = discover();
        Ui.waitFor(groups, "Small Spaces");
        Ui.click(groups, "Ask to join");
        Ui.waitFor(groups, "Request pending");
        Group group = reloaded("602");
        assertEquals("pending", group.getMembership());
        // A pending application does not add to the member count the server reports, which stays
        // at 1.
        assertEquals(1, group.getMemberCount());
    }
}
