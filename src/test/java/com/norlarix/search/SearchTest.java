/*
 * Drives the search screen opened from the shop. Text typed into its SearchView refreshes five
 * pager tabs, in order members, groups, products, collections and sets. Submitting from the
 * product tab opens PVShopResultGridActivity with the chosen SearchFilterSet. Robolectric only
 * records started activities, so each test builds the next screen from the recorded intent itself.
 * The helpers reach a tab's fragment through the tag FragmentPagerAdapter gives it, which exists
 * only once the pager has made that page. They poll the page's texts until the server's answer
 * shows.
 */
package com.norlarix.search;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.widget.ListView;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.baseUI.fragment.SearchFragment;
import com.norlarix.app.search.SearchTabsFragment;
import com.norlarix.app.shop.PVShopActivity;
import com.norlarix.app.shop.PVShopResultGridActivity;
import com.norlarix.model.filter.SearchFilter;
import com.norlarix.model.filter.SearchFilter.SearchFilterType;
import com.norlarix.model.filter.SearchFilterSet;
import com.norlarix.utils.SearchFilterLoader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search: the text typed in the search screen's box fills its member, group, product, collection and set tabs. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule
    public final StandIn standIn = new StandIn("ava", "ava-pass");

    /**
     * Set in setUp: the shop that opens search, the search screen itself, and its query box and
     * tab pager, found by type in the window.
     */
    private PVShopActivity shop;
    private PVSubActionActivity search;
    private SearchView box;
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        shop = Robolectric.buildActivity(PVShopActivity.class).setup().get();
        shop.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        // The search screen is built from the intent that the shop's search action queued.
        search = Robolectric.buildActivity(PVSubActionActivity.class, shadowOf(shop).getNextStartedActivity()).setup().get();
        box = AppHost.find(search.getWindow().getDecorView(), SearchView.class);
        pager = AppHost.find(search.getWindow().getDecorView(), ViewPager.class);
    }

    @Test
    public void eachTabListsWhatMatchesTheTypedText() {
        // A false second argument changes the text without submitting it, so the tabs fill as they
        // would while typing.
        box.setQuery("linen", false);
        assertTrue(shows(1, "Linen Lovers"));
        // Row texts are compared exactly, so a group that does not match linen must be absent.
        assertFalse(AppHost.texts(tab(1).getView()).contains("Small Spaces"));
        assertTrue(shows(4, "Summer Linen"));
        box.setQuery("wish", false);
        assertTrue(shows(3, "Wishlist"));
        box.setQuery("ben", false);
        assertTrue(shows(0, "ben"));

        // Submitting from the product tab opens a result grid. A product at $89.00 matches linen;
        // one at $145.00 does not.
        pager.setCurrentItem(2);
        box.setQuery("linen", true);
        PVShopResultGridActivity grid = Robolectric.buildActivity(PVShopResultGridActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        assertTrue(AppHost.settle(() -> AppHost.screen(grid).contains("$89.00"), 5000));
        assertFalse(AppHost.screen(grid).contains("$145.00"));
    }

    @Test
    public void clearingTheTextEmptiesTheTabsWithoutTheNoResultsText() {
        box.setQuery("linen", false);
        assertTrue(shows(1, "Linen Lovers"));
        box.setQuery("", false);
        AppHost.settle(() -> false, 500);
        AppHost.screen(search);
        // Once the box is cleared the tab shows no texts at all, so neither old rows nor a
        // no-results message remain.
        assertEquals(List.of(), AppHost.texts(tab(1).getView()));
    }

    @Test
    public void productTabSuggestsStoresBrandsAndCategoriesAfterTheTypedText() {
        box.setQuery("home", false);
        assertTrue(shows(2, "home.example"));
        // The typed text itself is the first row, followed by the suggestions that extend it.
        // Shortening the text to hom adds home as a suggestion.
        assertEquals(List.of("home", "home.example"), rows(2));
        box.setQuery("hom", false);
        assertTrue(shows(2, "hom"));
        assertEquals(List.of("hom", "home", "home.example"), rows(2));
    }

    @Test
    public void suggestionLoaderReadsEachKindAndPopularSearchesOnlyWhenAsked() {
        pager.setCurrentItem(2);
        box.setQuery("linen", true); // opens the results: a search the server remembers
        PVShopResultGridActivity grid = Robolectric.buildActivity(PVShopResultGridActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        assertTrue(AppHost.settle(() -> AppHost.screen(grid).contains("$89.00"), 5000));

        Map<String, SearchFilter> popular = load(true);
        // Each suggestion kind maps to its own request parameter: brand, displayurl for a store,
        // category_id, and query.
        assertFilter(popular.get("ondine"), SearchFilterType.PVSearchFilterTypeBrand, "brand", "Ondine");
        assertFilter(popular.get("home.example"), SearchFilterType.PVSearchFilterTypeDisplayURL, "displayurl", "home.example");
        assertFilter(popular.get("dresses"), SearchFilterType.PVSearchFilterTypeCategory, "category_id", "11");
        assertFilter(popular.get("linen"), SearchFilterType.PVSearchFilterTypeQuery, "query", "linen");
        Map<String, SearchFilter> plain = load(false);
        assertTrue(plain.containsKey("ondine"));
        // Without the popular flag brands still load, but the search submitted above is left out.
        assertFalse(plain.containsKey("linen"));
    }

    @Test
    public void aSuggestionSearchesByItsOwnFilterAndOtherTextByQuery() {
        pager.setCurrentItem(2);
        box.setQuery("home.e", false);
        assertTrue(shows(2, "home.example"));
        assertEquals(List.of("home.e", "home.example"), rows(2));
        ListView list = AppHost.find(tab(2).getView(), ListView.class);
        // Row 0 is the typed text and row 1 the store suggestion. Picking the store filters by it,
        // and its products are priced in other currencies.
        list.performItemClick(list.getChildAt(1), 1, 1);
        PVShopResultGridActivity store = Robolectric.buildActivity(PVShopResultGridActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        assertTrue(AppHost.settle(() -> AppHost.screen(store).containsAll(List.of("€129.00", "£95.00")), 5000));
        assertFalse(AppHost.screen(store).contains("$89.00"));

        // A submitted text that equals a suggestion's label, ignoring case, searches by that
        // suggestion's filter. Any other text is sent as a query.
        box.setQuery("ONDINE", true); // a brand, in another case
        assertEquals("Ondine", params(shadowOf(search).getNextStartedActivity()).get("brand"));
        box.setQuery("silk", true);
        Map<String, Object> query = params(shadowOf(search).getNextStartedActivity());
        assertEquals("silk", query.get("query"));
        assertNull(query.get("brand"));
    }

    @Test
    public void autocompleteScreenListsWordStartMatchesAndPassesThePickOnceClosed() {
        List<String> picked = new ArrayList<>();
        SearchFilter[] items = {suggestion("Dresses", SearchFilterType.PVSearchFilterTypeCategory),
                suggestion("Red Dress", SearchFilterType.PVSearchFilterTypeQuery), suggestion("Address", SearchFilterType.PVSearchFilterTypeQuery)};
        SearchFragment.show(new SearchFragment.AutoCompleteCallback() {
            @Override
            public void onSelected(String selected) {
                picked.add(selected);
            }

            @Override
            public SearchFilter[] getItems() {
                return items;
            }
        }, shop, null, "editor");
        // Runs the pending fragment transaction so the autocomplete screen's SearchView exists
        // before it is looked up.
        ShadowLooper.idleMainLooper();
        ((SearchView) shop.findViewById(R.id.search_view)).setQuery("dr", false);
        ListView list = AppHost.find(shop.getCurrentFragment().getView(), ListView.class);
        assertTrue(AppHost.settle(() -> {
            AppHost.screen(shop);
            return list.getChildCount() == 2;
        }, 5000));
        // dr matches only at the start of a word. It matches Dresses, and Red Dress through its
        // second word, but not Address, where it falls mid-word.
        assertEquals(List.of("dresses", "Red Dress"), AppHost.texts(list)); // categories in lower case

        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(List.of("Red Dress"), picked);
        // The pick is passed on, and the autocomplete fragment is no longer the shop's current
        // one.
        assertFalse(shop.getCurrentFragment() instanceof SearchFragment);
    }

    /** Shows the tab and waits until its page shows the text. */
    private boolean shows(int position, String text) {
        pager.setCurrentItem(position);
        return AppHost.settle(() -> {
            AppHost.screen(search);
            // tab returns null until the pager has created the page, so it is checked on every
            // poll.
            return tab(position) != null && AppHost.texts(tab(position).getView()).contains(text);
        }, 5000);
    }

    private List<String> rows(int position) {
        AppHost.screen(search);
        return AppHost.texts(AppHost.find(tab(position).getView(), ListView.class));
    }

    private Fragment tab(int position) {
        SearchTabsFragment tabs = (SearchTabsFragment) search.findFragmentByTag("PVSubActionFragment");
        // FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>.
        return tabs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tabs_pager + ":" + position);
    }

    /** The suggestions SearchFilterLoader reads from autocomplete.shop, by lower-cased label. */
    private static Map<String, SearchFilter> load(boolean popular) {
        Map<String, SearchFilter> index = new HashMap<>();
        boolean[] done = {false};
        // The loader fills index, keyed by lower-cased label, and runs the callback when it is
        // done. The other map and list passed in are not read here.
        SearchFilterLoader.loadSearchFilters("autocomplete.shop", new HashMap<>(), new ArrayList<>(), index, popular, () -> done[0] = true);
        assertTrue(AppHost.settle(() -> done[0], 5000));
        return index;
    }

    private static void assertFilter(SearchFilter filter, SearchFilterType type, String param, String value) {
        assertEquals(type, filter.getFilterType());
        assertEquals(Map.of(param, value), filter.getParams());
    }

    private static SearchFilter suggestion(String label, SearchFilterType type) {
        SearchFilter filter = new SearchFilter();
        filter.setLabel(label);
        filter.setFilterType(type);
        return filter;
    }

    private static Map<String, Object> params(Intent results) {
        // The results screen receives its filters as the serializable FILTER_SET extra. Turning
        // them into request parameters shows what will be searched.
        return ((SearchFilterSet) results.getSerializableExtra("FILTER_SET")).toRequestParams();
    }
}
