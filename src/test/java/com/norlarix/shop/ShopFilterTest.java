package com.norlarix.shop;

import android.view.View;
import android.widget.AbsListView;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.baseUI.adapter.ColorGridAdapter;
import com.norlarix.app.shop.PVShopActivity;
import com.norlarix.app.shop.PVShopResultGridActivity;
import com.norlarix.model.filter.SearchFilter;
import com.norlarix.model.filter.SearchFilterSet;
import com.norlarix.utils.json.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Filtering product results: the filter page and its pickers change the set the result grid loads. */
@RunWith(RobolectricTestRunner.class)
public class ShopFilterTest {
    /**
     * Prices the unfiltered Fashion set shows; setUp waits for all of them, and clearing every
     * filter must bring each one back.
     */
    private static final List<String> FASHION = List.of("$89.00", "$145.00", "$24.00", "$68.00", "$39.50");
    @Rule
    public final StandIn standIn = new StandIn("ava", "ava-pass");

    /**
     * Assigned in setUp before each test; every helper searches for views in this activity.
     */
    private PVShopResultGridActivity grid;

    @Before
    public void setUp() throws Exception {
        // The shop screen only serves as the launcher: startWithFilters starts the grid from it,
        // and the grid is built from that captured intent so it receives the filter set as a
        // started screen would.
        PVShopActivity shop = Robolectric.buildActivity(PVShopActivity.class).setup().get();
        // A single filter, category_id 1 labelled Fashion, parsed from JSON into a SearchFilter.
        SearchFilter fashion = new SearchFilter(new JsonObject(
                "{\"label\": \"Fashion\", \"noRefinements\": true, \"filters\": [{\"name\": \"category_id\", \"value\": \"1\"}]}"));
        PVShopResultGridActivity.startWithFilters(shop, SearchFilterSet.create("1.0/shop/search", fashion));
        grid = Robolectric.buildActivity(PVShopResultGridActivity.class, shadowOf(shop).getNextStartedActivity()).setup().get();
        // Polls for up to 5000 ms until every Fashion price is on screen, so no test starts
        // filtering before the first page has loaded.
        assertTrue(AppHost.settle(() -> AppHost.screen(grid).containsAll(FASHION), 5000));
    }

    @Test
    public void categoryAndBrandPickedOnTheFilterPageNarrowTheResults() {
        press(R.id.filter);
        press(R.id.categories);
        pick(R.id.expandable_list, "Dresses");
        assertEquals("Dresses", text(R.id.categories));

        press(R.id.brands);
        pick(android.R.id.list, "Ondine");
        assertEquals("Brand: Ondine", text(R.id.brands));

        press(R.id.done);
        // After Done, $145.00 must be present and $89.00 absent; the other prices are not checked.
        assertShown(List.of("$145.00"), List.of("$89.00"));
    }

    @Test
    public void priceSaleColourAndStoreEachNarrowTheResultsAndClearAllUndoesThem() {
        filter(R.id.ordinary_category_btn); // $$: 50 to 250
        assertShown(List.of("$89.00", "$145.00", "$68.00"), List.of("$24.00", "$39.50"));
        // Each filter call is a separate visit to the filter page, so the sale filter is applied
        // on top of the price range, narrowing three prices to two.
        filter(R.id.on_sale_btn);
        assertShown(List.of("$89.00", "$68.00"), List.of("$145.00"));

        press(R.id.filter);
        press(R.id.colors_layout);
        pickColour("#8c5e31"); // brown
        press(R.id.sites);
        pick(android.R.id.list, "shop.example");
        assertEquals("Store: shop.example", text(R.id.sites));
        // Colour and store are picked in one visit and applied together by this single Done.
        press(R.id.done);
        assertShown(List.of("$68.00"), List.of("$89.00"));

        filter(R.id.clear_all_btn);
        // With an empty gone list the noneMatch half always passes, so only the return of all five
        // prices is tested.
        assertShown(FASHION, List.of());
    }

    /** Opens the filter page, presses the control and Done. */
    private void filter(int control) {
        press(R.id.filter);
        press(control);
        press(R.id.done);
    }

    /**
     * Passes only if, within 5000 ms, the screen holds every shown price and none of the gone
     * ones; assertTrue checks settle's result.
     */
    private void assertShown(List<String> shown, List<String> gone) {
        assertTrue(AppHost.settle(() -> AppHost.screen(grid).containsAll(shown)
                && AppHost.screen(grid).stream().noneMatch(gone::contains), 5000));
    }

    private void press(int id) {
        grid.findViewById(id).performClick();
        // Runs the click's queued main-thread work, such as opening a picker, before the next view
        // lookup.
        ShadowLooper.idleMainLooper();
    }

    private String text(int row) {
        // Returns the first text found in the row, for example "Brand: Ondine" after a brand pick.
        return AppHost.texts(grid.findViewById(row)).get(0);
    }

    /** Waits for the picker's list to show the text, then taps that row. */
    private void pick(int listId, String text) {
        tap(listId, row -> AppHost.texts(row).contains(text));
    }

    private void pickColour(String colour) {
        // Colour cells are matched through the ColorHolder kept as each cell's tag, comparing
        // getColor with the wanted value, not by any shown text.
        tap(R.id.grid, cell -> colour.equals(((ColorGridAdapter.ColorHolder) cell.getTag()).getColor()));
    }

    private void tap(int listId, Predicate<View> which) {
        // Picker lists fill after a load, so this waits up to 5000 ms for a matching row before
        // looking it up.
        AppHost.settle(() -> row(listId, which) != null, 5000);
        AbsListView list = (AbsListView) grid.findViewById(listId);
        View row = row(listId, which);
        // performItemClick needs the adapter position, so the child index is offset by the first
        // visible position: child 2 with position 10 at the top becomes 12.
        list.performItemClick(row, list.getFirstVisiblePosition() + list.indexOfChild(row), 0);
        // A condition that is never true makes settle wait the full 200 ms, giving the pick's
        // effects time to land.
        AppHost.settle(() -> false, 200);
    }

    private View row(int listId, Predicate<View> which) {
        AppHost.screen(grid);
        AbsListView list = (AbsListView) grid.findViewById(listId);
        // A list that is not yet in the grid gives no match rather than an exception, so tap keeps
        // polling while the picker opens.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (which.test(list.getChildAt(i))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
