/*
 * Shared helpers for the feed tests. They build the home screen, find a set's card in the home
 * feed, find a button on the card around any shown view, and read what the server lists now for an
 * action. That read loads one page through EntityDataSource and waits for it, and labels turns the
 * result into plain strings for comparison.
 */
package com.norlarix.app.feeds;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.Entity;
import com.norlarix.utils.json.JsonObject;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The home feed's cards and what the stand-in holds, as the feed action tests use them. */
public final class Cards {
    /**
     * Only static helpers, so no instances.
     */
    private Cards() {
    }

    static PVTopPicksActivity home() {
        return Robolectric.buildActivity(PVTopPicksActivity.class).setup().get();
    }

    /** Scrolls the home feed to the card of the set with the title and returns that card. */
    static View card(PVTopPicksActivity home, String title) {
        // Throws NullPointerException if the PVTopPicksFragment has no view yet.
        RecyclerView list = (RecyclerView) home.findFragmentByTag("PVTopPicksFragment").getView()
                .findViewById(R.id.recycler_view);
        // Held in arrays because the lambda can only capture effectively final locals, while their
        // elements can still be changed.
        View[] found = new View[1];
        int[] position = {0};
        AppHost.settle(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppHost.texts(list.getChildAt(i)).contains(title)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            // Each pass that misses scrolls one position further, wrapping by item count.
            // Math.max(1, …) keeps the modulo defined while the adapter is empty. With five items,
            // passes scroll to 0, 1, 2, 3, 4, then 0 again.
            list.scrollToPosition(position[0]++ % Math.max(1, list.getAdapter().getItemCount()));
            return false;
        }, 10000);
        // On a miss, the error lists every text the feed shows.
        if (found[0] == null) {
            throw new AssertionError("no card of " + title + " in " + AppHost.texts(list));
        }
        return found[0];
    }

    /** The button (by id) of the card that shows the view. */
    public static View buttonOf(View shown, int button) {
        // Walks up one parent at a time until a container holds the button, so the nearest card
        // wins when several cards share the button id.
        while (shown.findViewById(button) == null) {
            shown = (View) shown.getParent();
        }
        return shown.findViewById(button);
    }

    /** The items the stand-in lists now for the action. */
    public static List<Entity> listed(String action, JsonObject params) {
        EntityDataSource<Entity, DataSourceItem> source = new EntityDataSource<>(action, params);
        boolean[] done = {false};
        // Completion is taken from onPageRefreshed alone; the two onPageLoaded callbacks are
        // ignored.
        source.loadNextPage(new PageListener<Entity, DataSourceItem>() {
            @Override
            public void onPageLoaded(EntityDataSource<Entity, DataSourceItem> ds, boolean fromCache) {
            }

            @Override
            public void onPageLoaded(EntityDataSource<Entity, DataSourceItem> ds) {
            }

            @Override
            public void onPageRefreshed(EntityDataSource<Entity, DataSourceItem> ds) {
                done[0] = true;
            }
        });
        // A source that never refreshes within ten seconds fails with the action's name.
        if (!AppHost.settle(() -> done[0], 10000)) {
            throw new AssertionError(action + " did not answer");
        }
        // Only the first page's items are returned.
        return source.getItems();
    }

    /**
     * Keeps order and duplicates, so callers can compare against exact lists.
     */
    public static List<String> labels(List<Entity> entities) {
        List<String> labels = new ArrayList<>();
        for (Entity entity : entities) {
            labels.add(entity.getLabel());
        }
        return labels;
    }
}
