/*
 * Makes three canvas changes: add a product, drag it, add a text. After each change it saves the
 * items array as a string. Undo must walk back through those strings to an empty canvas, and redo
 * forward again to the last one. The buttons' enabled states must follow at both ends.
 */
package com.norlarix.create;

import android.view.View;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.create.PVCreateActivity;
import com.norlarix.utils.json.JsonArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Undo and redo on the canvas (UndoStack through CanvasFragment's buttons). */
@RunWith(RobolectricTestRunner.class)
public class UndoRedoTest {
    @Rule
    public final StandIn standIn = new StandIn("ava", "ava-pass");

    @Test
    public void undoStepsBackThroughEachChangeAndRedoReplaysThem() {
        PVCreateActivity editor = CreateHost.openBlankEditor();
        View touch = editor.findViewById(R.id.canvas_selected_touch_view);
        View undo = editor.findViewById(R.id.canvas_control_undo_button), redo = editor.findViewById(R.id.canvas_control_redo_button);
        CreateHost.addLikedProduct(editor, 0);
        String added = items(editor).toString();
        // Dragging from (100, 50) to (140, 70) moves the selected product, so the moved snapshot
        // must differ from the added one.
        CanvasGestures.drag(touch, 100, 50, 140, 70);
        AppHost.settle(() -> false, 200);
        String moved = items(editor).toString();
        assertNotEquals(added, moved);
        CreateHost.addText(editor, "Lamp");
        String withText = items(editor).toString();
        CanvasGestures.tap(touch, 10, 10); // clears the selection; the controls then act on the canvas
        // Undo becomes enabled and redo stays disabled while nothing has been undone.
        AppHost.settle(() -> undo.isEnabled(), 2000);
        assertFalse(redo.isEnabled());

        undo.performClick();
        assertEquals(moved, items(editor).toString());
        undo.performClick();
        assertEquals(added, items(editor).toString());
        undo.performClick();
        // The third undo removes the product itself, leaving no items.
        assertEquals(0, items(editor).size());
        assertTrue(AppHost.settle(() -> !undo.isEnabled() && redo.isEnabled(), 2000));

        redo.performClick();
        // Two redos: the first restores the added state, and the second restores the moved state
        // checked here.
        redo.performClick();
        assertEquals(moved, items(editor).toString());
        redo.performClick();
        assertEquals(withText, items(editor).toString());
        assertTrue(AppHost.settle(() -> undo.isEnabled() && !redo.isEnabled(), 2000));
    }

    private static JsonArray items(PVCreateActivity editor) {
        // The canvas state's items array is the snapshot, compared through its toString form.
        return editor.getCanvasState().getJsonArray("items");
    }
}
