package com.norlarix.app.collection;

import android.widget.EditText;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.Collection2;
import com.norlarix.profile.Ui;
import com.norlarix.stubserver.ApiServer;
import com.norlarix.utils.json.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 6, the part that runs: a new collection made from a set, as the collections bottom sheet's
 * "new collection" row shows NewCollectionFragment. (The bottom sheet's list of the user's
 * collections, adding to one and removing from one use 1.0/user/%s/stream and 1.0/collection/%s/...,
 * blocked by the hidden "" path key.)
 */
@RunWith(RobolectricTestRunner.class)
public class NewCollectionTest {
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
    public void aNewCollectionIsMadeHoldingTheSet() {
        AppHost.logIn("ava", "ava-pass");
        PVTopPicksActivity home = Robolectric.buildActivity(PVTopPicksActivity.class).setup().get();
        NewCollectionFragment dialog = NewCollectionFragment.newInstance("set", "203");
        dialog.show(home.getSupportFragmentManager(), "new_collection");
        AppHost.settle(() -> dialog.getView() != null, 2000);
        ((EditText) dialog.getView().findViewById(R.id.collection_title)).setText("Weekend ideas");
        ((EditText) dialog.getView().findViewById(R.id.collection_description)).setText("For city trips.");
        dialog.getView().findViewById(R.id.publish).performClick();

        Ui.waitFor(home, home.getString(R.string.added_to, "Weekend ideas"));
        Ui.waitFor(home, home.getString(R.string.view));
        assertTrue(dialog.isRemoving() || !dialog.isAdded());

        EntityDataSource<Collection2, DataSourceItem> found = new EntityDataSource<>("search.collections",
                new JsonObject().putString("query", "Weekend ideas"));
        found.loadNextPage((PageListener<Collection2, DataSourceItem>) null);
        assertTrue(AppHost.settle(() -> found.getTotalCount() == 1, 10000));
        assertEquals("Weekend ideas", found.get(0).getLabel());
        assertEquals(1, found.get(0).getItemCount());
    }
}
