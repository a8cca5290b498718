/*
 * Drives PVOpenSetActivity the way the app reaches it: from the CREATE start screen, or from the
 * editor's open menu, signed in as ava under the StandIn rule. Each test takes the for-result
 * intent the caller fired, starts the open screen with it by hand, and acts on that screen's grid.
 * For the draft case, the open screen's result goes back to the caller, so the editor it launches
 * can be checked. The delete test opens a second open screen afterwards, which shows the stored
 * list changed, not only the adapter.
 */
package com.norlarix.create;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.create.PVCreateActivity;
import com.norlarix.app.create.PVInspirationCreateActivity;
import com.norlarix.app.create.canvas.ImageElement;
import com.norlarix.app.create.open.PVOpenSetActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** PVOpenSetActivity's sets and drafts tabs, from the CREATE section. */
@RunWith(RobolectricTestRunner.class)
public class OpenSetTest {
    @Rule
    public final StandIn standIn = new StandIn("ava", "ava-pass");

    /**
     * Saving goes through the editor's own menu, so the draft picked later is the one made here.
     * It holds the liked product at index 0, whose thing id is 106 in the final check.
     */
    @Test
    public void draftPickedFromTheCreateSectionLoadsInTheEditor() {
        // a draft saved earlier
        PVCreateActivity first = CreateHost.openBlankEditor();
        CreateHost.addLikedProduct(first, 0);
        CreateHost.canvasMenu(first, R.id.action_save_draft);
        // Waits up to 5000 ms for the save toast, so the draft exists before the editor is closed.
        assertTrue(AppHost.settle(() -> "Draft saved".equals(ShadowToast.getTextOfLatestToast()), 5000));
        CreateHost.close(first);

        PVInspirationCreateActivity start = CreateHost.start(PVInspirationCreateActivity.class, null);
        start.findViewById(R.id.inspiration_menu_open_draft_small_layout).performClick();
        ShadowActivity.IntentForResult request = Shadows.shadowOf(start).getNextStartedActivityForResult();
        // Robolectric does not start a for-result activity by itself, so the captured intent is
        // passed in by hand. The false flag opens the drafts grid; the sets grid is opened with
        // true.
        PVOpenSetActivity open = CreateHost.start(PVOpenSetActivity.class, request.intent);
        RecyclerView drafts = CreateHost.openGrid(open, false);
        assertTrue(AppHost.settle(() -> drafts.getChildCount() == 1, 5000));
        drafts.getChildAt(0).performClick();
        assertTrue(open.isFinishing());
        // Passing the open screen's result code and intent back to start is what makes start
        // launch the editor that follow picks up.
        Shadows.shadowOf(start).receiveResult(request.intent, Shadows.shadowOf(open).getResultCode(), Shadows.shadowOf(open).getResultIntent());

        PVCreateActivity editor = CreateHost.follow(start, PVCreateActivity.class);
        assertTrue(AppHost.settle(() -> editor.getCanvasItems().size() == 1, 5000));
        assertEquals("106", ((ImageElement) editor.getCanvasItems().get(0)).getThingId());
        // An entity id starting with "draft" shows the editor reopened the saved draft rather than
        // starting a new set.
        assertTrue(editor.getCurrentSet().getEntityId().startsWith("draft"));
    }

    @Test
    public void editModeDeletesASetOnlyOnceConfirmed() {
        PVCreateActivity editor = CreateHost.openBlankEditor();
        CreateHost.canvasMenu(editor, R.id.action_open);
        PVOpenSetActivity open = CreateHost.start(PVOpenSetActivity.class, Shadows.shadowOf(editor).getNextStartedActivityForResult().intent);
        RecyclerView sets = CreateHost.openGrid(open, true);
        assertTrue(AppHost.settle(() -> sets.getChildCount() == 1, 5000));
        Shadows.shadowOf(open).clickMenuItem(R.id.action_edit);
        // The condition is never true, so settle only lets pending work run for 500 ms, and its
        // result is ignored.
        AppHost.settle(() -> false, 500); // edit mode reloads the list

        // In edit mode a tap asks for confirmation. The negative button must leave the one set in
        // place and keep the screen open.
        sets.getChildAt(0).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle(() -> false, 500);
        assertEquals(1, sets.getAdapter().getItemCount());
        assertFalse(open.isFinishing());

        // The positive button deletes the set: a toast appears, then the adapter empties.
        sets.getChildAt(0).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.settle(() -> "Set deleted".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(AppHost.settle(() -> sets.getAdapter().getItemCount() == 0, 5000));

        // gone from the stand-in too: a fresh open screen lists no sets
        CreateHost.canvasMenu(editor, R.id.action_open);
        PVOpenSetActivity again = CreateHost.start(PVOpenSetActivity.class, Shadows.shadowOf(editor).getNextStartedActivityForResult().intent);
        AppHost.settle(() -> false, 1000);
        assertEquals(0, CreateHost.openGrid(again, true).getAdapter().getItemCount());
    }
}
