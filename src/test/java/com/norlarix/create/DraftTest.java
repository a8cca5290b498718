/*
 * Saves drafts and opens saved sets and drafts through PVOpenSetActivity, checking what the editor
 * and the StandIn server hold afterwards. openScreen starts the open screen from the editor's
 * menu, and returnResult hands its result back the way an activity result returns, so the editor
 * loads the picked set or draft. summary reduces the canvas state to strings compared before
 * saving and after loading.
 */
package com.norlarix.create;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.create.PVCreateActivity;
import com.norlarix.app.create.canvas.ColorBlockElement;
import com.norlarix.app.create.canvas.EditorItem;
import com.norlarix.app.create.canvas.ImageElement;
import com.norlarix.app.create.open.PVOpenSetActivity;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Drafts (set.draft, set.discard) and reopening a set (set.load). */
@RunWith(RobolectricTestRunner.class)
public class DraftTest {
    @Rule
    public final StandIn standIn = new StandIn("ava", "ava-pass");

    @Test
    public void savedDraftsAreListedAndOneIsDiscardedFromTheOpenScreen() {
        PVCreateActivity editor = CreateHost.openBlankEditor();
        for (int draft = 0; draft < 2; draft++) {
            // Each round clears the canvas first, so the two saved drafts are separate.
            CreateHost.canvasMenu(editor, R.id.action_new);
            CreateHost.addLikedProduct(editor, 0);
            // Resetting the toast record means the wait below can only match this save's toast.
            ShadowToast.reset();
            CreateHost.canvasMenu(editor, R.id.action_save_draft);
            assertTrue(AppHost.settle(() -> "Draft saved".equals(ShadowToast.getTextOfLatestToast()), 5000));
        }

        PVOpenSetActivity open = openScreen(editor);
        RecyclerView drafts = CreateHost.openGrid(open, false);
        assertTrue(AppHost.settle(() -> drafts.getChildCount() == 2, 5000));
        // In edit mode a tap on a draft opens a delete prompt, answered here with its positive
        // button.
        Shadows.shadowOf(open).clickMenuItem(R.id.action_edit);
        AppHost.settle(() -> false, 500); // edit mode reloads the list
        drafts.getChildAt(0).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.settle(() -> "Draft deleted".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The list changes only on its next layout, so both the adapter count and the laid-out
        // child count are checked after it.
        AppHost.screen(open); // the next layout of the list
        assertEquals(1, drafts.getAdapter().getItemCount());
        assertEquals(1, drafts.getChildCount());

        // the stand-in has the other one only
        PVOpenSetActivity again = openScreen(editor);
        AppHost.settle(() -> false, 1000);
        assertEquals(1, CreateHost.openGrid(again, false).getAdapter().getItemCount());
    }

    @Test
    public void savedSetReopensOnTheCanvasWithItsLayout() {
        PVCreateActivity editor = CreateHost.openBlankEditor();
        PVOpenSetActivity open = openScreen(editor);
        RecyclerView sets = CreateHost.openGrid(open, true);
        // The StandIn account is expected to hold exactly one saved set.
        assertTrue(AppHost.settle(() -> sets.getChildCount() == 1, 5000));
        sets.getChildAt(0).performClick();
        // Tapping a set finishes the open screen with a result; the editor is then expected to
        // load four items, a colour block first, under entity id 201.
        returnResult(open, editor);

        assertTrue(AppHost.settle(() -> editor.getCanvasItems().size() == 4, 5000));
        List<EditorItem> items = editor.getCanvasItems();
        assertTrue(items.get(0) instanceof ColorBlockElement);
        assertEquals("101", ((ImageElement) items.get(1)).getThingId());
        assertEquals("201", editor.getCurrentSet().getEntityId());
    }

    @Test
    public void draftLoadsBackWithItsElementsPositionsAndOrder() {
        PVCreateActivity editor = CreateHost.openBlankEditor();
        CreateHost.addLikedProduct(editor, 0);
        // The drag moves the lamp from where it was added, so the comparison covers positions as
        // well as kinds.
        CanvasGestures.drag(editor.findViewById(R.id.canvas_selected_touch_view), 100, 50, 140, 70);
        // The newline checks that multi-line text survives saving and loading.
        CreateHost.addText(editor, "Lamp\nlight");
        editor.findViewById(R.id.action_editor_back).performClick(); // the text goes under the lamp
        // The summary is taken after the reorder and before saving, so it records the expected
        // order.
        List<String> saved = summary(editor.getCanvasState().getJsonArray("items"));
        CreateHost.canvasMenu(editor, R.id.action_save_draft);
        assertTrue(AppHost.settle(() -> "Draft saved".equals(ShadowToast.getTextOfLatestToast()), 5000));
        CreateHost.canvasMenu(editor, R.id.action_new);
        // action_new empties the canvas, so the two items found after loading can only come from
        // the draft.
        assertTrue(editor.getCanvasItems().isEmpty());

        PVOpenSetActivity open = openScreen(editor);
        RecyclerView drafts = CreateHost.openGrid(open, false);
        assertTrue(AppHost.settle(() -> drafts.getChildCount() == 1, 5000));
        drafts.getChildAt(0).performClick();
        returnResult(open, editor);

        assertTrue(AppHost.settle(() -> editor.getCanvasItems().size() == 2, 5000));
        assertEquals(saved, summary(editor.getCanvasState().getJsonArray("items")));
    }

    /** The editor's Open menu item: PVOpenSetActivity on its drafts tab. */
    private static PVOpenSetActivity openScreen(PVCreateActivity editor) {
        CreateHost.canvasMenu(editor, R.id.action_open);
        // The editor starts the open screen for a result; its intent is replayed into a
        // Robolectric-built PVOpenSetActivity.
        Intent open = Shadows.shadowOf(editor).getNextStartedActivityForResult().intent;
        return CreateHost.start(PVOpenSetActivity.class, open);
    }

    private static void returnResult(Activity open, PVCreateActivity editor) {
        // The open screen must have finished after the tap; otherwise it has set no result yet.
        assertTrue(open.isFinishing());
        // The result code and intent the open screen set reach the editor's onActivityResult as if
        // that screen had closed.
        Shadows.shadowOf(editor).receiveResult(new Intent(editor, PVOpenSetActivity.class),
                Shadows.shadowOf(open).getResultCode(), Shadows.shadowOf(open).getResultIntent());
    }

    /**
     * Each item's kind, product or text, place and size. A loaded canvas is fitted to the screen (the
     * app posts no viewport), so places and sizes are taken relative to the first item's.
     */
    private static List<String> summary(JsonArray items) {
        // Needs at least one item; positions are shifted by the first item's x and y and divided
        // by its width, or by 1 when it has no w.
        JsonObject first = items.getJsonObject(0);
        double x0 = first.getDouble("x", 0), y0 = first.getDouble("y", 0), unit = first.getDouble("w", 1);
        List<String> out = new ArrayList<>();
        for (Object o : items) {
            JsonObject item = (JsonObject) o;
            // Example: a first item at (100, 50), 200 wide, and an item at (300, 150) of 100 by 50
            // give 1.000,0.500 0.500x0.250; Locale.US keeps the decimal point a period in any
            // default locale.
            out.add(String.format(Locale.US, "%s %s %s %.3f,%.3f %.3fx%.3f", item.getString("type"), item.getString("thing_id"),
                    item.getString("text"), (item.getDouble("x", 0) - x0) / unit, (item.getDouble("y", 0) - y0) / unit,
                    item.getDouble("w", 0) / unit, item.getDouble("h", 0) / unit));
        }
        return out;
    }
}
