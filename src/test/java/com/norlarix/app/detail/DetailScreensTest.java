package com.norlarix.app.detail;

import android.app.Activity;

import com.norlarix.AppHost;
import com.norlarix.app.baseUI.activity.DetailStreamActivity;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.model.Collection2;
import com.norlarix.model.Contest;
import com.norlarix.model.Entity;
import com.norlarix.model.Group;
import com.norlarix.model.ModelCache;
import com.norlarix.model.SetModel;
import com.norlarix.model.Thing;
import com.norlarix.profile.Ui;
import com.norlarix.stubserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 7, job 3: each detail screen, opened by id as links and cards open it, loads its entity from the server. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startStandIn();
        AppHost.logIn("ava", "ava-pass");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void setThingCollectionContestAndGroupDetailsShowWhatTheServerHas() {
        Activity home = Robolectric.buildActivity(PVActionBarActivity.class).setup().get();
        open(home, ModelCache.getInstance().getById(SetModel.class, "201"), "Summer Linen");
        open(home, ModelCache.getInstance().getById(Thing.class, "101"), "Linen Wrap Dress");
        open(home, ModelCache.getInstance().getById(Collection2.class, "301"), "Wishlist");
        open(home, ModelCache.getInstance().getById(Contest.class, "701"), "Summer Whites");
        open(home, ModelCache.getInstance().getById(Group.class, "601"), "Linen Lovers");
    }

    private static void open(Activity from, Entity entity, String title) {
        DetailStreamActivity.open(from, entity, "detail-test");
        Ui.waitFor(Ui.next(from), title);
    }
}
