/*
 * Starts the CREATE screen fresh for every test, signed in as ava. Each test follows one way into
 * the editor and checks what the editor holds. Trends are list 0 of that screen and contests list
 * 1; a contest reaches the editor only through its detail screen.
 */
package com.norlarix.create;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.contest.PVContestDetailStreamActivity;
import com.norlarix.app.create.PVCreateActivity;
import com.norlarix.app.create.PVInspirationCreateActivity;
import com.norlarix.app.create.canvas.ImageElement;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The CREATE section's ways to start a set. */
@RunWith(RobolectricTestRunner.class)
public class StartCreateTest {
    @Rule
    public final StandIn standIn = new StandIn("ava", "ava-pass");

    private PVInspirationCreateActivity start;

    @Before
    public void setUp() throws Exception {
        // A new PVInspirationCreateActivity per test keeps screen state from carrying between
        // tests.
        start = CreateHost.start(PVInspirationCreateActivity.class, null);
    }

    @Test
    public void blankCanvasOpensAnEmptyEditor() {
        start.findViewById(R.id.start_with_a_blank_canvas_layout).performClick();
        PVCreateActivity editor = CreateHost.follow(start, PVCreateActivity.class);
        // A blank start has no canvas items and shows the empty-canvas message.
        assertTrue(editor.getCanvasItems().isEmpty());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.canvas_empty_message_view).getVisibility());
    }

    @Test
    public void trendingItemStartsTheCanvasWithThatProduct() {
        RecyclerView trends = CreateHost.list(start, 0);
        assertTrue(AppHost.settle(() -> trends.getChildCount() > 0, 5000));
        // The first trend row's first text is the product name. Tapping the row opens an editor
        // whose single item has thing id 101.
        assertEquals("Linen Wrap Dress", AppHost.texts(trends.getChildAt(0)).get(0));
        trends.getChildAt(0).performClick();
        PVCreateActivity editor = CreateHost.follow(start, PVCreateActivity.class);
        assertTrue(AppHost.settle(() -> editor.getCanvasItems().size() == 1, 5000));
        assertEquals("101", ((ImageElement) editor.getCanvasItems().get(0)).getThingId());
        // the item panel offers the inspiration's suggestions beside its other pages
        TabLayout tabs = (TabLayout) editor.findViewById(R.id.tabs);
        // Suggestions sit at tab index 3 of the item panel, and selecting that tab must fill the
        // items grid.
        assertEquals("Suggestions", tabs.getTabAt(3).getText().toString());
        tabs.getTabAt(3).select();
        RecyclerView suggestions = CreateHost.editorItemsGrid(editor);
        assertTrue(AppHost.settle(() -> suggestions.getChildCount() > 0, 5000));
    }

    @Test
    public void contestGetStartedOpensTheEditorForTheContest() {
        RecyclerView contests = CreateHost.list(start, 1);
        assertTrue(AppHost.settle(() -> contests.getChildCount() > 0, 5000));
        contests.getChildAt(0).performClick();
        PVContestDetailStreamActivity detail = CreateHost.follow(start, PVContestDetailStreamActivity.class);
        // Get started on the first contest's detail screen opens an editor that carries contest
        // 701.
        View getStarted = CreateHost.await(detail, R.id.get_started_button);
        getStarted.performClick();
        PVCreateActivity editor = CreateHost.follow(detail, PVCreateActivity.class);
        assertTrue(editor.hasContest());
        assertEquals("701", editor.getContest().getEntityId());
    }
}
