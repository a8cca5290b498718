package com.norlarix.profile;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.profile.PVActivityActivity;
import com.norlarix.stubserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: the activity feed (the ACTIVITY section: ActivityFeedFragment) and a group's announcements (GroupAnnouncementsFragment). */
@RunWith(RobolectricTestRunner.class)
public class ActivityFeedTest {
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
    public void aGroupAnnouncementInTheFeedOpensTheGroupsAnnouncements() {
        AppHost.logIn("ben", "ben-pass");
        PVActivityActivity feed = Ui.section(R.id.navigation_item_activity);
        Ui.clickPart(feed, "Post your linen sets here and enter Summer Whites!");
        PVSubActionActivity announcements = Ui.next(feed);
        Ui.waitFor(announcements, "Announcements in Linen Lovers");
        Ui.waitFor(announcements, "Post your linen sets here and enter Summer Whites!");
    }
}
