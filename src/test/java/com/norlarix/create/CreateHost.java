/*
 * Screen-level helpers shared by the create tests: they start activities through Robolectric
 * controllers, follow started intents into new activities, find the item panel's tabs, grids and
 * dialogs, and add products and text to the editor as a user's taps would. Controllers are kept by
 * activity so later lifecycle steps reuse the one that built each screen. Waits go through
 * AppHost.settle; helpers whose step must succeed throw AssertionError when the wait runs out,
 * while others ignore its result and leave the check to the caller.
 */
package com.norlarix.create;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.app.create.PVCreateActivity;
import com.norlarix.app.create.PVInspirationCreateActivity;
import com.norlarix.app.create.additem.ItemPanelFragment;
import com.norlarix.app.create.open.OpenSetFragment;
import com.norlarix.app.create.open.PVOpenSetActivity;
import com.norlarix.model.filter.SearchFilter;
import com.norlarix.utils.NetworkSetup;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Steps the create and publish tests share, taken through the screens. */
final class CreateHost {
    private CreateHost() {
    }

    /**
     * Holds the controller of each activity built by start until close removes it; returnTo and
     * close work only on activities started here, since a missing entry gives null.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /**
     * Starts the screen as Android does. On a device the window is laid out long before any answer
     * comes back; here the stand-in answers at once, so answers wait until the screen is up.
     */
    static <A extends Activity> A start(Class<A> screen, Intent intent) {
        RequestQueue queue = NetworkSetup.getRequestQueue();
        // Stopping the Volley queue holds responses back during create, start and resume; finally
        // restarts it even if setup throws, so later requests are not left stalled.
        queue.stop();
        try {
            ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
            controllers.put(controller.get(), controller);
            return controller.get();
        } finally {
            queue.start();
        }
    }

    /** Comes back to the screen from another app. */
    static void returnTo(Activity screen) {
        // Drives pause, stop, restart, start and resume in the order Android uses when the user
        // comes back.
        controllers.get(screen).pause().stop().restart().start().resume();
        // With a condition that is never true, settle is used only for its wait, and its false
        // result is ignored.
        AppHost.settle(() -> false, 100);
    }

    /** Leaves the screen: it finishes and is destroyed, as the back key does. */
    static void close(Activity screen) {
        screen.finish();
        // finish comes first so the activity reports finishing while it is paused and destroyed;
        // removing the controller keeps closed screens out of the map.
        controllers.remove(screen).pause().stop().destroy();
    }

    /** Starts the activity the given one started last, as Android would. */
    static <A extends Activity> A follow(Activity from, Class<A> expected) {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second follow from
        // the same screen sees the next start, not this one.
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        // The new activity gets the very intent, so its extras reach it as Android would deliver
        // them.
        A activity = start(expected, next);
        AppHost.settle(() -> false, 200);
        return activity;
    }

    /** The CREATE section's blank canvas. */
    static PVCreateActivity openBlankEditor() {
        Activity start = start(PVInspirationCreateActivity.class, null);
        start.findViewById(R.id.start_with_a_blank_canvas_layout).performClick();
        return follow(start, PVCreateActivity.class);
    }

    /** The index-th RecyclerView of the screen, in view order. */
    static RecyclerView list(Activity activity, int index) {
        List<RecyclerView> out = new ArrayList<>();
        // collect walks the view tree depth first, parent before children, so index 0 is the first
        // RecyclerView met; an index past the count throws IndexOutOfBoundsException.
        collect(activity.getWindow().getDecorView(), out);
        return out.get(index);
    }

