/*
 * Checks how TextElement lays out typed text by reading the pos array from its buildConfig, one
 * entry per row. Native graphics mode makes Robolectric measure text for real, so line heights and
 * wrapping come from real metrics.
 */
package com.norlarix.create;

import com.norlarix.AppHost;
import com.norlarix.StandIn;
import com.norlarix.app.create.PVCreateActivity;
import com.norlarix.app.create.canvas.TextElement;
import com.norlarix.utils.json.JsonArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rule the text tool rests on: a text is laid out as rows, one line height apart (text-metrics). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextLayoutTest {
    @Rule
    public final StandIn standIn = new StandIn("ava", "ava-pass");

    @Test
    public void eachLineIsARowOneLineHeightBelowTheLast() {
        PVCreateActivity editor = CreateHost.openBlankEditor();
        CreateHost.addText(editor, "Sun\nSand\nSea");
        TextElement text = (TextElement) editor.getCanvasItems().get(0);
        // Waits until row 1 has a positive y, which shows layout has run.
        assertTrue(AppHost.settle(() -> text.buildConfig().getJsonArray("pos").getJsonObject(1).getDouble("y", 0) > 0, 5000));
        JsonArray rows = text.buildConfig().getJsonArray("pos");
        assertEquals(3, rows.size());
        double line = rows.getJsonObject(1).getDouble("y", 0);
        // Row 0 reads with -1 as its default, so a missing y fails instead of passing as 0.
        assertEquals(0, rows.getJsonObject(0).getDouble("y", -1), 0.001);
        // With line height L taken from row 1, row 2 must sit at 2L, within 0.001.
        assertEquals(2 * line, rows.getJsonObject(2).getDouble("y", 0), 0.001);
    }

    @Test
    public void aLineWiderThanTheEditorIsBrokenIntoRows() {
        String typed = "A long line of text that is far too wide for the text editor to show on one line";
        PVCreateActivity editor = CreateHost.openBlankEditor();
        CreateHost.addText(editor, typed);
        TextElement text = (TextElement) editor.getCanvasItems().get(0);
        String[] lines = text.getText().split("\n");
        assertTrue(lines.length > 1);
        // Removing the inserted newlines gives back exactly the typed text, so wrapping adds
        // breaks without dropping characters.
        assertEquals(typed, text.getText().replace("\n", ""));
        // There must be one pos row per wrapped line.
        assertTrue(AppHost.settle(() -> text.buildConfig().getJsonArray("pos").size() == lines.length, 5000));
    }
}
