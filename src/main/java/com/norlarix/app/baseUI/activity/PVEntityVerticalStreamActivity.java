/*
 * Shows an entity data source as a vertical stream. The launch overloads fill in defaults (no
 * caller extras, no reload on resume, no new task) and all end in the overload that takes the
 * activity class. onCreate sets up the stream fragment from the intent extras, then sets the title
 * and tracking name and restores the source through DataSourceRegistry. Subclasses change only the
 * fragment by overriding setupFragment. After each successful load event for a query stream with
 * results, another page is requested.
 */
package com.norlarix.app.baseUI.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.PageListener;
import com.norlarix.app.feeds.PullToRefreshStreamFragment;
import com.norlarix.app.feeds.VerticalStreamFragment;
import com.norlarix.model.Entity;
import com.norlarix.utils.DataSourceRegistry;
import com.norlarix.utils.events.Events;

public class PVEntityVerticalStreamActivity extends PVActionBarActivity {
    private VerticalStreamFragment streamFragment;
    /**
     * Restored from the extras in onCreate; it stays null when the intent has no extras.
     */
    protected EntityDataSource<Entity, DataSourceItem> stream;
    private String trackName;

    /**
     * Shortest overload: no caller extras and reloadOnResume false.
     */
    public static void launch(Context context, int menuResId, EntityDataSource<?, DataSourceItem> stream, String title,
            String emptyMsg, String trackName) {
        launch(context, menuResId, stream, title, emptyMsg, trackName, null);
    }

    public static void launch(Context context, int menuResId, EntityDataSource<?, DataSourceItem> stream, String title,
            String emptyMsg, String trackName, Bundle extras) {
        launch(context, menuResId, stream, title, emptyMsg, trackName, false, extras);
    }
    public static void launch(Context context, int menuResId, EntityDataSource<?, DataSourceItem> stream, String title,
            String emptyMsg, String trackName, boolean reloadOnResume ,Bundle extras ) {
        launch(context, PVEntityVerticalStreamActivity.class,  stream, title, emptyMsg, trackName, reloadOnResume,extras,false,menuResId);
    }

    /**
     * Every other launch overload ends here. The stream is saved in the registry, any caller
     * extras are merged in, and then the fixed keys are written.
     */
    public static void launch(Context context, Class<? extends PVEntityVerticalStreamActivity> activity
            , EntityDataSource<?, DataSourceItem> stream, String title, String emptyMsg, String trackName,
                              boolean reloadOnResume, Bundle extras, boolean newTask, int menuResId) {


        Intent intent = new Intent(context, activity);

        Bundle streamExtras = new Bundle();
        DataSourceRegistry.getInstance().saveSource(streamExtras, stream);
        // Caller extras go in before the fixed keys, so a caller key with the same name as a fixed
        // key is overwritten.
        if ((extras != null) && (extras.size() > 0))
            streamExtras.putAll(extras);

        //this is the one used in actionBar
        streamExtras.putString("ACTIONBAR_TITLE_KEY", title);
        // The title is stored under both "ACTIONBAR_TITLE_KEY" and "title".
        streamExtras.putString("title", title);
        streamExtras.putString("GA_TRACK_NAME", trackName);
        streamExtras.putBoolean("RELOAD_ON_RESUME", reloadOnResume);
        streamExtras.putString("EMPTY_MESSAGE",emptyMsg);


        intent.putExtras(streamExtras);
        if (newTask) {
            // With newTask, the screen starts in a new task and the existing task is cleared.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        context.startActivity(intent);
    }

    public static void launch(Context context, int menuResId, EntityDataSource<?, DataSourceItem> stream, String title,
            String emptyMsg, String trackName, boolean reloadOnResume) {
        launch(context, menuResId, stream, title, emptyMsg, trackName, reloadOnResume, null);
    }

    public static void launch(Context context, EntityDataSource<?, DataSourceItem> stream, String title,
            String emptyMsg, String trackName, boolean reloadOnResume, Bundle extras, boolean newTask, int menuResId) {
        launch(context, PVEntityVerticalStreamActivity.class, stream, title, emptyMsg, trackName, reloadOnResume,
                extras, newTask, menuResId);
    }



    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Bundle extras = getIntent().getExtras();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The fragment is set up before the extras are checked, so with no extras it receives null
        // arguments, and trackName and stream stay null.
        setupFragment(savedState, extras);
        if (extras != null) {
            String title = extras.getString("ACTIONBAR_TITLE_KEY");
            if (title != null) {
                actionBar.setTitle(title);
            }
            // When no tracking name was passed, the activity's local class name is used.
            trackName = extras.getString("GA_TRACK_NAME",getLocalClassName());

            DataSourceRegistry dataSourceRegistry = DataSourceRegistry.getInstance();
            this.stream = (EntityDataSource<Entity, DataSourceItem>) dataSourceRegistry.restoreSource(extras);
        }
    }

    /**
     * Reuses the fragment attached under this tag after recreation, and otherwise adds a
     * pull-to-refresh stream fragment with the extras as arguments.
     */
    protected void setupFragment(Bundle savedState, Bundle extras) {
        if (savedState != null) {
            streamFragment = (VerticalStreamFragment) findFragmentByTag("PVEntityVerticalStreamFragment");
        }

        if (streamFragment == null) {
            streamFragment = new PullToRefreshStreamFragment();
            streamFragment.setArguments(extras);
            addFragment(streamFragment, "PVEntityVerticalStreamFragment");
        }
    }

    @Override
    public String getPageNamePrefix() {
        return trackName;
    }

    public void onEvent(Events.LoadEvent event) {
        // After a successful load of a non-empty query stream, the next page is loaded with no page
        // listener.
        if (event.success && stream != null && stream.hasQuery()) {
            // The page is requested only when the total count is positive; a count of 0 loads
            // nothing.
            if (stream.getTotalCount() > 0) {
                stream.loadNextPage((PageListener) null);
            }
        }
    }
}
