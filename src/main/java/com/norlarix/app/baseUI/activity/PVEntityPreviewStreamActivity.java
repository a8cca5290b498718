/*
 * Pages through entities from an EntityDataSource in a PVEntityPreviewStreamFragment that can
 * switch between preview and detail modes. start stores the source through DataSourceRegistry and
 * puts the start index, title, flags and owner key into the intent extras. onCreate restores the
 * source, forwards a subset of those extras to the fragment, and attaches the fragment or reuses
 * the one found by tag. The activity observes the source only between onResume and onPause; its
 * load callbacks call refreshStream, which pushes the source to the fragment and selects
 * currentPage. currentPage is a one-shot pending index, and onSaveInstanceState persists it with
 * the display mode.
 */
package com.norlarix.app.baseUI.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.MenuItem;

import com.norlarix.R;
import com.norlarix.app.baseUI.callbacks.EntityStreamHost;
import com.norlarix.app.baseUI.fragment.PVEntityPreviewStreamFragment;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.Entity;
import com.norlarix.model.ModelCache;
import com.norlarix.model.ModelFactory;
import com.norlarix.utils.DataSourceRegistry;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.tracking.Tracker;

import java.util.List;

/**
 * Shows a stream of entities and provides support for the fragments and tasks.
 */
public class PVEntityPreviewStreamActivity extends BaseStreamActivity implements EntityStreamHost {

     /**
      * The ordinal is saved under CURRENT_DISPLAY_MODE and compared in onCreate, so reordering
      * these constants changes how saved state is read.
      */
     public enum DisplayMode {
         PREVIEW, DETAIL
     }

     protected PVEntityPreviewStreamFragment streamFragment;
     private EntityDataSource<Entity, DataSourceItem> entities;
     private Entity streamOwner;
     protected String trackingName = "";
     /**
      * Pager index still waiting to be selected; -1 means nothing is pending, and
      * selectCurrentPage resets it to -1 after a successful selection.
      */
     private int currentPage = -1;
     /**
      * Shared with the fragment through the EntityStreamHost getter and setter, and kept across
      * recreation under HIDE_STREAM_WHEN_PAUSED_NEEDED.
      */
     private boolean hideStreamWhenPaused = true;

     /**
      * Intent to launch this activity.
      * @param activity The activity we need to launch this activity from
      * @param index The initial index for the stream
      * @param entities The entities
      * @param owner The owner of this entity. e.g. if it belongs to another user or model
      * @param actionBarTitle Title for the actionbar
      * @param noResults The message show when there are no results.
      */
     public static void start(Activity activity, int index, EntityDataSource<?, DataSourceItem> entities, Entity owner, String actionBarTitle, String noResults) {
         // Same as the full overload with no extra request arguments.
         start(activity, index, entities, owner, actionBarTitle, noResults, null);
     }

     public static void start(Activity activity, int index, EntityDataSource<?, DataSourceItem> entities, Entity owner, String actionBarTitle, String noResults, Bundle requestArgs) {
         Intent intent = new Intent(activity, PVEntityPreviewStreamActivity.class);

         Bundle bundle = new Bundle();
         // The data source goes through the registry instead of being written into the bundle;
         // onCreate gets it back with restoreSource on the same extras.
         DataSourceRegistry.getInstance().saveSource(bundle, entities);
         // requestArgs are merged before the fixed keys are written, so a request argument with
         // the same name as one of those keys is overwritten below.
         if(requestArgs != null && requestArgs.size() > 0) {
             bundle.putAll(requestArgs);
         }

         // set the current item user wants to see..
         bundle.putInt("CURRENT_PAGE_INDEX", index);
         // actionbar title
         bundle.putString("ACTIONBAR_TITLE_KEY", actionBarTitle);
         // child only mode
         bundle.putBoolean("CHILD_ONLY_MODE", true);
         // show this when there are no results
         bundle.putString("NO_RESULT_MESSAGE_KEY", noResults);
         // pass along the owner of the stream
         if(owner != null) {
             // The owner is passed as a key string and resolved again through ModelCache in
             // onCreate.
             bundle.putString("STREAM_OWNER_KEY", ModelFactory.toKeyString(owner));
         }

         intent.putExtras(bundle);
         activity.startActivity(intent);
     }

     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