    private static void collect(View view, List<RecyclerView> out) {
        if (view instanceof RecyclerView) {
            out.add((RecyclerView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** PVOpenSetActivity's grid of sets or of drafts. */
    static RecyclerView openGrid(PVOpenSetActivity open, boolean sets) {
        Fragment tabs = open.getSupportFragmentManager().findFragmentByTag("PVOpenSetTabFragment");
        for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
            // Sets and drafts pages share OpenSetFragment and differ only by the IS_SET argument.
            if (page instanceof OpenSetFragment && page.getArguments().getBoolean("IS_SET") == sets) {
                return (RecyclerView) page.getView().findViewById(R.id.recycler_view);
            }
        }
        throw new AssertionError("no " + (sets ? "sets" : "drafts") + " tab");
    }

    /** Waits for the view to show on the screen. */
    static View await(Activity activity, int id) {
        // Passes only once the view exists and is shown, within five seconds.
        if (!AppHost.settle(() -> activity.findViewById(id) != null && activity.findViewById(id).isShown(), 5000)) {
            throw new AssertionError("view " + activity.getResources().getResourceEntryName(id) + " never showed");
        }
        return activity.findViewById(id);
    }

    /** The canvas toolbar's menu, shown once no element is selected (a tap beside the elements). */
    static void canvasMenu(PVCreateActivity editor, int id) {
        View touch = editor.findViewById(R.id.canvas_selected_touch_view);
        // Tapping a corner of the selection's touch view, when it is visible, deselects the
        // element so the toolbar shows the canvas menu.
        if (touch.isShown()) {
            CanvasGestures.tap(touch, 5, 5);
        }
        ((Toolbar) editor.findViewById(R.id.canvas_control_container)).getMenu().performIdentifierAction(id, 0);
    }

    /** Opens the item panel on its tab (0 search, 1 liked, 2 trending), as a tap on the tab does. */
    static void openPanelTab(PVCreateActivity editor, int tab) {
        // Child 0 of the TabLayout is the strip holding one view per tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.tabs)).getChildAt(0);
        // When the wanted tab is already selected, the next tab is clicked first so the final
        // click always changes the selection; for tab 2 it clicks tab 0 then tab 2.
        if (((TabLayout) editor.findViewById(R.id.tabs)).getSelectedTabPosition() == tab) {
            tabs.getChildAt((tab + 1) % 3).performClick();
        }
        tabs.getChildAt(tab).performClick();
        runAnimations();
    }

    /** The item panel's page of the contest's items or of the suggestions (ItemPanelFragment.EditorItemsPage): its grid. */
    static RecyclerView editorItemsGrid(PVCreateActivity editor) {
        // The item panel sits two fragment levels down, among the slider container's child
        // fragments.
        Fragment panel = editor.getSupportFragmentManager().findFragmentByTag("PVCanvasSliderContainerFragment")
                .getChildFragmentManager().findFragmentByTag("PVAddItemPanelFragment");
        for (Fragment page : panel.getChildFragmentManager().getFragments()) {
            if (page instanceof ItemPanelFragment.EditorItemsPage) {
                return (RecyclerView) page.getView().findViewById(R.id.recycler_view);
            }
        }
        throw new AssertionError("no contest items or suggestions page");
    }

    /** Item panel, liked tab: the product at that position, added through its interstitial. */
    static void addLikedProduct(PVCreateActivity editor, int position) {
        // The count before is kept so the wait below looks for growth, not for any item at all.
        int before = editor.getCanvasItems().size();
        openPanelTab(editor, 1);
        // Once the liked tab is open, the liked grid is taken as the window's first RecyclerView.
        RecyclerView liked = list(editor, 0);
        AppHost.settle(() -> liked.getChildCount() > position, 5000);
        liked.getChildAt(position).performClick();
        await(editor, R.id.entity_add_item_btn).performClick();
        if (!AppHost.settle(() -> editor.getCanvasItems().size() > before, 5000)) {
            throw new AssertionError("the product was not added");
        }
        runAnimations();
    }

    /** Item panel, search tab: the row with that label (a category, or "Text"). */
    static void tapSearchRow(PVCreateActivity editor, String label) {
        openPanelTab(editor, 0);
        ListView rows = (ListView) editor.findViewById(R.id.items_category_list);
        // Only SearchFilter rows with an equal label match; if none does, nothing is clicked and
        // no error is raised.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            if (row instanceof SearchFilter && label.equals(((SearchFilter) row).getLabel())) {
                // performItemClick needs a row view, so the adapter builds a fresh one for
                // position i; position and id are both passed as i.
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                break;
            }
        }
        AppHost.settle(() -> false, 100);
    }

    /** Item panel, search tab, "Text" row: the text typed into TextEditorDialog and applied. */
    static void addText(PVCreateActivity editor, String text) {
        int before = editor.getCanvasItems().size();
        tapSearchRow(editor, "Text");
        // The text editor is the latest dialog ShadowDialog recorded, the one the Text row opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        dialog.findViewById(R.id.done).performClick();
        if (!AppHost.settle(() -> editor.getCanvasItems().size() > before, 5000)) {
            throw new AssertionError("the text was not added");
        }
        runAnimations();
    }

    /** Lets animations (removal, flip, picker slides) run to their end. */
    static void runAnimations() {
        // Advances the main looper's clock by one second, running the tasks due in that span, then
        // settles briefly.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        AppHost.settle(() -> false, 100);
    }
}
