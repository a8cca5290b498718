/*
 * Activity that shows one user's groups in a UserGroupsVerticalStreamFragment. launch packs the
 * data source, title, tracking name, empty message and user id into extras. setupFragment passes
 * those extras to the fragment as its arguments. On recreation it reuses the fragment found under
 * its tag.
 */
package com.norlarix.app.feeds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norlarix.app.baseUI.activity.PVEntityVerticalStreamActivity;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.User;
import com.norlarix.utils.DataSourceRegistry;

public class PVUserGroupsVerticalStreamActivity extends PVEntityVerticalStreamActivity {
    private UserGroupsVerticalStreamFragment streamFragment;

    /**
     * The user must be non-null, because its entity id is read directly. The fragment compares
     * that id in USER with the signed-in account.
     */
    public static void launch(Activity activity, EntityDataSource<?, DataSourceItem> dataSource,
                              String action, String message, String trackName, User user) {
        Intent intent = new Intent(activity, PVUserGroupsVerticalStreamActivity.class);
        Bundle args = new Bundle();
        DataSourceRegistry.getInstance().saveSource(args, dataSource);
        args.putString("ACTIONBAR_TITLE_KEY", action);
        // The same action string is stored under both title keys.
        args.putString("title", action);
        args.putString("GA_TRACK_NAME", trackName);
        args.putString("EMPTY_MESSAGE", message);
        args.putString("USER", user.getEntityId());

        intent.putExtras(args);
        activity.startActivity(intent);
    }

    @Override
    protected void setupFragment(Bundle savedInstanceState, Bundle args) {
        if (savedInstanceState != null) {
            // After recreation the fragment manager has already restored the fragment, so looking
            // it up by tag keeps a second copy from being added.
            streamFragment = (UserGroupsVerticalStreamFragment) findFragmentByTag("PVUserGroupsVerticalStreamFragment");
        }
        // The tag string here must match the lookup tag above, or a new fragment is stacked on
        // every recreation.
        if (streamFragment == null) {
            streamFragment = new UserGroupsVerticalStreamFragment();
            streamFragment.setArguments(args);
            addFragment(streamFragment, "PVUserGroupsVerticalStreamFragment");
        }
    }
}
