/*
 * One test logs in, opens the activity section, taps part of an announcement and checks the
 * group's announcements screen for its title and that same text. The other starts the
 * announcements screen for a group that has not loaded and tears it down while StandInLog holds
 * the server's answers, then waits for the group's load to finish.
 */
package com.norlarix.profile;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.profile.PVActivityActivity;
import com.norlarix.model.Group;
import com.norlarix.model.ModelCache;
import com.norlarix.stubserver.StandInLog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The activity feed (the ACTIVITY section: ActivityFeedFragment) and a group's announcements (GroupAnnouncementsFragment). */
@RunWith(RobolectricTestRunner.class)
public class ActivityFeedTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void aGroupAnnouncementInTheFeedOpensTheGroupsAnnouncements() {
        AppHost.logIn("ben", "ben-pass");
        PVActivityActivity feed = Ui.section(R.id.navigation_item_activity);
        Ui.clickPart(feed, "Post your linen sets here and enter Summer Whites!");
        PVSubActionActivity announcements = Ui.next(feed);
        Ui.waitFor(announcements, "Announcements in Linen Lovers");
        Ui.waitFor(announcements, "Post your linen sets here and enter Summer Whites!");
    }

    @Test
    public void announcementsLeftBeforeTheirGroupLoadsCloseQuietly() {
        PVActionBarActivity home = Robolectric.buildActivity(PVActionBarActivity.class).setup().get();
        Group group = ModelCache.getInstance().getById(Group.class, "601");
        PVSubActionActivity.startGroupAnnouncements(home, group);
        // setup, pause, stop and destroy all run inside holdingAnswers, so the server cannot
        // answer the group's load until the screen is gone; the test passes if that late answer
        // still loads the group.
        StandInLog.holdingAnswers(standIn.server(), () -> Robolectric.buildActivity(PVSubActionActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().pause().stop().destroy());
        // the group's answer reaches the closed screen
        assertTrue(AppHost.settle(group::isLoaded, 10000));
    }
}
