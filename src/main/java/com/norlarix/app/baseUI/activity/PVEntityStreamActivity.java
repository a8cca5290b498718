/*
 * Pages through entities from an EntityPagedList in a PVEntityStreamFragment. start stores the
 * list through EntityBundler with the start index and title, and the fragment receives the whole
 * intent extras bundle as its arguments. The list is listened to between onResume and onPause;
 * fetch and add callbacks call refreshStream, which pushes the list to the fragment and selects
 * the pending currentPage once. The pager index and the hide-when-paused flag are saved in
 * onSaveInstanceState and read back in onCreate.
 */
package com.norlarix.app.baseUI.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.NetworkResponse;
import com.norlarix.app.baseUI.callbacks.EntityStreamHost;
import com.norlarix.app.baseUI.fragment.PVEntityStreamFragment;
import com.norlarix.data.list.EntityFetchListener;
import com.norlarix.data.list.EntityItem;
import com.norlarix.data.list.EntityPageListener;
import com.norlarix.data.list.EntityPagedList;
import com.norlarix.entity.Entity;
import com.norlarix.utils.EntityBundler;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.network.NetworkError;

import java.util.List;

/**
 * Shows a stream of entities and provides support for the fragments and tasks.
 */
public class PVEntityStreamActivity extends PVActionBarActivity implements EntityStreamHost {

     private PVEntityStreamFragment streamFragment;
     /**
      * Recovered from the intent extras with EntityBundler; it stays null when the activity starts
      * without extras.
      */
     protected EntityPagedList<Entity, EntityItem> entities;
     protected String trackingName = "";
     /**
      * Pending pager index; -1 means nothing to select, and selectCurrentPage resets it after it
      * selects.
      */
     private int currentPage = -1;
     private boolean hideStreamWhenPaused = true;

     public static void start(Activity activity, int index, EntityPagedList<?, EntityItem> entities, String initialTitle) {
         start(activity, index, entities, initialTitle, null);
     }

     public static void start(Activity activity, int index, EntityPagedList<?, EntityItem> entities, String initialTitle, Bundle requestArgs) {
         Intent intent = new Intent(activity, PVEntityStreamActivity.class);

         Bundle bundle = new Bundle();
         // The list goes through EntityBundler, and onCreate gets it back with getEntities on the
         // same extras.
         EntityBundler.getInstance().putEntities(bundle, entities);
         if(requestArgs != null && requestArgs.size() > 0) {
             // Merged before the fixed keys, so request arguments named CURRENT_PAGE_INDEX or
             // ACTIONBAR_TITLE_KEY are overwritten.
             bundle.putAll(requestArgs);
         }

         // set the current item user wants to see..
         bundle.putInt("CURRENT_PAGE_INDEX", index);
         // actionbar title
         bundle.putString("ACTIONBAR_TITLE_KEY", initialTitle);

         intent.putExtras(bundle);
         activity.startActivity(intent);
     }

     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

         // args for the fragment
         Bundle args = getIntent().getExtras();

         // setup the action bar for this activity
         actionBar.setDisplayHomeAsUpEnabled(true);

         // load existing fragments
         if (savedInstanceState != null) {
             // Reuses the fragment that the framework re-attached on recreation, found by its tag.
             streamFragment = (PVEntityStreamFragment) findFragment("PVEntityStreamFragment");
         }
         //attach the stream fragment
         if (streamFragment == null) {
             streamFragment = new PVEntityStreamFragment();
             // The fragment receives the intent extras unchanged, including the bundled list and
             // any request arguments.
             streamFragment.setArguments(args);
             addFragment(streamFragment, "PVEntityStreamFragment");
         }

