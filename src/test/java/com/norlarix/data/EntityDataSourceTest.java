/*
 * Pages two EntityDataSource queries against the StandIn rule's data until they end, then checks
 * what was collected. The load helper starts the first page and waits for a page callback. It then
 * requires canLoadMore to be false, so each check sees the whole stream. One source pages by
 * next_token with a limit of 1; the other is a page-numbered user search.
 */
package com.norlarix.data;

import com.norlarix.AppHost;
import com.norlarix.StandIn;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.Collection2;
import com.norlarix.model.Entity;
import com.norlarix.model.SetModel;
import com.norlarix.model.Thing;
import com.norlarix.model.User;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** EntityDataSource paging a stand-in stream by its next_token. */
@RunWith(RobolectricTestRunner.class)
public class EntityDataSourceTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void likedItemsStreamPagesToItsEnd() {
        // User.getLikedItemsStream's query, one item a page.
        JsonArray verbs = new JsonArray();
        verbs.addAll(Arrays.asList("collection", "set", "thing"));
        // A limit of 1 puts one item on each page, so the three liked items take three pages.
        JsonObject params = new JsonObject().putString("id", "1")
                .putJson("filters", new JsonObject().putJson("like", verbs)).putInt("limit", 1);
        EntityDataSource<Entity, DataSourceItem> liked = new EntityDataSource<>("1.0/user/%s/stream", params);

        load(liked);
        List<String> got = new ArrayList<>();
        for (Entity e : liked.getItems()) {
            got.add(e.getClass().getSimpleName() + " " + e.getEntityId());
        }
        assertEquals(new HashSet<>(Arrays.asList(SetModel.class.getSimpleName() + " 202",
                Thing.class.getSimpleName() + " 106", Collection2.class.getSimpleName() + " 301")), new HashSet<>(got));
        // The HashSet comparison above ignores order and would hide a repeated item; a size of 3
        // rules that out.
        assertEquals(3, got.size());
    }

    @Test
    public void pageNumberedListEndsWhenTheServerHasNoMorePages() {
        // UserSearchFragment's source after BaseSearchFragment sets the query.
        EntityDataSource<User, DataSourceItem> users = new EntityDataSource<>("search.users", null);
        users.setQuery("search.users", new JsonObject().putString("query", "o"));

        load(users);
        List<String> names = new ArrayList<>();
        for (User u : users.getItems()) {
            names.add(u.getLabel());
        }
        // Order counts here: cleo comes before ben.
        assertEquals(Arrays.asList("cleo", "ben"), names);
    }

    /** Loads from the first page until the source has no more pages; fails if a page fails. */
    private static <E extends Entity> void load(EntityDataSource<E, DataSourceItem> source) {
        AtomicBoolean loaded = new AtomicBoolean(), failed = new AtomicBoolean();
        source.loadFirstPage(new PageListener<E, DataSourceItem>() {
            @Override
            public void onPageLoaded(EntityDataSource<E, DataSourceItem> ds, boolean reverse) {
                // Either callback ends the wait. Only the overload with the reverse flag counts as
                // success; the one-argument form is treated as a failure.
                loaded.set(true);
            }

            @Override
            public void onPageLoaded(EntityDataSource<E, DataSourceItem> ds) {
                failed.set(true);
            }

            @Override
            public void onPageRefreshed(EntityDataSource<E, DataSourceItem> ds) {
            }
        });
        // Waits up to 10000 ms for either flag to be set.
        assertTrue(AppHost.settle(() -> loaded.get() || failed.get(), 10000));
        assertFalse(failed.get());
        // canLoadMore being false shows the pages ran out, not just that one page arrived.
        assertFalse(source.canLoadMore());
    }
}
