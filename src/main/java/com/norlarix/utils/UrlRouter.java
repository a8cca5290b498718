/*
 * Turns incoming links into in-app navigation: a link is normalised to an http URL, parsed into an
 * action plus parameters, and either resolved to a model entity or matched against a fixed set of
 * screen actions. Entity links are loaded first, and a shared listener then opens the top-picks
 * screen focused on that entity. Other actions start their screen directly, sometimes with a
 * bundle built from the link parameters. resolveEntityFromUrl reuses the same parsing and
 * resolution without navigating, so callers can get an entity from a URL without routing it.
 */
package com.norlarix.utils;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVSplashActivity;
import com.norlarix.app.create.PVInspirationCreateActivity;
import com.norlarix.app.profile.PVActivityActivity;
import com.norlarix.app.profile.PVMessageActivity;
import com.norlarix.app.profile.PVUserProfileActivity;
import com.norlarix.app.shop.PVShopActivity;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.model.Collection2;
import com.norlarix.model.Contest;
import com.norlarix.model.Entity;
import com.norlarix.model.Group;
import com.norlarix.model.GroupAnnouncement;
import com.norlarix.model.ModelCache;
import com.norlarix.model.ModelFactory;
import com.norlarix.model.SetModel;
import com.norlarix.model.Thing;
import com.norlarix.model.User;
import com.norlarix.model.experiment.Experiment;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.json.JsonObject;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UrlRouter {

    /**
     * Returns true only when routeUrl handled the link. A null activity, an unparseable URL or an
     * unrecognised action all return false. An app-only URL is not routed here: it is reported to
     * the caller by throwing UrlRoutingException.
     */
    public static boolean handleUrl(String url, PVActionBarActivity activity, boolean sharingEntity) throws UrlRoutingException {
        if (null == activity) {
            return false;
        }

        if (null != url && url.startsWith("norlarix:")) {
            url = "http" + url.substring(8);
        }

        URL aUrl = null;
        // A malformed URL is only logged, and aUrl stays null, so the method falls through to
        // return false.
        try {
            aUrl = new URL(url);
        } catch (MalformedURLException e) {
            Logger.errorCaller(e);
        }

        if (null != aUrl && !TextUtils.isEmpty(aUrl.getProtocol())) {
            if (UrlBuilder.isAppOnlyUrl(aUrl)) {
                String originUrl = null;
                // The exception is thrown only if the URL also converts to a URI; on
                // URISyntaxException originUrl stays null and the method returns false without
                // throwing.
                try {
                    originUrl = aUrl.toURI().toString();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (null != originUrl) {
                    throw new UrlRoutingException(url);
                }
            } else {
                return routeUrl(aUrl, activity, sharingEntity);
            }
        }
        return false;
    }

    /**
     * Entity resolution runs before the action switch, so any action that resolves to an entity
     * never reaches the screen actions below. The result means "a screen was or will be started",
     * not that loading succeeded, because the entity branches return true before their
     * asynchronous loads finish.
     */
    private static boolean routeUrl(URL url, final PVActionBarActivity activity, boolean sharingEntity) {
        if (null == activity) {
            return false;
        }

        Map<String, Object> deepLink = UrlBuilder.parseDeepLink(url.toString());
        if (null == deepLink) {
            return false;
        }

        String action = (String) deepLink.get("action");
        final Map params = (Map) deepLink.get("params");

        //analytics
        if (activity instanceof PVSplashActivity) {
            String svc = (String) params.get(".svc");
            AnalyticsTracker.trackNoOp(TextUtils.isEmpty(action) ? "" : action, TextUtils.isEmpty(svc) ? "unknown" : svc);
        }

        final Entity entity = resolveEntity(action, params);
        if (null != entity) {
            final Bundle args = new Bundle();
            if (sharingEntity) {
                args.putBoolean("SHARING_ENTITY_ON_START", true);
            }
            Response.Listener listener;
            // The same listener serves every entity type. When loading finishes it writes the
            // entity's key into the shared args and opens the top-picks screen, so the sharing
            // flag set above travels with it.
            listener = new Response.Listener<Entity>() {
                @Override
                public void onResponse(Entity response) {
                    args.putString("GA_TRACK_NAME", "notification");
                    args.putString("SHOW_ENTITY_ON_START", ModelFactory.toKeyString(response));
                    activity.startActivityWithBundle(PVTopPicksActivity.class, args);
                }
            };

            // Each model type has its own load method: load, refresh or populate. All of them get
            // the one listener, so the navigation is the same whatever type is loaded.
            if (entity instanceof SetModel) {
                SetModel set = (SetModel) entity;
                set.load(listener);
                return true;
            } else if (entity instanceof Collection2) {
                Collection2 collection = (Collection2) entity;
                collection.refresh(listener);
                return true;
            } else if (entity instanceof Thing) {
                Thing thing = (Thing) entity;
                thing.refresh(listener);
                return true;
            } else if (entity instanceof Contest) {
                Contest contest = (Contest) entity;
                contest.load(listener);
                return true;
            } else if (entity instanceof Group) {
                Group group = (Group) entity;
                group.populate(listener);
                return true;
            } else if (entity instanceof GroupAnnouncement) {
                if (listener != null) {
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(entity);
                        }
                    });
                }
                return true;
            } else if (entity instanceof User) {
                // The signed-in user's own profile opens directly without a load. Any other user
                // is fetched first and then shown through the shared listener.
                if (AccountSession.isCurrentUser((User) entity)) {
                    activity.startActivityOfClass(PVUserProfileActivity.class);
                    return true;
                } else {
                    ((User) entity).loadUser(listener);
                    return true;
                }
            } else {
                // An entity of an unhandled type stops routing here with false; it does not fall
                // through to the action switch.
                Logger.errorCaller("Entity type is not supported");
                return false;
            }
        }

        // Stays false for "hashtag", for unknown actions, and for "login"/"register" when a
        // session already exists, so the caller can tell the link was not acted on.
        boolean processed = false;
        if ("home".equals(action)) {
            activity.startActivityOfClass(PVTopPicksActivity.class);
            processed = true;
        } else if ("splash".equals(action)) {
            activity.startActivityOfClass(PVTopPicksActivity.class);
            processed = true;
        } else if ("splash.topic".equals(action)) {
            activity.startActivityOfClass(PVTopPicksActivity.class);

            processed = true;
        } else if ("activity".equals(action)) {
            activity.startActivityOfClass(PVActivityActivity.class);

            processed = true;
        } else if ("app".equals(action)) {
            activity.startActivityOfClass(PVInspirationCreateActivity.class);

            processed = true;
        } else if ("shop.browse".equals(action)) {
            activity.startActivityOfClass(PVShopActivity.class);
            processed = true;
        } else if ("shop".equals(action)) {
            // Only non-empty keys with non-empty string values are copied. The filter bundle is
            // attached only if something survived, otherwise the shop starts with null extras.
            Bundle bundle = new Bundle();
            Set<String> mapKeys = params.keySet();

            for (String key : mapKeys) {
                if (null != key && key.length() > 0) {
                    String value = (String) params.get(key);
                    if (null != value && value.length() > 0) {
                        bundle.putString(key, value);
                    }
                }
            }

            Bundle extras = null;
            if (bundle.size() > 0) {
                extras = new Bundle();
                extras.putBundle("SHOP_FILTER_PARAMS", bundle);
            }
            activity.startActivityWithBundle(PVShopActivity.class, extras);
            processed = true;
        } else if ("set.search".equals(action) || "search.sets".equals(action)) {
            Bundle bundle = new Bundle();
            Set<String> mapKeys = params.keySet();

            for (String key : mapKeys) {
                if (null != key && key.length() > 0) {
                    String value = (String) params.get(key);
                    if (null != value && value.length() > 0) {
                        bundle.putString(key, value);
                    }
                }
            }

            Bundle extras = new Bundle();
            extras.putString("GA_TRACK_NAME", "notification");
            extras.putBundle("SHOW_SET_SEARCH_QUERY_PARAMS_ON_START", bundle);
            activity.startActivityWithBundle(PVTopPicksActivity.class, extras);

            processed = true;
        } else if ("account.sharing".equals(action)) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("START_SHOW_ACCOUNT_SETTINGS", true);
            activity.startActivityWithBundle(PVUserProfileActivity.class, bundle);

            processed = true;
        } else if ("mailbox".equals(action)) {
            activity.startActivityOfClass(PVMessageActivity.class);
            processed = true;
        } else if ("mailbox.view".equals(action)) {
            Bundle bundle = new Bundle();
            // The contact is passed only when it is someone other than the signed-in user, so a
            // link to one's own id opens the plain mailbox.
            String userId = (String) params.get("contact_id");
            if (!TextUtils.isEmpty(userId) && !userId.equals(AccountSession.getCurrentUserId())) {
                bundle.putString("MAIL_BOX_VIEW_PARTICIPANT_ID", userId);
            }
            activity.startActivityWithBundle(PVMessageActivity.class, bundle);

            processed = true;
        } else if ("login".equals(action)) {
            if (!AccountSession.isLoggedIn()) {
                activity.startActivityOfClass(PVUserProfileActivity.class);
                processed = true;
            }
        } else if ("register".equals(action)) {
            if (!AccountSession.isLoggedIn()) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("SHOW_REGISTER", true);
                activity.startActivityWithBundle(PVUserProfileActivity.class, bundle);
                processed = true;
            }
        } else if ("feedback".equals(action)) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("START_FEEDBACK_EMAIL", true);
            activity.startActivityWithBundle(PVTopPicksActivity.class, bundle);
            processed = true;
        } else if ("hashtag".equals(action)) {
            Logger.debugCaller("hashtag is not supported in this version yet.");
        } else if ("experiment.set".equals(action)) {
            // The request gets a copy of all link params. On success and on failure alike the
            // experiments are re-fetched and the user lands on top picks with a snackbar message;
            // processed is set right away, before either callback runs.
            JsonObjectRequest.request(action, new HashMap<String, String>(params),
                    new Response.Listener<JsonObject>() {
                        @Override
                        public void onResponse(JsonObject response) {
                            Experiment.fetchExperiments();
                            String value = (String) params.get("value");
                            String msg = activity.getString(R.string.experiment_set, value);
                            Bundle bundle = new Bundle();
                            bundle.putString("SNACKBAR_MESSAGE", msg);
                            activity.startActivityWithBundle(PVTopPicksActivity.class, bundle);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Experiment.fetchExperiments();
                            String msg = activity.getString(R.string.experiment_set_failed);
                            Bundle bundle = new Bundle();
                            bundle.putString("SNACKBAR_MESSAGE", msg);
                            activity.startActivityWithBundle(PVTopPicksActivity.class, bundle);
                        }
                    });

            processed = true;
        }
        return processed;
    }

    /**
     * Resolves only links whose params contain "id". App-only, malformed and id-less links give
     * null. The same scheme rewrite as handleUrl is applied first.
     */
    public static Entity resolveEntityFromUrl(String url, boolean emailUrl) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        if (null != url && url.startsWith("norlarix:")) {
            url = "http" + url.substring(8);
        }

        URL aUrl = null;
        try {
            aUrl = new URL(url);
        } catch (MalformedURLException e) {
            Logger.errorCaller(e);
        }

        if (null != aUrl && !TextUtils.isEmpty(aUrl.getProtocol()) && !UrlBuilder.isAppOnlyUrl(aUrl)) {
            Map<String, Object> deepLink = UrlBuilder.parseDeepLink(aUrl.toString());
            if (null != deepLink && deepLink.containsKey("params")) {
                Map params = (Map) deepLink.get("params");
                if (null != params && params.containsKey("id")) {
                    return resolveEntity((String) deepLink.get("action"), params);
                }
            }
        }
        return null;
    }

    /**
     * Maps an action and its params to a model, mostly through ModelCache keyed by id plus
     * object_class. It returns null for unknown actions or a missing id. Only "profile" builds a
     * model outside the cache.
     */
    public static Entity resolveEntity(String action, Map<String, String> params) {
        Entity entity = null;

        JsonObject query = null;
        // "set" is checked outside the else-if chain below. It only prepares the query, and since
        // "set" matches none of those branches it reaches the final null-query check, which does
        // the cache lookup. An empty id returns null at once.
        if ("set".equals(action)) {
            String id = params.get("id");
            if (TextUtils.isEmpty(id)) {
                return entity;
            }

            query = new JsonObject().put("id", id)
                    .put("object_class", "set");
        }

        // For collections the object_class sent to the cache is "lookbook".
        if ("collection".equals(action)) {
            String id = params.get("id");
            if (!TextUtils.isEmpty(id)) {
                query = new JsonObject().put("id", id)
                        .put("object_class", "lookbook");
                entity = ModelCache.getInstance().getModel(query);
            }
        } else if ("thing".equals(action)) {
            String id = params.get("id");
            if (!TextUtils.isEmpty(id)) {
                query = new JsonObject().put("id", id)
                        .put("object_class", "thing");
                entity = ModelCache.getInstance().getModel(query);
            }
        } else if ("contest.show".equals(action) || "contest".equals(action)) {
            String id = params.get("id");
            if (!TextUtils.isEmpty(id)) {
                query = new JsonObject().put("id", id)
                        .put("object_class", "contest");
                entity = ModelCache.getInstance().getModel(query);
            }
        } else if ("group.announcements".equals(action)) {
            String id = params.get("id");
            if (!TextUtils.isEmpty(id)) {
                query = new JsonObject().put("id", id)
                        .put("object_class", "group");
                Group group = (Group) ModelCache.getInstance().getModel(query);
                // The announcement's id comes from the current time in milliseconds, not from the
                // link. The link's id only selects the group, which is attached to the
                // announcement.
                query = new JsonObject().put("id", Long.toString(System.currentTimeMillis()))
                        .put("object_class", "group-announcement");
                entity = ModelCache.getInstance().getModel(query);
                ((GroupAnnouncement) entity).setGroup(group);
            }
        } else if ("group.show".equals(action)) {
            String id = params.get("id");
            if (!TextUtils.isEmpty(id)) {
                query = new JsonObject().put("id", id)
                        .put("object_class", "group");
                entity = (Group) ModelCache.getInstance().getModel(query);
            }
        } else if ("profile".equals(action)) {
            // Missing values default to id "0" and name "". The signed-in user is reused when
            // either the id or the label matches; otherwise a new User is built from id, class and
            // name without a cache lookup.
            String id = params.get("id");
            if (TextUtils.isEmpty(id)) {
                id = "0";
            }
            String name = params.get("name");
            if (TextUtils.isEmpty(name)) {
                name = "";
            }

            User user = AccountSession.getCurrentUser();
            if (user != null && (id.equals(user.getEntityId()) || name.equals(user.getLabel()))) {
                entity = user;
            } else {
                query = new JsonObject().put("id", id)
                        .put("object_class", "user")
                        .put("name", name);
                entity = new User(query);
            }
        } else if (null != query) {
            entity = ModelCache.getInstance().getModel(query);
        }
        return entity;
    }

    /**
     * Thrown by handleUrl for app-only links and carries the normalised URL string, so the caller
     * can deal with it instead of routing it. The constructor is package-private, so only code in
     * this package creates it.
     */
    public static class UrlRoutingException extends Exception {
        public String url;

        UrlRoutingException(String url) {
            this.url = url;
        }
    }
}
