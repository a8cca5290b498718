/*
 * Checks four ways an element reaches or changes on the canvas: a liked product moved, scaled and
 * turned by built touches, a camera photo uploaded and read back from the StandIn server, text
 * typed through the item panel, and layer order and removal. Each test opens its own editor
 * through CreateHost and reads results from the editor's item list or from the JSON that items and
 * the canvas build. Native graphics mode makes the red Bitmap really drawn and compressed to PNG.
 */
package com.norlarix.create;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.create.PVCreateActivity;
import com.norlarix.app.create.PVInspirationCreateActivity;
import com.norlarix.app.create.canvas.CameraUploadElement;
import com.norlarix.app.create.canvas.EditorItem;
import com.norlarix.app.create.canvas.ImageElement;
import com.norlarix.app.create.canvas.TextElement;
import com.norlarix.app.profile.PVImageTakingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Composing on the canvas. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasComposeTest {
    @Rule
    public final StandIn standIn = new StandIn("ava", "ava-pass");

    @Test
    public void likedProductIsAddedThenMovedScaledAndRotatedByTouch() {
        PVCreateActivity editor = CreateHost.openBlankEditor();
        CreateHost.addLikedProduct(editor, 0);
        EditorItem lamp = editor.getCanvasItems().get(0);
        assertEquals("106", ((ImageElement) lamp).getThingId());
        View touch = editor.findViewById(R.id.canvas_selected_touch_view);
        double x = lamp.getCenterX(), y = lamp.getCenterY(), w = lamp.getWidth();

        long t = SystemClock.uptimeMillis();
        // The single finger lands at (100, 50), moves to (110, 50) then (140, 70) and lifts; the
        // asserts expect the centre to have moved 30 across and 20 down.
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 110, 50, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 140, 70, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 140, 70, 0));
        assertEquals(x + 30, lamp.getCenterX(), 0.01);
        assertEquals(y + 20, lamp.getCenterY(), 0.01);

        // Fingers 200 apart about (160, 60) spread to 300 apart, a 1.5 times spread, so the width
        // is expected to grow by more than a fifth.
        CanvasGestures.pinch(touch, 160, 60, 100, 150, 0, 0);
        assertTrue(lamp.getWidth() > w * 1.2);
        // This pinch keeps the distance but turns the finger line from 0 to 45 degrees; 0.70711 is
        // cos 45° to five places, and the transform's first entry is expected to read exactly that
        // string.
        CanvasGestures.pinch(touch, 160, 60, 100, 100, 0, 45);
        assertEquals("0.70711", lamp.buildConfig().getJsonArray("transform").getString(0));
    }

    @Test
    public void cameraPhotoIsUploadedAndBacksItsCanvasItem() throws Exception {
        Activity start = CreateHost.start(PVInspirationCreateActivity.class, null);
        start.findViewById(R.id.inspiration_menu_use_a_photo).performClick();
        PVCreateActivity editor = CreateHost.follow(start, PVCreateActivity.class);
        // The photo menu makes the editor start PVImageTakingActivity for a result; its intent
        // carries the file Uri the photo must be written to.
        Intent camera = Shadows.shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(PVImageTakingActivity.class.getName(), camera.getComponent().getClassName());
        Uri photo = camera.getParcelableExtra(PVImageTakingActivity.OUTPUT_FILE);
        // A 200 by 300 red PNG is written to the file the camera screen was given, so its size can
        // be recognised after the upload.
        Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(photo.getPath()))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Returning RESULT_OK with the same Uri hands the file to the editor as a finished camera
        // shot.
        Shadows.shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, photo));
        // The wait covers both the item and hasThing, so thing_id is read from the canvas state
        // only once the item reports a thing.
        assertTrue(AppHost.settle(() -> editor.getCanvasItems().size() == 1
                && ((CameraUploadElement) editor.getCanvasItems().get(0)).hasThing(), 5000));
        String thingId = editor.getCanvasState().getJsonArray("items").getJsonObject(0).getString("thing_id");
        // the stand-in kept the upload: the product's image is the photo
        BufferedImage kept = ImageIO.read(new URL("http://127.0.0.1:" + standIn.server().port() + "/img-thing?tid=" + thingId));
        assertEquals(200, kept.getWidth());
        assertEquals(300, kept.getHeight());
    }

    @Test
    public void textFromTheItemPanelBecomesATextElement() {
        PVCreateActivity editor = CreateHost.openBlankEditor();
        CreateHost.addText(editor, "Summer");
        TextElement text = (TextElement) editor.getCanvasItems().get(0);
        assertEquals("Summer", text.getText());
        // pos is read through a settle, so the text's position array is allowed to fill in after
        // the element appears.
        assertTrue(AppHost.settle(() -> text.buildConfig().getJsonArray("pos").size() == 1, 5000));
    }

    @Test
    public void layerButtonsReorderAndRemoveDeletesTheSelectedItem() {
        PVCreateActivity editor = CreateHost.openBlankEditor();
        CreateHost.addLikedProduct(editor, 0);
        CreateHost.addText(editor, "Lamp");
        EditorItem lamp = editor.getCanvasItems().get(0), text = editor.getCanvasItems().get(1);
        // The text was added last and sits on top, so moving it forward is expected to be
        // disabled.
        assertFalse(editor.findViewById(R.id.action_editor_forward).isEnabled());

        // Back moves the selected text one layer down, which swaps the two entries of the item
        // list.
        editor.findViewById(R.id.action_editor_back).performClick();
        assertEquals(text, editor.getCanvasItems().get(0));
        assertEquals(lamp, editor.getCanvasItems().get(1));

        // Remove acts on the selection, still the text, and its removal animates, so runAnimations
        // runs before the list is checked.
        editor.findViewById(R.id.action_editor_remove).performClick();
        CreateHost.runAnimations();
        assertEquals(1, editor.getCanvasItems().size());
        assertEquals(lamp, editor.getCanvasItems().get(0));
    }
}
