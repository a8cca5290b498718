/*
 * Starts the vertical entity stream of recommended groups through
 * PVEntityVerticalStreamActivity.launch.
 */
package com.norlarix.app.group;

import android.content.Context;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVEntityVerticalStreamActivity;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Entity;

/**
 * The groups recommended to the user (1.0/group/recommended/stream), to discover and join.
 */
public class PVDiscoverGroupSreamActivity extends PVEntityVerticalStreamActivity {

    public static void start(Context context) {
        // The path has no slots, so the source takes no params. The two string resources and the
        // recommended-groups tag go to launch together with the flags shown.
        launch(context, PVDiscoverGroupSreamActivity.class,
                new EntityDataSource<Entity, DataSourceItem>("1.0/group/recommended/stream", null),
                context.getString(R.string.discover_groups), context.getString(R.string.no_groups),
                "recommended-groups", false, null, false, 0);
    }
}
