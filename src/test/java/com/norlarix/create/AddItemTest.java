/*
 * Drives the editor's search tab from a category's result grid to the product preview and onto the
 * canvas, checking each stage with AppHost.settle waits that give up after five seconds.
 */
package com.norlarix.create;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.create.PVCreateActivity;
import com.norlarix.app.create.additem.ItemPanelFragment;
import com.norlarix.app.create.canvas.ImageElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A product picked from a search grid goes through AddItemInterstitialFragment. */
@RunWith(RobolectricTestRunner.class)
public class AddItemTest {
    @Rule
    public final StandIn standIn = new StandIn("ava", "ava-pass");

    @Test
    public void categoryGridItemIsPreviewedThenAddedFromTheInterstitial() {
        PVCreateActivity editor = CreateHost.openBlankEditor();
        CreateHost.tapSearchRow(editor, "Dresses");
        // The results page is found by a tag equal to ItemPanelFragment.ResultsPage's class name,
        // so it exists only after tapSearchRow has opened the "Dresses" category.
        Fragment page = editor.getSupportFragmentManager().findFragmentByTag(ItemPanelFragment.ResultsPage.class.getName());
        RecyclerView results = (RecyclerView) page.getView().findViewById(R.id.recycler_view);
        // The settle result is asserted, so a slow or empty result list fails here rather than at
        // the click on an empty grid.
        assertTrue(AppHost.settle(() -> results.getChildCount() == 2, 5000));
        results.getChildAt(0).performClick(); // newest first: the silk dress, then the linen one

        // the interstitial previews the product; its Add button puts it on the canvas
        assertEquals("Silk Slip Dress", ((TextView) CreateHost.await(editor, R.id.entity_details_card_title)).getText().toString());
        editor.findViewById(R.id.item_add_button).performClick();
        // Adding is waited for, since the item reaches the canvas only after the Add click is
        // handled.
        assertTrue(AppHost.settle(() -> editor.getCanvasItems().size() == 1, 5000));
        assertEquals("102", ((ImageElement) editor.getCanvasItems().get(0)).getThingId());
    }
}
