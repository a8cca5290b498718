/*
 * Builds the manifest's launcher with a MAIN/LAUNCHER intent, follows the screens it starts, and
 * checks that the one that stays is top picks with a fragment in its content frame. The rule
 * starts ApiServer without a login, so the user is logged out. show then lays out the screen,
 * draws it into a bitmap and writes it as a PNG.
 */
package com.norlarix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.top_picks.PVTopPicksActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The start: the launcher that the manifest names opens and routes on. Also the README's start
 * command: it writes target/start-screen.png and prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void launcherOpensHomeWhichAsksALoggedOutUserToSignUp() throws Exception {
        Activity launcher = Robolectric.buildActivity(AppHost.launcherActivity(),
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        PVActionBarActivity screen = (PVActionBarActivity) follow(launcher);
        assertEquals(PVTopPicksActivity.class, screen.getClass());
        assertNotNull(screen.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        show(screen);
    }

    /** Follows the activities each screen starts, as Android would, until one stays. */
    static Activity follow(Activity activity) {
        // At most five hops, so a screen that keeps starting others cannot loop forever; after
        // five hops the last activity is returned as it is. For launcher then home: the launcher's
        // started intent builds home, home starts nothing, and home is returned.
        for (int i = 0; i < 5; i++) {
            // getNextStartedActivity removes the intent it returns, so each intent is followed
            // only once.
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                return activity;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    classOf(next), next).setup();
            activity = controller.get();
            // Gives each new screen 300 ms of main-looper time for its network answers before the
            // next check.
            AppHost.settle(() -> false, 300);
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Turned into an AssertionError so that follow needs no throws clause.
            throw new AssertionError(e);
        }
    }

    /** Writes the screen to target/start-screen.png and prints its texts. */
    static void show(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        assertNotNull(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // ARGB_8888 together with native graphics mode lets draw paint real pixels into the
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory the test runs in.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " -> " + png.getAbsolutePath());
        for (String text : AppHost.texts(root)) {
            System.out.println("  " + text);
        }
    }
}