         if (args != null) {
             String actionbarTitle = args.getString("ACTIONBAR_TITLE_KEY");
             if (actionbarTitle != null) {
                 actionBar.setTitle(actionbarTitle);
             }

             // Defaults to 0 when absent; a saved index of 0 or more then replaces it.
             currentPage = args.getInt("CURRENT_PAGE_INDEX");

             if (savedInstanceState != null) {
              if (savedInstanceState.containsKey("CURRENT_PAGE_INDEX")) {
                    int index = savedInstanceState.getInt("CURRENT_PAGE_INDEX", -1);
                    if (index >= 0) {
                        currentPage = index;
                    }
                }
                 // Restored only when intent extras exist; otherwise the default of true stays.
                 this.hideStreamWhenPaused = savedInstanceState.getBoolean("HIDE_STREAM_WHEN_PAUSED_NEEDED", true);
             }
         
             entities = (EntityPagedList<Entity, EntityItem>) EntityBundler.getInstance().getEntities(args);
         }
     }

     /**
      * Start/Stop any event listener here.
      */
     @Override
     protected void onPause() {
         super.onPause();
         if (entities != null) {
             entities.removeListener((EntityPageListener) this);
         }
     }

     @Override
     protected void onResume() {
         super.onResume();
         if (entities != null) {
             entities.addListener((EntityPageListener) this);
             // fetch the first page if needed
             if (entities.needsRefresh()) {
                 // The same as fetching up to the larger of currentPage and 10: index 25 fetches 0
                 // to 25, and index 3 or -1 fetches 0 to 10.
                 if (currentPage > 10) {
                     entities.fetch(0, currentPage, this);
                 } else {
                     entities.fetch(0, 10, this);
                 }
             }
             //once fetched, refresh the stream
             if (entities.size() > 0) {
                 // A list that already has entities is shown immediately instead of waiting for a
                 // fetch callback.
                 refreshStream();
             }
         }
     }

     /**
      * Fires when we receive a Refresh Event.
      *
      * @param event The refresh event with data.
      */
     public void onEvent(Events.RefreshEvent event) {
         // Only a list that needs a refresh is fetched: a non-empty one gets its next page, and an
         // empty one refetches from 0 to at least 10 or up to the pager's current item.
         if (event.shouldRefresh && entities != null && entities.needsRefresh() ) {
             if (entities.size() > 0) {
                 entities.fetchNext((EntityFetchListener) null);
             } else {
                 int currentIndex = (streamFragment != null && streamFragment.getPager() != null) ? streamFragment.getPager().getCurrentItem() : -1;
                 int size = Math.max(10, currentIndex);
                 entities.fetch(0, size, this);
             }
         }
     }

     /**
      * Refreshes the stream fragment on the UI thread.
      */
     private void refreshStream() {
         // Runs on the main thread because the fragment and pager are touched; the page is
         // selected directly, without waiting for the fragment to be added.
         runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 //refresh stream with the latest entities
                 streamFragment.setEntities(entities);
                 if (currentPage >= 0) {
                     selectCurrentPage();
                 }
             }
         });
     }

     @Override
     public Entity getEntity(int position) {
         // Fetches the next page when the last loaded item or one past it is requested; with 20
         // entities, position 19 triggers it.
         if (position > entities.size() - 2) {
             entities.fetchNext((EntityFetchListener) null);
         }
         return entities.get(position);
     }

     @Override
     public EntityItem getEntityItem(int position) {
         return entities.getItem(position);
     }

     @Override
     public EntityPagedList<Entity, EntityItem> getEntities() {
         return entities;
     }

     @Override
     public int getEntityCount() {
         EntityPagedList<Entity, EntityItem> entities = getEntities();
         // Returns 0 when no list was restored.
         return entities != null ? entities.size() : 0;
     }

     @Override
     public boolean isHideStreamWhenPaused() {
         return hideStreamWhenPaused;
     }

     @Override
     public void setHideStreamWhenPaused(boolean hideStreamWhenPaused) {
         this.hideStreamWhenPaused = hideStreamWhenPaused;
     }

     final void selectCurrentPage() {
         streamFragment.updatePager();
         // Selects only an index that is already loaded, so an index past the end stays pending
         // until a refresh after more entities arrive.
         if (currentPage >= 0 && streamFragment != null && streamFragment.getPager() != null && entities != null && currentPage < getEntityCount()) {
             streamFragment.getPager().selectPage(currentPage, true);
             // Cleared so later refreshes keep the user's position instead of jumping back.
             currentPage = -1;
         }
     }

     @Override
     public void onApiResponse(NetworkResponse response) {
         // nop
     }

     /**
      * Handles a network error.
      *
      * @param networkError The error
      */
     @Override
     public void onNetworkError(NetworkError networkError) {
         // nop
     }

     @Override
     public void onEntitiesAdded(EntityPagedList<Entity, EntityItem> _entities, List<Entity> addedEntities, int position) {
         // Unlike the preview stream, add and insert callbacks refresh without checking which list
         // sent them.
         refreshStream();
     }

     @Override
     public void onEntitiesInserted(EntityPagedList<Entity, EntityItem> _entities, List<Entity> insertedEntities) {
         refreshStream();
     }

     @Override
     public void onEntitiesRemoved(EntityPagedList<Entity, EntityItem> entityPagedList, List<Entity> removedSets, int position) {

     }

     @Override
     public void onEntitiesCleared(EntityPagedList<Entity, EntityItem> feed) {

     }
     @Override
     protected void onSaveInstanceState(Bundle outState) {
         super.onSaveInstanceState(outState);

         if (outState != null) {
             // Only the pager index is saved, and a stale value is removed when there is no pager,
             // so onCreate falls back to the intent's index.
             if (streamFragment != null && streamFragment.getPager() != null  && streamFragment.getPager().getCurrentItem() >= 0 ) {
              outState.putInt("CURRENT_PAGE_INDEX", streamFragment.getPager().getCurrentItem());
          } else if(outState.containsKey("CURRENT_PAGE_INDEX")) {
                 outState.remove("CURRENT_PAGE_INDEX");
             }
             outState.putBoolean("HIDE_STREAM_WHEN_PAUSED_NEEDED", hideStreamWhenPaused);
         }
     }

     @Override
     public void onEntitiesLoaded(EntityPagedList<Entity, EntityItem> _entities, boolean fromSerialized) {
         // A load refreshes only when the list is empty, so the fragment still receives the empty
         // list; non-empty loads refresh through the add and insert callbacks.
         if (_entities.size() == 0) {
             refreshStream();
         }
     }

     @Override
     public void onEntityListReset(EntityPagedList<Entity, EntityItem> feed) {
         //no op
     }

     @Override
     public void onEntityListChanged(EntityPagedList<Entity, EntityItem> feed) {
         //no op
     }
 }