         // args for the fragment
         Bundle args = getIntent().getExtras();
         // Only the title, child-only flag, no-result message, owner key and no-refresh flag reach
         // the fragment; other request arguments stay in the intent extras only.
         Bundle newFragArgs = new Bundle();
         if (args != null) {
             String actionbarTitle = args.getString("ACTIONBAR_TITLE_KEY");
             if (actionbarTitle != null) {
                 actionBar.setTitle(actionbarTitle);
                 newFragArgs.putString("ACTIONBAR_TITLE_KEY", actionbarTitle);
             }

             // getInt returns 0 when the key is absent; a saved index replaces the intent value
             // only when it is 0 or more, so a saved -1 keeps the intent's index.
             currentPage = args.getInt("CURRENT_PAGE_INDEX");
             if (savedInstanceState != null && savedInstanceState.containsKey("CURRENT_PAGE_INDEX")) {
                 int index = savedInstanceState.getInt("CURRENT_PAGE_INDEX", -1);
                 if (index >= 0) {
                     currentPage = index;
                 }
             }

             String streamOwnerId = args.getString("STREAM_OWNER_KEY");
             if (!TextUtils.isEmpty(streamOwnerId)) {
                 streamOwner = ModelCache.getInstance().getByKey(streamOwnerId);
             }

             // Restores the source that start saved; the cast is unchecked, so the source must
             // actually hold Entity items.
             entities = (EntityDataSource<Entity, DataSourceItem>) DataSourceRegistry.getInstance().restoreSource(args);
             boolean hasBackButton = args.getBoolean("CHILD_ONLY_MODE");
             if (hasBackButton) {
                 newFragArgs.putBoolean("CHILD_ONLY_MODE", hasBackButton);
             }

             if (args.containsKey("NO_RESULT_MESSAGE_KEY")) {
                 newFragArgs.putString("NO_RESULT_MESSAGE_KEY", args.getString("NO_RESULT_MESSAGE_KEY"));
             }

             if (args.containsKey("STREAM_OWNER_KEY")) {
                 newFragArgs.putString("STREAM_OWNER_KEY", args.getString("STREAM_OWNER_KEY"));
             }

             // The no-refresh flag is forwarded only when it is present and true.
             if (args.containsKey("NO_REFRESH_MODE_KEY_STRING") && Boolean.valueOf(args.getBoolean("NO_REFRESH_MODE_KEY_STRING"))) {
                 newFragArgs.putBoolean("NO_REFRESH_MODE_KEY_STRING", true);
             }

         }

         // setup the action bar for this activity
         actionBar.setDisplayHomeAsUpEnabled(true);

         // load existing fragments
         if (savedInstanceState != null) {
             // After recreation the fragment manager has already re-attached the fragment, so it
             // is looked up by tag to avoid adding a second one.
             streamFragment = (PVEntityPreviewStreamFragment) findFragment("PVEntityPreviewStreamFragment");
         }

         //attach the stream fragment
         if (streamFragment == null) {
             // A new fragment is created only when none was found, and only the new one gets
             // newFragArgs.
             streamFragment = new PVEntityPreviewStreamFragment();
             streamFragment.setArguments(newFragArgs);
             addFragment(streamFragment, "PVEntityPreviewStreamFragment");
         }

