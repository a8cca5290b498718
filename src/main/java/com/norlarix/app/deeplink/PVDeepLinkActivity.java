/*
 * Routes an incoming URI to a screen of the app, both on create and on each new intent. If there
 * is no URI, it goes home. Otherwise it tries one-click handlers in turn: a single model resolved
 * from the parsed link and loaded asynchronously, a shop search grid, or a set search stream. It
 * then falls back to UrlRouter. A routing exception opens the exception's URL in a web view, and
 * an unrouted link goes home. Each outcome sends its own analytics beacon. Loaded models reach
 * successListener, which opens their screen, and load failures reach errorListener.
 */
package com.norlarix.app.deeplink;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.R;
import com.norlarix.app.baseUI.activity.DetailStreamActivity;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVEntityVerticalStreamActivity;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.baseUI.activity.PVWebViewActivity;
import com.norlarix.app.profile.PVUserProfileActivity;
import com.norlarix.app.shop.ProductGridFragment;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Collection2;
import com.norlarix.model.Contest;
import com.norlarix.model.Entity;
import com.norlarix.model.GroupAnnouncement;
import com.norlarix.model.SetModel;
import com.norlarix.model.Thing;
import com.norlarix.model.User;
import com.norlarix.model.filter.SearchFilterSet;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.AnnouncementHelper;
import com.norlarix.utils.Logger;
import com.norlarix.utils.UrlBuilder;
import com.norlarix.utils.UrlRouter;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.json.JsonObject;

import java.util.Map;

/**
 * Deep link page for deep link query.
 */
