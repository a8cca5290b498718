/*
 * Runs a search tab that pages entity results out of an EntityDataSource. A subclass creates the
 * data source in initLoader. onCreate then registers this fragment as its observer, and
 * createDataSource hands the same object to the paging base class. The query starts as the parent
 * SearchTabsFragment's text and later changes through QueryChangedEvent posts; applyQuery clears
 * the source and sets the text as its "query" parameter. The query field records the text the list
 * should show, and both load callbacks reset the source when a batch carries a different query, so
 * results of an older query are dropped.
 */
package com.norlarix.app.search;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.norlarix.app.baseUI.adapter.ListDataAdapter;
import com.norlarix.app.baseUI.fragment.PagedListFragment;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.ItemListener;
import com.norlarix.model.Entity;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.json.JsonObject;

import java.util.List;

public abstract class BaseSearchFragment<E extends Entity> extends PagedListFragment<E> implements ItemListener<E, DataSourceItem> {
   protected EntityDataSource<E, DataSourceItem> loader;
   protected String query = null;
   /**
    * Stays -1 when no arguments were given; that value matches no pager position, so every
    * QueryChangedEvent then takes the delayed path.
    */
   private int tabIndex = -1;

   protected abstract void initLoader();

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Bundle bundle = this.getArguments();
      if(bundle != null) {
         this.tabIndex = bundle.getInt("TAB_INDEX");
      }

      this.setHasOptionsMenu(false);
      // initLoader must assign loader here, because the next line registers on it and
      // createDataSource returns it.
      this.initLoader();
      this.loader.addObserver(this);
      final String keywords = this.getInitialQuery();
      // The parent's text is applied only when the source holds no results and the text is
      // non-empty; a null or empty initial query leaves the list untouched.
      if(this.loader != null && this.loader.getTotalCount() == 0 && !TextUtils.isEmpty(keywords)) {
         this.query = keywords;
         this.applyQuery(this.query);
      }

   }

   @Override
   protected EntityDataSource<E, DataSourceItem> createDataSource() {
      return this.loader;
   }

   @Override
   public void onItemsAdded(EntityDataSource<E, DataSourceItem> dataSource, List<E> items, int startIndex) {
      super.onItemsAdded(dataSource, items, startIndex);
      // Results for a query that is no longer current are discarded
      if(!dataSource.getParams().get("query").toString().equals(this.query)) {
         dataSource.reset();
      } else if(dataSource.getTotalCount() != 0 && this.getAdapter() != null) {
         this.getAdapter().notifyDataSetChanged();
      }

   }

   @Override
   public void onItemsLoaded(EntityDataSource<E, DataSourceItem> loader, List<E> items) {
      super.onItemsLoaded(loader, items);
      // Same stale-query check as onItemsAdded, but the refresh here also runs for an empty
      // result, so a query with no hits clears the list.
      if(!loader.getParams().get("query").toString().equals(this.query)) {
         loader.reset();
      } else if(this.getAdapter() != null) {
         this.getAdapter().notifyDataSetChanged();
      }

   }

   protected String getInitialQuery() {
      Fragment parent = this.getParentFragment();
      if(parent instanceof SearchTabsFragment) {
         String initialQuery = ((SearchTabsFragment)parent).getSearchQuery();
         return initialQuery;
      } else {
         return null;
      }
   }

   /**
    * The source is cleared first so old rows go away. An empty query only refreshes the adapter.
    * Otherwise the text is stored under the "query" key, which is the value the load callbacks
    * compare against, and a ListDataAdapter is pointed at the rebuilt dataSource.
    */
   private void applyQuery(String query) {
      this.loader.clear(false);
      if(TextUtils.isEmpty(query)) {
         this.getAdapter().notifyDataSetChanged();
      } else {
         JsonObject params = new JsonObject();
         params.put("query", query);
         this.loader.setQuery(this.loader.getName(), params);
         this.setupDataSource();
         if(this.getAdapter() instanceof ListDataAdapter) {
            ((ListDataAdapter)this.getAdapter()).setSource(this.dataSource);
         }
      }
   }

   @Override
   protected int getActionBarLayoutId() {
      return 0;
   }

   /**
    * The event carries the pager's current item, so only the visible tab handles it at once and
    * every other tab handles the same event 200 ms later on a main-thread Handler.
    */
   public void onEventMainThread(final Events.QueryChangedEvent event) {
      if(this.tabIndex == event.tabIndex) {
         this.handleQueryEvent(event);
      } else {
         // Tabs that are not showing pick up the query a little later
         (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
               BaseSearchFragment.this.handleQueryEvent(event);
            }
         }, 200L);
      }

   }

   private void handleQueryEvent(Events.QueryChangedEvent event) {
      // Clearing the text resets the source and hides the empty view, so a blank search field
      // shows an empty list rather than a no-results message.
      if(TextUtils.isEmpty(event.query)) {
         this.loader.reset();
         if(this.getAdapter() != null) {
            this.getAdapter().notifyDataSetChanged();
            this.emptyView.setVisibility(View.GONE);
         }
      } else {
         this.applyQuery(event.query);
      }

      // Stored after the query is applied; from here on, batches tagged with an earlier query are
      // reset in the load callbacks.
      this.query = event.query;
   }
}
