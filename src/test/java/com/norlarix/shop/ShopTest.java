package com.norlarix.shop;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.shop.PVShopActivity;
import com.norlarix.app.shop.PVShopResultGridActivity;
import com.norlarix.app.shop.ShopTabsFragment;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.model.Category;
import com.norlarix.model.TaxonomyManager;
import com.norlarix.model.filter.FilterTreeNode;
import com.norlarix.model.tree.TreeNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing the shop: the SHOP section's trends and category tabs open their product grids; the taxonomy tree. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void shopSectionOpensTheProductsOfATrendAndOfACategory() {
        AppHost.logIn("ava", "ava-pass");
        PVTopPicksActivity home = Robolectric.buildActivity(PVTopPicksActivity.class).setup().get();
        home.onNavigationItemSelected(new RoboMenuItem(R.id.navigation_item_shop));
        // The shop menu item starts PVShopActivity; the test builds it from the captured intent so
        // it gets the same extras as a real launch.
        PVShopActivity shop = Robolectric.buildActivity(PVShopActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ShopTabsFragment tabs = (ShopTabsFragment) shop.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The first tab's rows load asynchronously; waiting for "COSY HOME" makes sure they exist
        // before open searches the page.
        assertTrue(AppHost.settle(() -> AppHost.screen(shop).contains("COSY HOME"), 5000));
        assertTrue(AppHost.texts(tabs.getView()).containsAll(List.of("SUMMER LINEN", "DRESSES ON SALE")));

        Activity trend = open(shop, tab(tabs, 0), "COSY HOME");
        assertTrue(AppHost.settle(() -> AppHost.screen(trend).contains("£95.00"), 5000));
        // The trend grid mixes currencies, so both a pound and a euro price are checked.
        assertTrue(AppHost.texts(trend.getWindow().getDecorView()).containsAll(List.of("Home", "€129.00")));

        // Moving the pager to page 1 and waiting 300 ms lets the second tab's fragment create its
        // view, which tab(tabs, 1) and open need.
        AppHost.find(tabs.getView(), ViewPager.class).setCurrentItem(1);
        AppHost.settle(() -> false, 300);
        Activity shoes = open(shop, tab(tabs, 1), "Shoes");
        assertTrue(AppHost.settle(() -> AppHost.screen(shoes).contains("$68.00"), 5000));
        assertTrue(AppHost.texts(shoes.getWindow().getDecorView()).contains("Shoes"));
        // Shoes must show $68.00 but not $89.00, showing that the grid is limited to that
        // category.
        assertFalse(AppHost.texts(shoes.getWindow().getDecorView()).contains("$89.00"));
    }

    @Test
    public void taxonomyTreeHasTheBundledCategoriesWithTheirSubcategories() {
        TaxonomyManager taxonomy = TaxonomyManager.getInstance();
        Category dresses = taxonomy.getTaxonomy("11");
        assertEquals("Dresses", dresses.getCategoryLabel());
        // Category 11 is a leaf with no children.
        assertFalse(dresses.hasChildren());

        FilterTreeNode fashion = taxonomy.getTaxonomyFor("1");
        assertEquals("Fashion", fashion.getTitle());
        assertEquals(List.of("Dresses", "Tops", "Shoes", "Bags"), titles(fashion.getChildren()));
        FilterTreeNode tops = (FilterTreeNode) fashion.getChildren().get(1);
        assertEquals("12", tops.getUrl());
        // Tops, id 12, has a count of 1 and can be expanded.
        assertEquals(1, tops.getCount());
        assertTrue(tops.isExpandable());
        fashion.setSelected(false); // collapsing a node hides what is under it
        // The child still reports loaded after its parent is deselected.
        assertTrue(tops.isLoaded());

        // no id, or one the taxonomy lacks: a root ("-1") over the top-level categories in id order
        for (String id : new String[] {"", "999"}) {
            FilterTreeNode root = taxonomy.getTaxonomyFor(id);
            assertEquals("-1", root.getUrl());
            assertEquals(List.of("Fashion", "Home", "Beauty"), titles(root.getChildren()));
        }
    }

    /** The page fragment of the shop tab. */
    private static Fragment tab(ShopTabsFragment tabs, int position) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so
        // position 1 gives a tag ending in ":1"; a page not yet created is not found and null is
        // returned.
        return tabs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.tabs_pager + ":" + position);
    }

    /** Taps the row of the page's list that shows the text; returns the screen it starts. */
    private static Activity open(PVShopActivity shop, Fragment page, String text) {
        RecyclerView list = AppHost.find(page.getView(), RecyclerView.class);
        AppHost.screen(shop);
        // Only rows laid out as children are searched, so the text has to be in a visible row.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (AppHost.texts(row).contains(text)) {
                row.performClick();
                // The click is expected to start the next screen from the shop, and the class
                // check fails at once if it opens anything but the product grid.
                Intent next = shadowOf(shop).getNextStartedActivity();
                assertEquals(PVShopResultGridActivity.class.getName(), next.getComponent().getClassName());
                return Robolectric.buildActivity(PVShopResultGridActivity.class, next).setup().get();
            }
        }
        // Reached when no visible row has the text; the message lists every text in the list.
        throw new AssertionError(text + " not in " + AppHost.texts(list));
    }

    private static List<String> titles(List<? extends TreeNode> nodes) {
        // Keeps the nodes' order, so assertEquals checks both the titles and their sequence.
        List<String> out = new ArrayList<>();
        for (TreeNode node : nodes) {
            out.add(node.getTitle());
        }
        return out;
    }
}