         if (savedInstanceState != null) {
             // Defaults to true when the saved state does not contain the flag.
             hideStreamWhenPaused = savedInstanceState.getBoolean("HIDE_STREAM_WHEN_PAUSED_NEEDED", true);
             if (savedInstanceState.containsKey("CURRENT_DISPLAY_MODE")) {
                 int displayMode = savedInstanceState.getInt("CURRENT_DISPLAY_MODE");
                 // Only detail mode triggers this; posting to the main looper delays the selection
                 // until onCreate has returned and the fragment transaction can run.
                 if (displayMode == DisplayMode.DETAIL.ordinal()) {
                     //restored in detail mode, select the current page once the fragment is ready
                     new Handler().post(new Runnable() {
                         @Override
                         public void run() {
                             selectCurrentPageWhenReady();
                         }
                     });
                 }
             }
         }
     }

     /**
      * There are two modes, so a single toggle reaches the requested mode whenever it differs from
      * the current one.
      */
     public void setDisplayMode(DisplayMode displayMode) {
         if (streamFragment.getDisplayMode() != displayMode) {
             streamFragment.toggleDisplayMode();
         }
     }

     @Override
     public void onBackPressed() {
         FragmentManager fragmentManager = this.getSupportFragmentManager();
         Fragment contentFrag = fragmentManager.findFragmentById(R.id.content_frame);
         // In detail mode, back returns to preview and the activity stays open; a second back then
         // reaches super and finishes as usual.
         if (contentFrag instanceof PVEntityPreviewStreamFragment) {
             PVEntityPreviewStreamFragment s = (PVEntityPreviewStreamFragment) contentFrag;
             if (s.isDetailMode()) {
                 s.toggleDisplayMode();
                 return;
             }
         }

         super.onBackPressed();
     }

     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         // The drawer toggle handles the item first; if it consumes the item, the up handling
         // below is skipped.
         if (drawerToggle.onOptionsItemSelected(item)) {
             return true;
         }

         switch (item.getItemId()) {

             case android.R.id.home:
                 // Up goes through onBackPressed so it also leaves detail mode first instead of
                 // closing the activity.
                 onBackPressed();
                 return true;

             default:
                 return super.onOptionsItemSelected(item);
         }
     }


     public Entity getStreamOwner() {
         return streamOwner;
     }

     /**
      * Start/Stop any event listener here.
      */
     @Override
     protected void onPause() {
         super.onPause();
         if (entities != null) {
             // The observer is removed while paused, so source callbacks that arrive in the
             // background do not refresh a hidden stream.
             entities.removeObserver(this);
         }
     }

     @Override
     protected void onResume() {
         super.onResume();
         if (entities != null) {
             entities.addObserver(this);
             // fetch the first page if needed
             if (entities.canLoadMore()) {
                 // The second argument is never below 10: currentPage -1 gives loadRange(0, 10),
                 // and currentPage 25 gives loadRange(0, 25), which reaches the requested page.
                 entities.loadRange(0, Math.max(10, currentPage), this);
             }
             //once fetched, refresh the stream
             if (entities.getTotalCount() > 0) {
                 // Entities that are already loaded are shown at once instead of waiting for a
                 // load callback.
                 refreshStream();
             }
         }
     }

     /**
      * Refreshes the stream fragment on the UI thread.
      */
     private void refreshStream() {
         // runOnUiThread runs the block immediately on the main thread and posts it otherwise, so
         // source callbacks can call this from any thread.
         runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 //refresh stream with the latest entities
                 streamFragment.setEntities(entities);
                 if (currentPage >= 0) {
                     selectCurrentPageWhenReady();
                 }
             }
         });
     }

     /**
      * When the fragment is not yet added, the selection is deferred by a single main-thread post
      * and is not re-checked afterwards; otherwise it runs at once.
      */
     private void selectCurrentPageWhenReady() {
         if (streamFragment != null) {
             if (!streamFragment.isAdded()) {
                 //only when the fragment is attached, select current page
                 new Handler().post(new Runnable() {
                     @Override
                     public void run() {
                         selectCurrentPage();
                     }
                 });
             } else {
                 selectCurrentPage();
             }
         }
     }

     private void selectCurrentPage() {
         streamFragment.updatePager();
         // If the index is not loaded yet, the selection waits: currentPage 12 with 10 entities
         // leaves it pending, and a later refresh after more entities load selects it.
         if (currentPage >= 0 && streamFragment.getPager() != null && entities != null && currentPage < entities.getTotalCount()) {
             streamFragment.getPager().setCurrentItem(currentPage, true);
             // Cleared so that later refreshes from new pages do not move the pager back to the
             // starting index.
             currentPage = -1; //only select it once
         }
     }

     /**
      * Fires when we receive a Refresh Event.
      *
      * @param event The refresh event with data.
      */
     public void onEvent(Events.RefreshEvent event) {
         // Refreshes only when the source reports that it can load more: a source with entities
         // fetches its next page, and an empty one reloads from 0 to at least 10 or up to the
         // pager's current item.
         if (event.shouldRefresh && entities != null && entities.canLoadMore() ) {
             if (entities.getTotalCount() > 0) {
                 entities.loadNextPage((PageListener<Entity, DataSourceItem>) null);
             } else {
                 int currentIndex = (streamFragment != null && streamFragment.getPager() != null) ? streamFragment.getPager().getCurrentItem() : -1;
                 int size = Math.max(10, currentIndex);
                 entities.loadRange(0, size, this);
             }
         }
     }

     @Override
     public Entity getEntity(int position) {
         // Prefetches only when the last loaded item or one past it is requested: with 20
         // entities, position 19 triggers loadNextPage and position 18 does not.
         if (position > entities.getTotalCount() - 2) {
             entities.loadNextPage((PageListener<Entity, DataSourceItem>) null);
         }
         return entities.get(position);
     }

     @Override
     public EntityDataSource<Entity, DataSourceItem> getEntities() {
         return entities;
     }

     @Override
     public int getEntityCount() {
         EntityDataSource<Entity, DataSourceItem> entities = getEntities();
         // Returns 0 when there is no source yet, so the fragment can ask before onCreate has
         // restored one.
         return entities != null ? entities.getTotalCount() : 0;
     }

     protected String getTrackingName() {
         // setEntities sends tracking only for a non-empty name, so nothing is tracked unless this
         // is overridden.
         return "";
     }

     @Override
     public boolean isHideStreamWhenPaused() {
         return hideStreamWhenPaused;
     }

     @Override
     public void setHideStreamWhenPaused(boolean hideStreamWhenPaused) {
         this.hideStreamWhenPaused = hideStreamWhenPaused;
     }


     public void setEntities(EntityDataSource<Entity, DataSourceItem> entities) {
         this.entities = entities;
         if ( streamFragment != null ) {
             // The fragment may not exist yet; onCreate and refreshStream hand it the source
             // later.
             streamFragment.setEntities(entities);
         }
         if (!TextUtils.isEmpty(getTrackingName())) {
             Tracker.track(getTrackingName());
         }
     }

     @Override
     public void onItemsChanged(EntityDataSource<Entity, DataSourceItem> ds, List<Entity> changedEntities, int position) {
         // nop
     }

     /**
      * Handles a failed page request.
      *
      * @param ds The source
      */
     @Override
     public void onPageLoaded(EntityDataSource<Entity, DataSourceItem> ds) {
         // nop
     }

     @Override
     public void onItemsAdded(EntityDataSource<Entity, DataSourceItem> _entities, List<Entity> addedEntities, int position) {
         //entity added
         if (_entities == this.entities) {
             refreshStream();
         }
     }

     @Override
     public void onItemsLoaded(EntityDataSource<Entity, DataSourceItem> _entities, List<Entity> insertedEntities) {
         if (_entities == this.entities) {
             refreshStream();
         }
     }

     @Override
     public void onPageLoaded(EntityDataSource<Entity, DataSourceItem> _entities, boolean reverse) {
         // A page load refreshes only when the source is empty, so the fragment still receives an
         // empty source; non-empty loads refresh through the item callbacks.
         if (_entities.getTotalCount() == 0) {
             refreshStream();
         }
     }

     @Override
     public void onItemsCleared(EntityDataSource<Entity, DataSourceItem> feed) {
         //no op
     }

     @Override
     public void onPageRefreshed(EntityDataSource<Entity, DataSourceItem> feed) {
         //no op
     }

     @Override
     protected void onSaveInstanceState(Bundle outState) {
         super.onSaveInstanceState(outState);
         if (outState != null) {
             // Display mode and pager index are saved together; without a pager or mode, any
             // CURRENT_PAGE_INDEX left in outState is removed, so onCreate falls back to the
             // intent's index.
             if (streamFragment != null && streamFragment.getDisplayMode() != null) {
                 outState.putInt("CURRENT_DISPLAY_MODE", streamFragment.getDisplayMode().ordinal());
                 if (streamFragment.getPager() != null && streamFragment.getPager().getCurrentItem() >= 0) {
                     outState.putInt("CURRENT_PAGE_INDEX", streamFragment.getPager().getCurrentItem());
                 } else if(outState.containsKey("CURRENT_PAGE_INDEX")) {
                      outState.remove("CURRENT_PAGE_INDEX");
                 }
             } else if(outState.containsKey("CURRENT_PAGE_INDEX")) {
                 outState.remove("CURRENT_PAGE_INDEX");
            }
             // Always saved, whatever the fragment state, so the flag survives recreation.
             outState.putBoolean("HIDE_STREAM_WHEN_PAUSED_NEEDED", hideStreamWhenPaused);
         }
     }
 }
