/*
 * Each test starts from a logged-in ApiServer and a built home screen, launches the preview stream
 * from home with a data source and a start index, and reads the pager's pages. The first test
 * covers the start position, image-only pages, names shown after a tap and a swipe, and Back
 * leaving detail mode without finishing. The second covers the empty message.
 */
package com.norlarix.app.baseUI.activity;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Entity;
import com.norlarix.profile.Ui;
import com.norlarix.utils.json.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Swiping through the entities of the data source the intent carries (PVEntityPreviewStreamActivity.start). */
@RunWith(RobolectricTestRunner.class)
public class PreviewStreamTest {
    @Rule
    public final StandIn standIn = new StandIn("ava", "ava-pass");

    private PVTopPicksActivity home;

    @Before
    public void setUp() throws Exception {
        home = Robolectric.buildActivity(PVTopPicksActivity.class).setup().get();
    }

    private PVEntityPreviewStreamActivity start(int index, EntityDataSource<Entity, DataSourceItem> source) {
        // The last string is the text that anEmptyStreamShowsItsNoResultsMessage waits for.
        PVEntityPreviewStreamActivity.start(home, index, source, null, "Top picks", "No sets to show");
        return Ui.next(home);
    }

    /** The page the pager shows now. */
    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A page is in view when its left edge equals the pager's scroll offset; for example,
            // with 1080-pixel pages, item 2 sits at 2160 and is current when scrollX is 2160.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page at " + pager.getScrollX());
    }

    @Test
    public void swipesThroughTheSetsFromTheGivenIndex() {
        PVEntityPreviewStreamActivity stream = start(1, new EntityDataSource<>("mobile.topic",
                new JsonObject().putString("topic", "Everything")));
        ViewPager pager = (ViewPager) stream.findViewById(R.id.pager);
        // Waits for both the page count of 3 and the start index of 1, which the pager may reach
        // only after the data arrives.
        assertTrue(AppHost.settle(() -> pager.getAdapter().getCount() == 3 && pager.getCurrentItem() == 1, 10000));
        assertEquals("Quiet Evening", stream.getEntity(1).getLabel());
        // No text anywhere in the pager: pages show images only until they are tapped.
        assertTrue(AppHost.texts(pager).isEmpty());

        // A tap shows the names (detail mode); a swipe moves to the next set; Back returns to the images.
        currentPage(pager).performClick();
        AppHost.settle(() -> false, 300);
        assertEquals(List.of("Quiet Evening"), AppHost.texts(currentPage(pager)));
        // Without smooth scrolling the scroll offset jumps at once, so currentPage finds the new
        // page.
        pager.setCurrentItem(2, false);
        AppHost.settle(() -> false, 300);
        assertEquals(List.of("Summer Linen"), AppHost.texts(currentPage(pager)));
        stream.onBackPressed();
        AppHost.settle(() -> false, 300);
        assertTrue(AppHost.texts(pager).isEmpty());
        // Back left detail mode rather than closing the screen.
        assertEquals(false, stream.isFinishing());
    }

    @Test
    public void anEmptyStreamShowsItsNoResultsMessage() {
        PVEntityPreviewStreamActivity stream = start(0, new EntityDataSource<>("1.0/search/set",
                new JsonObject().putString("query", "velvet")));
        Ui.waitFor(stream, "No sets to show");
        assertEquals(0, ((ViewPager) stream.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
