/*
 * Test helpers shared by the Robolectric tests. startStandIn must run first in each test: it
 * starts ApiServer, stores its address in the developer preference, resets the session and the
 * current user, and clears app statics left behind by earlier tests in the same JVM. The other
 * helpers do three jobs. They drive the main looper while network answers arrive from background
 * threads. They log in through the app's own request. They read what a laid-out view tree shows.
 */
package com.norlarix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlarix.app.PVApplication;
import com.norlarix.model.ModelCache;
import com.norlarix.model.share.ShareTarget;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.stubserver.ApiServer;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.json.JsonObject;

import de.greenrobot.event.EventBus;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the API stand-in: starts the stand-in on a free loopback
 * port and points the app's custom host developer setting at it, as PVDevConfigPreferenceActivity does.
 */
public final class AppHost {
    private AppHost() {
    }

    public static ApiServer startStandIn() throws IOException, ReflectiveOperationException {
        // The stored address is built from server.port(), not from the 0 passed here.
        ApiServer server = ApiServer.start(0);
        Context app = RuntimeEnvironment.getApplication();
        // commit writes before it returns, unlike apply, so the preference is stored before the
        // session reset that follows.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.custom_dev), "http://127.0.0.1:" + server.port()).commit();
        PVApplication.getInstance().resetSession();
        AccountSession.clearCurrentUser(); // kept from an earlier test in this JVM; cookies start empty
        freshStatics();
        return server;
    }

    /**
     * The app's statics outlive a test, as they would a screen in one process: screens stay
     * registered on the default event bus, models (the user with its cached streams) stay in
     * ModelCache, the share targets found on the device are kept, and a snackbar of a closed screen
     * stays current, holding back the next one. Each test starts with none.
     */
    private static void freshStatics() throws ReflectiveOperationException {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // With the field null, EventBus.getDefault builds a new bus, so screens registered by
        // earlier tests receive no events.
        bus.set(null, null);
        Field models = ModelCache.class.getDeclaredField("cache");
        models.setAccessible(true);
        ((Map<?, ?>) models.get(ModelCache.getInstance())).clear();
        Field targets = ShareTarget.class.getDeclaredField("sharedTargets");
        targets.setAccessible(true);
        targets.set(null, null);
        // Looked up by name through Class.forName, because the support library's SnackbarManager
        // is not public.
        Field snackbars = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("sSnackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
    }

    /** Runs the main looper until the condition holds; network answers arrive from Volley's threads. */
    public static boolean settle(BooleanSupplier done, long millis) {
        // Deadline on the wall clock. With a condition that is always false, such as () -> false,
        // the call just waits the full time, for example 300 ms, and then returns false.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Runs the callbacks that Volley's threads have posted to the main looper, so the
            // condition sees their effects on this thread.
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller and gives up as not done.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last check, so a condition met during the final sleep still counts.
        return done.getAsBoolean();
    }

    /** The activity the manifest's MAIN/LAUNCHER intent filter names. */
    @SuppressWarnings("unchecked")
    public static Class<? extends Activity> launcherActivity() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        return (Class<? extends Activity>) Class.forName(info.activityInfo.name);
    }

    /** Logs in through the app's own login request; the session cookie makes the user current. */
    public static void logIn(String name, String password) {
        JsonObject params = new JsonObject().putString("email", name).putString("password", password);
        // A one-element array, since the lambdas can only change state reached through an
        // effectively final variable. Both listeners set it, so a failed login also ends the wait,
        // and isLoggedIn then decides the outcome.
        boolean[] answered = {false};
        // Waits for the answer before reading cookies: Robolectric's cookie store is not safe to read while
        // Volley's thread writes the answer's cookies into it.
        JsonObjectRequest.send("login.login", params, response -> answered[0] = true, error -> answered[0] = true);
        if (!settle(() -> answered[0], 10000) || !AccountSession.isLoggedIn()) {
            throw new AssertionError("login as " + name + " failed");
        }
    }

    /** The texts the activity's screen shows, laid out at 1080 x 1920 first so lists have made their rows. */
    public static List<String> screen(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // EXACTLY makes the root take exactly 1080 by 1920 pixels, whatever its layout parameters
        // ask for.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return texts(root);
    }

    /** The first view of the type in the tree, depth first, or null. */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof test in the loop condition stops at once for a view with no children. A
        // view is matched before its children, so a container of the requested type wins over its
        // descendants.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts the view tree shows, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out; an EditText is a TextView, so typed input counts as shown
        // text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
