/*
 * Shows a group contest stream in a grid, reusing its parent's onCreate for the title, tracking
 * name, source restore and load-event paging. Only the fragment differs: setupFragment adds a grid
 * stream fragment under its own tag. This class's own launch writes the same keys as the parent's,
 * except the reload-on-resume flag, and it merges no caller extras.
 */
package com.norlarix.app.baseUI.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.app.feeds.GridStreamFragment;
import com.norlarix.utils.DataSourceRegistry;

public class PVGroupContestVerticalStreamActivity extends PVEntityVerticalStreamActivity {
    private GridStreamFragment contestFragment;

    /**
     * Builds the extras directly, so no caller Bundle is merged and no new-task flags are set.
     */
    public static void launch(Activity ctx, int menuResId, EntityDataSource<?, DataSourceItem> stream, String title,
                              String emptyMsg, String trackName) {
        Intent intent = new Intent(ctx, PVGroupContestVerticalStreamActivity.class);

        Bundle extras = new Bundle();
        DataSourceRegistry.getInstance().saveSource(extras, stream);
        //this is the one used in actionBar
        extras.putString("ACTIONBAR_TITLE_KEY", title);
        extras.putString("title", title);
        extras.putString("GA_TRACK_NAME", trackName);
        extras.putString("EMPTY_MESSAGE",emptyMsg);

        intent.putExtras(extras);
        ctx.startActivity(intent);
    }

    /**
     * Replaces the parent's pull-to-refresh fragment with a grid stream fragment. After
     * recreation, the fragment found under this class's own tag is reused.
     */
    @Override
    protected void setupFragment(Bundle savedState, Bundle extras) {
        if (savedState != null) {
            contestFragment = (GridStreamFragment) findFragmentByTag("PVGroupContestVerticalStreamFragment");
        }

        if (contestFragment == null) {
            contestFragment = new GridStreamFragment();
            contestFragment.setArguments(extras);
            addFragment(contestFragment, "PVGroupContestVerticalStreamFragment");
        }
    }



}
