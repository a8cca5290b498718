/*
 * Checks that a group announcement in the activity feed, when its text is clicked, opens that
 * group's announcements screen, which must show both its heading and the post.
 */
package com.norlarix.profile;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.profile.PVActivityActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The activity feed (the ACTIVITY section: ActivityFeedFragment) and a group's announcements (GroupAnnouncementsFragment). */
@RunWith(RobolectricTestRunner.class)
public class ActivityFeedTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void aGroupAnnouncementInTheFeedOpensTheGroupsAnnouncements() {
        // The rule starts with no session, so the test logs in as the account whose feed is
        // expected to carry the group announcement.
        AppHost.logIn("ben", "ben-pass");
        PVActivityActivity feed = Ui.section(R.id.navigation_item_activity);
        Ui.clickPart(feed, "Post your linen sets here and enter Summer Whites!");
        PVSubActionActivity announcements = Ui.next(feed);
        Ui.waitFor(announcements, "Announcements in Linen Lovers");
        Ui.waitFor(announcements, "Post your linen sets here and enter Summer Whites!");
    }
}
