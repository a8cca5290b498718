/*
 * Abstract drawer activity that reads a bundle of navigation extras and opens the screen they
 * name. onCreate uses the saved-state bundle when one exists and the launch intent's extras
 * otherwise, and onNewIntent repeats the routing for a reused instance. setupNavigation tests the
 * bundle's keys in a fixed order, and the first key that matches decides the destination. The
 * options menu adds create and search actions, each tracked through AnalyticsTracker before it
 * opens its screen. Subclasses share this routing and the menu.
 */
package com.norlarix.app.feeds;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.BaseDrawerActivity;
import com.norlarix.app.baseUI.activity.DetailStreamActivity;
import com.norlarix.app.baseUI.activity.PVEntityVerticalStreamActivity;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Entity;
import com.norlarix.model.GroupAnnouncement;
import com.norlarix.model.ModelCache;
import com.norlarix.utils.DataSourceRegistry;
import com.norlarix.utils.NetworkStatusReceiver;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.json.JsonObject;

public abstract class FeedActivity extends BaseDrawerActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();

        // A recreated activity routes from its saved bundle, not from the intent that first
        // started it.
        if (bundle != null) {
            setupNavigation(bundle);
        } else if (intent != null) {
            setupNavigation(intent.getExtras());
        }
    }

    @Override
    public void onNetworkStatusChanged(NetworkStatusReceiver.NetworkStatus networkStatus) {
        super.onNetworkStatusChanged(networkStatus);
        // handleNetworkStatusChange has an empty body, so a network status change only runs the superclass handling.
        handleNetworkStatusChange();
    }

    private void handleNetworkStatusChange() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts at true so that both known actions count as consumed; any other item's result
        // comes from the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_create:
                AnalyticsTracker.trackCreateShortcut();
                openSection(BaseDrawerActivity.Section.CREATE);
                break;
            case R.id.action_search:
                // The search start is tagged with the source "feeds_stream" before the search
                // screen opens.
                AnalyticsTracker.trackSrpStart("feeds_stream");
                PVSubActionActivity.startSearch(this);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The feed menu is inflated before the superclass runs, so the superclass gets a menu that
        // already holds the feed_activity items.
        getMenuInflater().inflate(R.menu.feed_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance routes again, using the extras of the intent that just arrived.
        setupNavigation(intent.getExtras());
    }

    /**
     * Routes to at most one destination per call, and a null bundle does nothing. The branches are
     * exclusive and run in order: restored data source, feedback email, entity to show, set
     * search. A bundle with both START_FEEDBACK_EMAIL and SHOW_ENTITY_ON_START only reaches the
     * feedback branch.
     */
    protected void setupNavigation(Bundle bundle) {
        if (bundle != null) {
            // Gets back a data source stored in the bundle with DataSourceRegistry.saveSource, as
            // PVUserGroupsVerticalStreamActivity.launch does. A missing tracking name becomes "".
            EntityDataSource dataSource = DataSourceRegistry.getInstance().restoreSource(bundle);
            String trackingName = bundle.getString("GA_TRACK_NAME", "");
            if (dataSource != null) {
                // Opens the restored source in a vertical stream, titled from ACTIONBAR_TITLE_KEY
                // or "" when that key is missing.
                PVEntityVerticalStreamActivity.launch(this,
                                                      0,
                                                      dataSource,
                                                      bundle.getString(
                                                              "ACTIONBAR_TITLE_KEY",
                                                              ""),
                                                      null,
                                                      trackingName);
            } else if (bundle.containsKey("START_FEEDBACK_EMAIL")) {
                // If the key is present but false, nothing opens, and the later branches are still
                // skipped.
                boolean showFeedback = bundle.getBoolean("START_FEEDBACK_EMAIL");
                if (showFeedback) {
                    // Posted to the Handler of the current thread, so the feedback email opens
                    // after the current callback returns rather than inside it.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtils.showFeedbackEmail(FeedActivity.this);
                        }
                    });
                }
            } else if (bundle.containsKey("SHOW_ENTITY_ON_START")) {
                String showEntityKey = bundle.getString("SHOW_ENTITY_ON_START");

                // Looks up the entity by key in ModelCache. When the key is unknown and the result
                // is null, nothing opens.
                Entity entity = ModelCache.getInstance().getByKey(showEntityKey);
                // A group announcement opens the announcement list for its group. Any other entity
                // opens a detail stream, which also receives the full bundle.
                if (entity instanceof GroupAnnouncement) {
                    PVSubActionActivity.startGroupAnnouncementsFromGroup(this,
                                                                         (GroupAnnouncement) entity,
                                                                         trackingName,
                                                                         false);
                } else if (entity != null) {
                    DetailStreamActivity.open(this,
                                              entity,
                                              trackingName,
                                              bundle);
                }
            } else if (bundle.containsKey("SHOW_SET_SEARCH_QUERY_PARAMS_ON_START")) {
                Bundle extras =
                        bundle.getBundle("SHOW_SET_SEARCH_QUERY_PARAMS_ON_START");
                if (extras != null) {
                    JsonObject params = new JsonObject();
                    // Copies only non-empty keys whose values are non-empty Strings. For example,
                    // {query:"red", page:2, color:""} becomes {query:"red"}, because page is not a
                    // String and color is empty.
                    for (String param : extras.keySet()) {
                        if (param != null && param.length() > 0) {
                            Object value = extras.get(param);
                            if ((value instanceof String) &&
                                ((String) value).length() > 0) {
                                params.put(param, value);
                            }
                        }
                    }

                    // The filtered parameters become the request parameters of a data source for
                    // the "1.0/search/set" endpoint.
                    EntityDataSource ds = new EntityDataSource(
                            "1.0/search/set",
                            params);
                    // The title is R.string.sets_query formatted with the query parameter, or with
                    // "" when there is none, and R.string.no_sets is the empty message.
                    PVEntityVerticalStreamActivity.launch(this,
                                                          ds,
                                                          getString(R.string.sets_query,
                                                                    params.getString("query", "")),
                                                          getString(R.string.no_sets),
                                                          trackingName,
                                                          false,
                                                          bundle,
                                                          false,
                                                          0);
                }
            }
        }
    }
}
