/*
 * Opens a grid screen for any entity data source. launch stores the source in a Bundle through
 * DataSourceRegistry, together with the title, tracking name, price-overlay flag and column count.
 * onCreate passes that same Bundle whole to the grid fragment as its arguments. After a
 * recreation, the fragment already attached under its tag is reused instead of adding a second
 * one.
 */
package com.norlarix.app.baseUI.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.app.baseUI.fragment.ColumnGridFragment;
import com.norlarix.model.Entity;
import com.norlarix.utils.DataSourceRegistry;

public class PVEntityGridActivity extends PVActionBarActivity {

    private ColumnGridFragment<Entity> gridFragment;
    private String trackName;

    /**
     * Defaults to a 3-column grid.
     */
    public static void launch(Activity ctx, EntityDataSource<?,DataSourceItem> source, String title,
                              boolean showPriceOverlay, String trackName) {
        launch(ctx, source, title, showPriceOverlay, 3, trackName);
    }

    public static void launch(Activity ctx, EntityDataSource<?,DataSourceItem> source, String title,
                              boolean showPriceOverlay, int numberOfColumnsInGrid, String trackName) {
        Intent intent = new Intent(ctx, PVEntityGridActivity.class);

        Bundle extras = new Bundle();
        // The source is written into the same Bundle as the display options, so the fragment
        // receives both together.
        DataSourceRegistry.getInstance().saveSource(extras, source);

        extras.putString("ACTIONBAR_TITLE_KEY", title);
        extras.putString("GA_TRACK_NAME", trackName);
        extras.putBoolean("SHOW_PRICE_OVERLAY", showPriceOverlay);
        extras.putInt("NUMBER_OF_COLUMN_IN_GRID", numberOfColumnsInGrid);

        intent.putExtras(extras);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Show the Up button in the action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        Bundle extras = getIntent().getExtras();
        // When no tracking name was passed, the activity's local class name is used.
        trackName = extras.getString("GA_TRACK_NAME",getLocalClassName());

        // Only a recreated activity can already hold the fragment, so the tag lookup is skipped on
        // first creation.
        if (savedState != null) {
            gridFragment = (ColumnGridFragment) findFragmentByTag("PVEntityRecyclerGridViewFragment");
        }

        // Created and added only when no existing fragment was found, which keeps exactly one grid
        // fragment under this tag.
        if (gridFragment == null) {
            gridFragment = new ColumnGridFragment<>();
            gridFragment.setArguments(extras);
            addFragment(gridFragment,"PVEntityRecyclerGridViewFragment");
        }
    }

    @Override
    public String getPageNamePrefix() {
        // Returns the tracking name.
        return trackName;
    }
}
