/*
 * Drives the app's screens in Robolectric as a user would. Every navigation step ends in next,
 * which takes the intent the previous activity queued and passes it to open, so each helper
 * returns the newly built screen rather than the one that was clicked. waitFor and click poll the
 * view tree through AppHost.settle, so text that appears only after a network answer is still
 * found. The only state shared between calls is Robolectric's record of started activities.
 */
package com.norlarix.profile;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import android.support.design.widget.NavigationView;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.app.profile.PVUserProfileActivity;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.utils.RemoteFieldSet;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Screen steps the profile, message, group and onboarding tests share. */
public final class Ui {
    private Ui() {
    }

    /** The signed-in user's profile, opened from the drawer's header on the home screen (the PROFILE section). */
    public static PVUserProfileActivity ownProfile() {
        // A new home screen is built on every call, so its record of started activities holds only
        // what the header click adds.
        PVTopPicksActivity home = Robolectric.buildActivity(PVTopPicksActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.navigation_view)).getHeaderView(0).performClick();
        return next(home);
    }

    /** The screen of a drawer section (R.id.navigation_item_*), opened from the home screen's drawer. */
    public static <T extends Activity> T section(int item) {
        PVTopPicksActivity home = Robolectric.buildActivity(PVTopPicksActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        return next(home);
    }

    /** Opens one of the own profile's settings rows (R.id.settings_list_item_*). */
    public static <T extends Activity> T settings(int row) {
        PVUserProfileActivity profile = ownProfile();
        profile.findViewById(row).performClick();
        return next(profile);
    }

    /** The form the server now keeps under the endpoint, read as the app reads it. */
    public static RemoteFieldSet fetched(String endpoint) {
        RemoteFieldSet form = new RemoteFieldSet(endpoint);
        // A one-slot array, because the callback lambda can only capture effectively final locals.
        // The flag takes the fetch's success value, so a fetch that reports failure leaves it
        // false and ends in the same AssertionError as one that never answers.
        boolean[] done = new boolean[1];
        form.fetch(success -> done[0] = success);
        if (!AppHost.settle(() -> done[0], 10000)) {
            throw new AssertionError(endpoint + " not fetched");
        }
        return form;
    }

    /** Starts the activity the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            // The intent must name a component. The cast is unchecked, so a caller that expects
            // another activity type gets a ClassCastException at its own assignment.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            // Because the condition never holds, settle acts here as a short bounded pause that
            // lets the new screen's first work run.
            AppHost.settle(() -> false, 100);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that the given one started last; fails when it started none. */
    public static <T extends Activity> T next(Activity from) {
        // getNextStartedActivity removes the intent it returns, so a second call sees the activity
        // started after it, or null.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        return open(intent);
    }

    /** Waits until the screen shows the text, then returns the view showing it. */
    public static View waitFor(Activity activity, String text) {
        return waitFor(activity, text, false);
    }

    /** Waits until the screen shows the text, or (part) a text holding it, then returns the view showing it. */
    public static View waitFor(Activity activity, String text, boolean part) {
        View root = activity.getWindow().getDecorView();
        View[] found = new View[1];
        // The lambda stores each poll's result, so found[0] holds the last search made before
        // settle returned.
        AppHost.settle(() -> (found[0] = find(root, text, part)) != null, 10000);
        if (found[0] == null) {
            throw new AssertionError("\"" + text + "\" not shown; shown: " + AppHost.texts(root));
        }
        return found[0];
    }

    /**
     * Searches depth-first with children in order, and the first match wins. A view that is not
     * VISIBLE is skipped together with its whole subtree. Exact mode compares the whole text, so
     * "Follow" does not match a button reading "Following". Part mode accepts any text that
     * contains the given one.
     */
    private static View find(View view, String text, boolean part) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && (part ? ((TextView) view).getText().toString().contains(text)
                : text.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = find(((ViewGroup) view).getChildAt(i), text, part);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** Clicks the view showing the text: the nearest clickable view around it, or its row in a list. */
    public static void click(Activity activity, String text) {
        click(waitFor(activity, text));
    }

    /** Clicks the view showing a text that holds the given part. */
    public static void clickPart(Activity activity, String part) {
        click(waitFor(activity, part, true));
    }

    private static void click(View view) {
        // Climbs to the nearest clickable ancestor, but stops at a list row (a child of an
        // AdapterView) and at the root, whose parent is not a View.
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        // An unclickable list row gets an item click with its own position and id, so the list's
        // listener runs. A clickable row, or the root, gets performClick instead.
        if (view.getParent() instanceof AdapterView && !view.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        AppHost.settle(() -> false, 100);
    }
}
