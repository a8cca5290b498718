/*
 * Publishes a set from the editor and checks the result through the app's own requests, signed in
 * as ava. Options covered are group, sharing service, Instagram share and contest entry, plus what
 * happens with a missing title or category. Helpers open the publish screen, fill fields through
 * their dialogs, pick a category and submit. Submit then reads the new set's id from the first
 * event the bus delivered into published. fetch and item read back user, group, share and contest
 * streams, so each assert checks stored data rather than screen state.
 */
package com.norlarix.create;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.contest.PVContestDetailStreamActivity;
import com.norlarix.app.contest.PVContestRulesActivity;
import com.norlarix.app.create.PVCreateActivity;
import com.norlarix.app.create.PVInspirationCreateActivity;
import com.norlarix.app.create.publish.DatePickerDialog;
import com.norlarix.model.SetModel;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Publishing from the editor's done button (PublishFragment). */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {
    @Rule
    public final StandIn standIn = new StandIn("ava", "ava-pass");

    /**
     * Collects, in arrival order, the set from each SetPublishedEvent and each PublishFailedEvent
     * itself. submit reads index 0 as a SetModel, so a failure arriving first would break that
     * cast. Counting entries tells one publish from two.
     */
    private final List<Object> published = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Registers this object for the two onEvent methods below. Greenrobot EventBus finds them
        // by the onEvent name and the parameter's event type.
        EventBus.getDefault().register(this);
    }

    public void onEvent(Events.SetPublishedEvent event) {
        published.add(event.set);
    }

    public void onEvent(Events.PublishFailedEvent event) {
        published.add(event);
    }

    @Test
    public void publishedSetGoesToTheStreamTheGroupAndTheChosenService() {
        PVCreateActivity editor = editorWithALamp();
        openPublish(editor);
        type(editor, R.id.publish_title, "Lamp light");
        type(editor, R.id.publish_description, "Paper and warm light");
        pickCategory(editor, R.id.home);
        editor.findViewById(R.id.add_to_group).performClick();
        AppHost.settle(() -> false, 100);
        AlertDialog groupsDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        RecyclerView groups = (RecyclerView) groupsDialog.findViewById(R.id.groups);
        assertTrue(AppHost.settle(() -> groups.getChildCount() == 1, 5000)); // ava belongs to Linen Lovers only
        // Ticking row 0's checkbox and confirming adds the group to the publish. The group's
        // stream, id 601, is checked below.
        groups.getChildAt(0).findViewById(R.id.checkbox).performClick();
        groupsDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shareToTwitter(editor);

        String setId = submit(editor);
        // The new set must be item 0 of user 1's stream, with the typed title, description and the
        // home category.
        JsonObject set = item(fetch("1.0/user/%s/stream", "id", "1"), 0);
        assertEquals(setId, set.getString("id"));
        assertEquals("Lamp light", set.getString("title"));
        assertEquals("Paper and warm light", set.getString("description"));
        assertEquals("home", set.getString("category"));
        assertEquals(setId, item(fetch("1.0/group/%s/set/stream", "id", "601"), 0).getString("id"));
        // The last entry of the share list, not the first, must be the new set, so shares present
        // before this publish do not matter.
        JsonArray shares = fetch("1.0/user/%s/external_service/%s", "id", "1", "service", "twitter", "detail_level", "full")
                .getJsonObject("content").getJsonArray("shares");
        assertEquals(setId, shares.getJsonObject(shares.size() - 1).getString("id"));
    }

    @Test
    public void shareQueueAfterPublishingGoesToTheChosenApp() {
        // Installing a package named com.instagram.android grows the share grid from 6 services to
        // 7, with Instagram first, as the next asserts check.
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        instagram.applicationInfo = new ApplicationInfo();
        instagram.applicationInfo.packageName = instagram.packageName;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(instagram);
        PVCreateActivity editor = editorWithALamp();
        openPublish(editor);
        type(editor, R.id.publish_title, "Lamp light");
        pickCategory(editor, R.id.home);
        GridView services = (GridView) editor.findViewById(R.id.grid);
        assertTrue(AppHost.settle(() -> services.getChildCount() == 7, 5000));
        assertEquals("Instagram", AppHost.texts(services.getChildAt(0)).get(0));
        services.getChildAt(0).performClick();

        submit(editor);
        // The share intent starts only after publishing, so the code waits for it instead of
        // reading it at once.
        assertTrue(AppHost.settle(() -> Shadows.shadowOf(editor).peekNextStartedActivity() != null, 5000));
        Intent share = Shadows.shadowOf(editor).getNextStartedActivity();
        assertEquals("com.instagram.android", share.getPackage());
        // The text must contain "#Lamplight": the title "Lamp light" without its space, behind a
        // hash.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("#Lamplight"));
        assertFalse(editor.isFinishing());
        // back from Instagram the queue is empty, and publishing ends
        CreateHost.returnTo(editor);
        // Coming back with nothing left to share is what finishes the editor; until then it stays
        // open.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void contestEntryAsksForTheBirthdayThenEntersTheSet() {
        // CREATE, contests tab, the contest, its rules, the required item: the editor opens on it
        PVContestRulesActivity rules = contestRules();
        // Only laid-out children are scanned, so the required row must be on screen after the
        // scroll in contestRules.
        RecyclerView items = CreateHost.list(rules, 0);
        View required = null;
        // Keeps the last row whose required_icon is visible; rows with no such view are skipped.
        for (int i = 0; i < items.getChildCount(); i++) {
            View icon = items.getChildAt(i).findViewById(R.id.required_icon);
            if (icon != null && icon.getVisibility() == View.VISIBLE) {
                required = items.getChildAt(i);
            }
        }
        required.performClick();
        PVCreateActivity editor = CreateHost.follow(rules, PVCreateActivity.class);
        // The editor opens with the required item already placed, one canvas item in all.
        assertTrue(AppHost.settle(() -> editor.getCanvasItems().size() == 1, 5000));
        enter(editor);
    }

    /**
     * Get started on the rules opens an empty editor: done asks for the required item, and VIEW ITEMS
     * opens the item panel on the contest's items, where the required one is added.
     */
    @Test
    public void contestItemsFromTheEditorsPanelCountForTheEntry() {
        PVContestRulesActivity rules = contestRules();
        CreateHost.await(rules, R.id.get_started_button).performClick();
        PVCreateActivity editor = CreateHost.follow(rules, PVCreateActivity.class);

        // Done on an empty contest canvas shows a snackbar instead of the publish screen. The
        // snackbar's action opens the item panel.
        editor.findViewById(R.id.item_done_button).performClick();
        TextView message = (TextView) CreateHost.await(editor, android.support.design.R.id.snackbar_text);
        assertEquals("Add one more required item to enter this contest.", message.getText().toString());
        editor.findViewById(android.support.design.R.id.snackbar_action).performClick();
        CreateHost.runAnimations();
        TabLayout tabs = (TabLayout) editor.findViewById(R.id.tabs);
        assertEquals("Contest items", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        RecyclerView shown = CreateHost.editorItemsGrid(editor);
        assertTrue(AppHost.settle(() -> shown.getChildCount() == 3, 5000)); // the required item first, then the featured
        // Tapping the first tile, the required item, and then its add button puts it on the
        // canvas.
        shown.getChildAt(0).performClick();
        CreateHost.await(editor, R.id.entity_add_item_btn).performClick();
        assertTrue(AppHost.settle(() -> editor.getCanvasItems().size() == 1, 5000));
        CreateHost.runAnimations();
        enter(editor);
    }

    /** Contest 701's rules, opened from the CREATE section's contests tab and its detail screen, with its items loaded. */
    private static PVContestRulesActivity contestRules() {
        // Contests are list 1 of the start screen. The first row's detail screen opens the rules
        // through its description view.
        PVInspirationCreateActivity start = CreateHost.start(PVInspirationCreateActivity.class, null);
        RecyclerView contests = CreateHost.list(start, 1);
        assertTrue(AppHost.settle(() -> contests.getChildCount() > 0, 5000));
        contests.getChildAt(0).performClick();
        PVContestDetailStreamActivity detail = CreateHost.follow(start, PVContestDetailStreamActivity.class);
        CreateHost.await(detail, R.id.description).performClick();
        PVContestRulesActivity rules = CreateHost.follow(detail, PVContestRulesActivity.class);
        RecyclerView items = CreateHost.list(rules, 0);
        // More than 3 items must load before the 500 px scroll. The 200 ms settle lets the list
        // lay out the rows that scroll brings in.
        assertTrue(AppHost.settle(() -> items.getAdapter().getItemCount() > 3, 5000));
        items.scrollBy(0, 500);
        AppHost.settle(() -> false, 200);
        return rules;
    }

    /** Publishes the editor's set to its contest, giving the birthday the contest asks for; the contest's entries then hold it. */
    private void enter(PVCreateActivity editor) {
        openPublish(editor);
        // the contest fills in its title and category
        assertEquals("Summer Whites", ((EditText) editor.findViewById(R.id.publish_title)).getText().toString());
        // The id is read before the birthday step; the entry check at the end compares against it.
        String setId = submit(editor);
        // the contest asks for a birthday before it takes the entry
        assertTrue(AppHost.settle(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog, 5000));
        DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) birthday.findViewById(R.id.datePicker)).updateDate(1990, 4, 17);
        // Month 4 is May, since DatePicker months count from 0. Confirming sends the entry, and
        // the editor then finishes.
        birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.settle(editor::isFinishing, 5000));

        // The object of entry 0 in contest 701's stream must be the new set.
        JsonArray entries = fetch("1.0/contest/%s/entry/stream", "id", "701").getJsonObject("content").getJsonArray("items");
        assertEquals(setId, entries.getJsonObject(0).getJsonObject("object").getString("id"));
    }

    @Test
    public void withoutGroupsOrAContestTheSetIsPublishedAlone() {
        PVCreateActivity editor = editorWithALamp();
        openPublish(editor);
        type(editor, R.id.publish_title, "Just a lamp");
        pickCategory(editor, R.id.home);
        String setId = submit(editor);
        assertTrue(editor.isFinishing());
        // A sticky PublishCompleteEvent stays posted on the bus, so it can still be read after the
        // publish ends.
        assertNotNull(EventBus.getDefault().getStickyEvent(Events.PublishCompleteEvent.class));
        assertEquals(setId, item(fetch("1.0/user/%s/stream", "id", "1"), 0).getString("id"));
        // Group 601's first set is still 201, so with no group ticked the new set stayed out of
        // the group.
        assertEquals("201", item(fetch("1.0/group/%s/set/stream", "id", "601"), 0).getString("id"));
    }

    @Test
    public void aSecondTapWhileThePublishIsPendingPublishesOnce() {
        PVCreateActivity editor = editorWithALamp();
        openPublish(editor);
        type(editor, R.id.publish_title, "Just a lamp");
        pickCategory(editor, R.id.home);
        shareToTwitter(editor);
        // The first tap is made here; submit taps again while that publish is pending.
        editor.findViewById(R.id.publish_submit_btn).performClick();
        String setId = submit(editor);
        // settle must time out after 2000 ms with at most one event, so the second tap made no
        // second publish.
        assertFalse(AppHost.settle(() -> published.size() > 1, 2000));
        assertEquals(setId, item(fetch("1.0/user/%s/stream", "id", "1"), 0).getString("id"));
        // 201 now sits at index 1 of user 1's stream, one place down, so exactly one new set went
        // in ahead of it.
        assertEquals("201", item(fetch("1.0/user/%s/stream", "id", "1"), 1).getString("id"));
    }

    @Test
    public void publishWithoutATitleFailsAndTheEditorStays() {
        PVCreateActivity editor = editorWithALamp();
        openPublish(editor);
        pickCategory(editor, R.id.home);
        // With no title the category still enables submit, and the failure comes back as a
        // PublishFailedEvent.
        editor.findViewById(R.id.publish_submit_btn).performClick();
        dismissUpsell();
        assertTrue(AppHost.settle(() -> !published.isEmpty(), 5000));
        assertTrue(published.get(0) instanceof Events.PublishFailedEvent);
        assertEquals("Missing required field: title", shownMessage());
        assertFalse(editor.isFinishing());
        // User 1's stream still starts with 201, so nothing was published.
        assertEquals("201", item(fetch("1.0/user/%s/stream", "id", "1"), 0).getString("id"));
    }

    @Test
    public void publishWithoutACategoryIsRefusedBeforeAnyRequest() {
        PVCreateActivity editor = editorWithALamp();
        openPublish(editor);
        type(editor, R.id.publish_title, "Lamp light");
        View submit = editor.findViewById(R.id.publish_submit_btn);
        submit.performClick();
        // Without a category the button disables at once and no event arrives in 500 ms. Picking a
        // category enables it again.
        assertFalse(submit.isEnabled());
        AppHost.settle(() -> false, 500);
        assertTrue(published.isEmpty());
        pickCategory(editor, R.id.home);
        assertTrue(submit.isEnabled());
    }

    private static PVCreateActivity editorWithALamp() {
        PVCreateActivity editor = CreateHost.openBlankEditor();
        CreateHost.addLikedProduct(editor, 0);
        return editor;
    }

    /** With nothing selected on the canvas, the editor's done button opens the publish screen. */
    private static void openPublish(PVCreateActivity editor) {
        // If the selection overlay shows, a tap at (5, 5) clears it first, so done reaches the
        // publish screen.
        View touch = editor.findViewById(R.id.canvas_selected_touch_view);
        if (touch.isShown()) {
            CanvasGestures.tap(touch, 5, 5);
        }
        editor.findViewById(R.id.item_done_button).performClick();
        // Returns only once publish_title has appeared, so callers can fill it at once.
        CreateHost.await(editor, R.id.publish_title);
    }

    /** Touching the field opens its editor dialog; done puts the text in the field. */
    private static void type(PVCreateActivity editor, int field, String text) {
        // Focusing the field, not typing into it, opens the text dialog. The 100 ms settles let
        // the dialog open and then write back.
        editor.findViewById(field).requestFocus();
        AppHost.settle(() -> false, 100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        dialog.findViewById(R.id.done).performClick();
        AppHost.settle(() -> false, 100);
        // Checks the text landed in the publish field itself, not just in the dialog.
        assertEquals(text, ((EditText) editor.findViewById(field)).getText().toString());
    }

    private static void pickCategory(PVCreateActivity editor, int button) {
        editor.findViewById(R.id.select_category).performClick();
        AppHost.settle(() -> false, 100);
        // The id passed in, such as R.id.home, is checked in the radio group, and then the dialog
        // is confirmed.
        AlertDialog categories = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((RadioGroup) categories.findViewById(R.id.category_radio_group)).check(button);
        categories.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(() -> false, 100);
    }

    /** Submits; a first-time publisher is first offered a quick share, which is closed. Returns the new set's id. */
    private String submit(PVCreateActivity editor) {
        editor.findViewById(R.id.publish_submit_btn).performClick();
        dismissUpsell();
        // Waits up to 5000 ms for the first event; the cast below expects it to be a published
        // set.
        assertTrue(AppHost.settle(() -> !published.isEmpty(), 5000));
        return ((SetModel) published.get(0)).getEntityId();
    }

    /** Ticks Twitter among the sharing services: ava has it linked, so no upsell comes. */
    private static void shareToTwitter(PVCreateActivity editor) {
        GridView services = (GridView) editor.findViewById(R.id.grid);
        // The grid holds 6 services here, with Twitter at index 1. With Instagram installed it
        // holds 7, and Instagram takes index 0.
        assertTrue(AppHost.settle(() -> services.getChildCount() == 6, 5000));
        services.getChildAt(1).performClick();
    }

    private static void dismissUpsell() {
        AppHost.settle(() -> false, 100);
        Dialog upsell = ShadowDialog.getLatestDialog();
        // Does nothing unless the latest dialog is showing and holds the close button, so it also
        // works when no upsell was offered.
        if (upsell != null && upsell.isShowing() && upsell.findViewById(R.id.close_up_sell_btn) != null) {
            upsell.findViewById(R.id.close_up_sell_btn).performClick();
        }
    }

    private static String shownMessage() {
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Null when no alert was shown; otherwise the text of the alert's standard message view.
        return alert == null ? null : ((android.widget.TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    /** The stand-in's answer to the app's own request (with the session). */
    private static JsonObject fetch(String endpoint, String... params) {
        // params are read as key, value pairs: ("id", "1") puts id = 1. An odd count would run
        // past the end of the array.
        JsonObject query = new JsonObject();
        for (int i = 0; i < params.length; i += 2) {
            query.putString(params[i], params[i + 1]);
        }
        // A one-element array lets the response lambda hand its value back, which a plain local
        // variable could not.
        JsonObject[] out = new JsonObject[1];
        // An error answer throws an AssertionError that names the endpoint.
        com.norlarix.network.JsonObjectRequest.get(endpoint, query, response -> out[0] = response, error -> {
            throw new AssertionError(endpoint + ": " + error);
        });
        assertTrue(AppHost.settle(() -> out[0] != null, 5000));
        return out[0];
    }

    private static JsonObject item(JsonObject page, int index) {
        // Walks content, items, the given index, then object: the entity that each stream row
        // wraps.
        return page.getJsonObject("content").getJsonArray("items").getJsonObject(index).getJsonObject("object");
    }
}