public class PVDeepLinkActivity extends PVActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The returned user is not used here; both calls run for their effects before routing
        // starts.
        AccountSession.getCurrentUser();
        AnnouncementHelper.checkForUpdate(null, null);

        handleIntent(getIntent());
    }

    private void handleIntent(final Intent intent) {
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Routing runs in a posted Runnable, so it starts only after onCreate or onNewIntent has
        // returned.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                // A null intent and a null URI take the same path: home screen plus an empty-url
                // beacon. Unlike the later fallbacks, these paths do not call finish.
                if (intent == null) {
                    startDefaultActivity();
                    AnalyticsTracker.trackBeacon("app-openurl-empty-url", (JsonObject) null);
                    return;
                }
                Uri data = intent.getData();
                if (data == null) {
                    startDefaultActivity();
                    AnalyticsTracker.trackBeacon("app-openurl-empty-url", (JsonObject) null);
                    return;
                }
                Logger.debugCaller("handling external URI " + data);

                // One-click handlers run before the general router. This branch does not call
                // finish itself: routeModel and handleSetSearch finish, while handleShopSearch
                // keeps the activity as the host of its grid.
                if (tryOneClickRoute(data.toString())) {
                    AnalyticsTracker.trackBeaconUrl("app-openurl-one-click", data.toString(), null);
                    return;
                }

                try {
                    // A true result means the router opened a screen, so this activity closes.
                    if (UrlRouter.handleUrl(data.toString(), PVDeepLinkActivity.this, false)) {
                        AnalyticsTracker.trackBeaconUrl("app-openurl", data.toString(), null);
                        finish();
                        return;
                    }
                } catch (UrlRouter.UrlRoutingException e) {
                    // The exception carries the URL to show. It opens in the in-app web view, with
                    // the app name as the title.
                    AnalyticsTracker.trackBeaconUrl("app-openurl-webview", data.toString(), null);
                    Bundle webViewBundle = new Bundle();
                    webViewBundle.putString("URL", e.url);
                    webViewBundle.putString("ACTIONBAR_TITLE_KEY", getString(R.string.app_name));
                    startActivityWithBundle(PVWebViewActivity.class, webViewBundle);
                    finish();
                    return;
                }
                // Reached when the router returns false without throwing.
                AnalyticsTracker.trackBeaconUrl("app-openurl-webview-no-route", data.toString(), null);
                startDefaultActivity();
                finish();

            } // run()
        });
    }

    /**
     * Tries three handlers in order and stops at the first one that claims the link. An empty URL
     * or a link that parseDeepLink cannot parse (null result) returns false. The parsed map holds
     * an "action" string and a "params" map.
     */
    private boolean tryOneClickRoute(String url) {
        boolean oneClick = false;
        if (TextUtils.isEmpty(url)) {
            return oneClick;
        }

        Map<String, Object> parsed = UrlBuilder.parseDeepLink(url);
        if (parsed == null) {
            return oneClick;
        }

        String action = (String) parsed.get("action");
        // params may be null when the parsed link has none; handleSetSearch substitutes an empty
        // object in that case.
        Map<String, String> params = (Map<String, String>) parsed.get("params");

        oneClick = routeModel(action, params);
        if (!oneClick) {
            oneClick = handleShopSearch(action, params);
        }

        if (!oneClick) {
            oneClick = handleSetSearch(action, params);
        }

        return oneClick;
    }

    /**
     * Handles the single-model routing case.
     */
    private boolean routeModel(String action, Map<String, String> params) {
        // A null result or an unlisted type falls to the final else and returns false, so the next
        // handler is tried. Each loadable type starts a request with the shared listeners. The
        // activity then finishes as soon as the request is issued, not when it completes.
        final Entity entity = UrlRouter.resolveEntity(action, params);
        if (entity instanceof SetModel) {
            ((SetModel) entity).load(
                    successListener,
                    errorListener);

        } else if (entity instanceof Collection2) {
            ((Collection2) entity).fetch(successListener, errorListener);
        } else if (entity instanceof Thing) {
            ((Thing) entity).refreshWith(successListener, errorListener);
        } else if (entity instanceof Contest) {
            ((Contest) entity).load(successListener, errorListener);
        } else if (entity instanceof GroupAnnouncement) {
            // fire right away.
            if (successListener != null) {
                // A group announcement needs no load, so it is delivered straight to
                // successListener, posted like the asynchronous results of the other types.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        successListener.onResponse(entity);
                    }
                });
            }
        } else if (entity instanceof User) {
            // A link to the signed-in user's own profile opens the profile screen directly and
            // returns without calling finish.
            if (AccountSession.isCurrentUser((User) entity)) {
                startActivityOfClass(PVUserProfileActivity.class);
                return true;
            }

            ((User) entity).loadUser(successListener, errorListener);
        } else {
            return false;
        }

        finish();
        return true;
    }

    /**
     * Handles the shop search action.
     */
    private boolean handleShopSearch(String action, Map<String, String> params) {
        // Only the "shop" action with at least one parameter is handled here.
        if (!"shop".equals(action) || params.size() <= 0) {
            return false;
        }

        // shop the generic search
        JsonObject args = new JsonObject();
        // Entries with an empty key or value are dropped. For example, {q: "lamp", color: ""}
        // becomes args {q: "lamp"}.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                args.put(entry.getKey(), entry.getValue());
            }
        }
        SearchFilterSet filterSet = SearchFilterSet.createFromParams("1.0/shop/search", args);

        // switch to the fragment, unless a re-created screen already holds it
        if (findFragmentByTag("PVEntityRecyclerGridViewFragment") == null) {
            addFragment(ProductGridFragment.newInstance(filterSet), "PVEntityRecyclerGridViewFragment");
        }
        // Returns true without finish, so this activity stays open and shows the product grid.
        return true;
    }

    private boolean handleSetSearch(String action, Map<String, String> params) {
        // Two action names lead to the same set search.
        if (!"set.search".equals(action) && !"search.sets".equals(action)) {
            return false;
        }

        // With no params the args are empty, so "query" defaults to "" in the title.
        JsonObject args = (params != null) ? new JsonObject(params) : new JsonObject();
        EntityDataSource dataSource = new EntityDataSource("1.0/search/set", args);
        PVEntityVerticalStreamActivity.launch(this, dataSource,
                selfActivity.getString(R.string.sets_query, args.getString("query", "")),
                selfActivity.getString(R.string.no_sets),
                "set-search",
                false,
                null, true, 0
        );

        // The stream has been launched in its own activity, so this one closes.
        finish();
        return true;
    }

    /** The home screen, as the "home" link opens it. */
    private void startDefaultActivity() {
        startActivityOfClass(PVTopPicksActivity.class);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * On any load failure, puts the invalid-URL text into a bundle under the snackbar message key
     * and passes it to startActivityWithBundle.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Bundle webViewBundle = new Bundle();
            webViewBundle.putString("SNACKBAR_MESSAGE", getString(R.string.invalid_url));
            startActivityWithBundle(null, webViewBundle);
        }
    };

    /**
     * Group announcements open through the group announcements screen; every other entity opens a
     * detail stream. Both get "one-click" as the source label.
     */
    private Response.Listener<Entity> successListener = new Response.Listener<Entity>() {
        @Override
        public void onResponse(Entity response) {
            if (response instanceof GroupAnnouncement) {
                PVSubActionActivity.startGroupAnnouncementsFromGroup(PVDeepLinkActivity.this, (GroupAnnouncement) response, "one-click", true);
            } else {
                DetailStreamActivity.open(PVDeepLinkActivity.this, response, "one-click", true, null);
            }
        }
    };

    @Override
    public String getPageNamePrefix() {
        return "deeplink";
    }
}
