/*
 * Checks two collection flows against what the server lists afterwards. In the first, a collection
 * is made from a set through NewCollectionFragment and then found again through a collection
 * search. In the second, a thing is added to collection 301 from its detail card, a repeated add
 * is refused with an error snackbar, and the thing is deleted on the collection's own screen.
 * Screen steps are confirmed by waiting for the messages they show, and server state is read back
 * through EntityDataSource or Cards.listed rather than taken from the screen.
 */
package com.norlarix.app.collection;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.baseUI.activity.DetailStreamActivity;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.feeds.Cards;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.Collection2;
import com.norlarix.model.ModelCache;
import com.norlarix.model.Thing;
import com.norlarix.profile.Ui;
import com.norlarix.utils.json.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A new collection made from a set, as the collections bottom sheet's "new collection" row
 * shows NewCollectionFragment; a thing added to one of the user's collections from that sheet
 * (once: a second time is refused) and removed from it on the collection's own screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void aNewCollectionIsMadeHoldingTheSet() {
        AppHost.logIn("ava", "ava-pass");
        PVTopPicksActivity home = Robolectric.buildActivity(PVTopPicksActivity.class).setup().get();
        // The dialog is made for set 203, so the new collection is expected to hold exactly that
        // one item.
        NewCollectionFragment dialog = NewCollectionFragment.newInstance("set", "203");
        dialog.show(home.getSupportFragmentManager(), "new_collection");
        // The dialog's view exists only after the transaction started by show has run, so the test
        // waits for it before filling the fields.
        AppHost.settle(() -> dialog.getView() != null, 2000);
        ((EditText) dialog.getView().findViewById(R.id.collection_title)).setText("Weekend ideas");
        ((EditText) dialog.getView().findViewById(R.id.collection_description)).setText("For city trips.");
        dialog.getView().findViewById(R.id.publish).performClick();

        // Both the confirmation naming the title and its view action must appear.
        Ui.waitFor(home, home.getString(R.string.added_to, "Weekend ideas"));
        Ui.waitFor(home, home.getString(R.string.view));
        // Publishing dismisses the dialog: it is either being removed or already detached.
        assertTrue(dialog.isRemoving() || !dialog.isAdded());

        // A fresh search source, so the result comes from the server and not from anything the
        // screen holds.
        EntityDataSource<Collection2, DataSourceItem> found = new EntityDataSource<>("search.collections",
                new JsonObject().putString("query", "Weekend ideas"));
        // No listener is passed, so completion is found by polling getTotalCount.
        found.loadNextPage((PageListener<Collection2, DataSourceItem>) null);
        // Exactly one match shows that the publish made one collection, not two.
        assertTrue(AppHost.settle(() -> found.getTotalCount() == 1, 10000));
        assertEquals("Weekend ideas", found.get(0).getLabel());
        // One item: the set the dialog was opened for.
        assertEquals(1, found.get(0).getItemCount());
    }

    /** The things collection 301 holds now, as the collection detail lists them. */
    private static List<String> wishlist() {
        // The filter keeps the listing to things, so items of other object classes in the
        // collection stay out of the comparison.
        return Cards.labels(Cards.listed("1.0/collection/%s/items", new JsonObject().putString("id", "301")
                .putJson("filter", new JsonObject().putString("object_class", "thing"))));
    }

    @Test
    public void aThingIsAddedFromTheBottomSheetOnceAndRemovedInTheCollection() {
        AppHost.logIn("ben", "ben-pass");
        PVTopPicksActivity home = Robolectric.buildActivity(PVTopPicksActivity.class).setup().get();
        DetailStreamActivity.open(home, ModelCache.getInstance().getById(Thing.class, "102"), "collections-test");
        PVActionBarActivity detail = Ui.next(home);
        // Finds the card of thing 102 by its price text. The same add view is clicked again for
        // the refused add.
        View add = Cards.buttonOf(Ui.waitFor(detail, "$145.00"), R.id.add_to_collection_btn);
        add.performClick();
        // Picks the target collection by its name in the bottom sheet.
        Ui.click(detail, "Wishlist");
        Ui.waitFor(detail, detail.getString(R.string.added_to, "Wishlist"));
        // The new thing comes last, after the two the collection already held.
        assertEquals(List.of("Linen Wrap Dress", "Straw Tote", "Silk Slip Dress"), wishlist());

        add.performClick();
        Ui.click(detail, "Wishlist");
        Ui.waitFor(detail, detail.getString(R.string.thing_in_collection_error, "Wishlist"));
        // The refused add leaves the server's count at three.
        assertEquals(3, wishlist().size());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // that snackbar times out, so the next one shows at once

        DetailStreamActivity.open(home, ModelCache.getInstance().getById(Collection2.class, "301"), "collections-test");
        PVActionBarActivity collection = Ui.next(home);
        RecyclerView list = (RecyclerView) collection.findViewById(R.id.recycler_view);
        // Waits until the adapter holds more than four rows, so the last row exists before it is
        // scrolled to.
        AppHost.settle(() -> list.getAdapter().getItemCount() > 4, 10000);
        // Scrolls to the last row, where the thing added above is listed, so its row is laid out
        // and can be found.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Cards.buttonOf(Ui.waitFor(collection, "Silk Slip Dress"), R.id.delete_from_collection).performClick();
        Ui.waitFor(collection, collection.getString(R.string.Removed_from_collection, "Wishlist"));
        // Only the thing deleted here is gone; the other two keep their order.
        assertEquals(List.of("Linen Wrap Dress", "Straw Tote"), wishlist());
    }
}
