/*
 * Drives the tool buttons shown for a selected canvas element and checks the results in the
 * element's built config: the font and colour pickers on a text element and the mask picker on a
 * product. All three tools show their choices in the gallery_picker grid, reached through picker.
 */
package com.norlarix.create;

import android.support.v7.widget.RecyclerView;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.create.PVCreateActivity;
import com.norlarix.app.baseUI.fragment.ColorPickerFragment;
import com.norlarix.app.create.canvas.EditorItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The selected element's font, colour and mask tools. */
@RunWith(RobolectricTestRunner.class)
public class EditElementTest {
    @Rule
    public final StandIn standIn = new StandIn("ava", "ava-pass");

    @Test
    public void fontAndColourPickersRestyleTheSelectedText() {
        PVCreateActivity editor = CreateHost.openBlankEditor();
        CreateHost.addText(editor, "Summer");
        EditorItem text = editor.getCanvasItems().get(0);

        editor.findViewById(R.id.action_editor_font).performClick();
        // font.list names 466 (the default), 1, 2, 3, 4; the text is laid out again in the picked font
        picker(editor).getChildAt(1).performClick();
        // font_id is read through a settle, since the text is laid out again before the config
        // shows it.
        assertTrue(AppHost.settle(() -> text.buildConfig().getInt("font_id") == 1, 5000));

        editor.findViewById(R.id.action_editor_color).performClick();
        CreateHost.runAnimations();
        picker(editor).getChildAt(2).performClick();
        // The third cell is expected to match ColorPickerFragment.getFilterColors() at index 2, so
        // the picker lists colours in that order.
        String picked = ColorPickerFragment.getFilterColors().get(2);
        assertTrue(AppHost.settle(() -> picked.equals(text.buildConfig().getString("color")), 5000));
    }

    @Test
    public void maskToolCutsOutTheSelectedProduct() {
        PVCreateActivity editor = CreateHost.openBlankEditor();
        CreateHost.addLikedProduct(editor, 0);
        EditorItem lamp = editor.getCanvasItems().get(0);
        double width = lamp.getWidth();
        editor.findViewById(R.id.action_editor_cutout).performClick();
        RecyclerView masks = picker(editor);
        // the automatic mask, the original, then app.get_masks: a square and a round cut-out
        assertTrue(AppHost.settle(() -> masks.getChildCount() == 4, 5000));
        // Cell 2 is the first mask from app.get_masks; applying it is expected to give a
        // four-entry mask_spec and a narrower item.
        masks.getChildAt(2).performClick();
        assertEquals(4, lamp.buildConfig().getJsonArray("mask_spec").size());
        assertTrue(lamp.getWidth() < width);
    }

    private static RecyclerView picker(PVCreateActivity editor) {
        // Waits until the picker shows, then for more than one cell; that second settle's result
        // is not checked, so callers wait on their own counts.
        CreateHost.await(editor, R.id.gallery_picker);
        RecyclerView list = (RecyclerView) editor.findViewById(R.id.gallery_picker);
        AppHost.settle(() -> list.getChildCount() > 1, 5000);
        return list;
    }
}
