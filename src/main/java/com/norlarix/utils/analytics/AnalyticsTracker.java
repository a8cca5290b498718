/*
 * Turns user actions, screen changes, push opens and clipper, camera, onboarding, search, drawer
 * and security events into analytics calls. Most methods build a JsonObject of params and pass it
 * to BeaconSender.enqueueBeacon, which batches beacons into URL requests; others send a Google
 * Analytics event through GoogleAnalyticsWrapper, alone or in addition. initialize has to run
 * before any event or screen method, because GoogleAnalyticsWrapper creates its tracker there and
 * uses it afterwards without a null check. Engagement and share methods also feed AppRater, and
 * user identity goes to crash reporting through UserAttributes.
 */
package com.norlarix.utils.analytics;

import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.norlarix.SnoopyEnvironment;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.BaseDrawerActivity;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.model.Collection2;
import com.norlarix.model.Entity;
import com.norlarix.model.PVOnboardingTopic;
import com.norlarix.model.SetModel;
import com.norlarix.model.Thing;
import com.norlarix.model.User;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.AppRater;
import com.norlarix.utils.DeviceInfo;
import com.norlarix.utils.Logger;
import com.norlarix.utils.UrlBuilder;
import com.norlarix.utils.json.JsonObject;
import com.urbanairship.push.PushMessage;
import com.yahoo.mobile.client.android.snoopy.YSNSnoopy;

import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static facade that fans each app event out to Google Analytics, the beacon queue, or both; it
 * keeps no state except the last page name passed to trackPageView.
 */
public class AnalyticsTracker {
    /**
     * Last name passed to trackPageView. It is null until the first call and is only ever
     * replaced, never cleared, so returning to the same page name sends nothing.
     */
    private static String currentPageName;
    
    /**
     * Crash reporting starts only in non-debuggable builds. UserAttributes skips its calls on the
     * same condition, so device_info is recorded only where the crash reporter runs.
     */
    public static void initialize(PVApplication application) {
        if (!PVApplication.isDebuggable()) {
            io.fabric.sdk.android.Fabric.with(application, new com.crashlytics.android.Crashlytics());
        }
        UserAttributes.setUserProperty("device_info", DeviceInfo.getDeviceDescription());
        
        GoogleAnalyticsWrapper.initialize(application);
        
        // Starts the YSNSnoopy instance that trackPageView later logs screen views to.
        YSNSnoopy.getInstance().start("SNOOPY_ID_1", "SNOOPY_ID_2", "SNOOPY_ID_3", SnoopyEnvironment.environment,
            application);
        
    }
    
    public static void setVisitorId(String id) {
        UserAttributes.setUserProperty("visitor_id", id);
    }
    
    /**
     * A null or empty userId is handled as a logout and sends logout; any other value sends login,
     * so calling this twice with the same id sends two login events.
     */
    public static void onUserChanged(String userId) {
        GoogleAnalyticsWrapper.ignoreUserId(userId);
        
        UserAttributes.setUserId(userId);
        
        if (TextUtils.isEmpty(userId)) {
            // logged out: clear the analytics opt-out
            GoogleAnalyticsWrapper.setOptOut(false);
            GoogleAnalyticsWrapper.sendEvent("logout", "", "", 0);
        }else {
            GoogleAnalyticsWrapper.sendEvent("login", "", "", 0);
        }
    }
    
    public static void trackNavigation(String action, String label) {
        GoogleAnalyticsWrapper.sendEvent("navigation", action, label, 0);
    }
    
    /**
     * Only the six actions listed in isEngagementAction count as significant for AppRater, but
     * every action still produces a GA engagement event. action must be non-null because
     * isEngagementAction calls equals on it.
     */
    public static void trackEngagement(String action, String label) {
        if (isEngagementAction(action)) {
            AppRater.onSignificantEvent();
        }
        GoogleAnalyticsWrapper.sendEvent("engagement", action, label, 0);

    }
    
    public static void trackClick(String gaAction, String objectLabel) {
        GoogleAnalyticsWrapper.sendEvent("click", gaAction, objectLabel, 0);
    }
    
    public static void trackShare(String objectLabelGA, Entity entity, Map<String, String> props) {
        // The GA label always uses the fixed prefix setcreated, whatever the entity type; the
        // beacon URL comes from entity.buildHttpUrl with the same objectLabelGA.
        GoogleAnalyticsWrapper.sendEvent("engagement", String.format("share%s", objectLabelGA),
                String.format("%s-%s", "setcreated", entity.getEntityId()), 0);
        BeaconSender.trackUrlEvent("publish-share", entity.buildHttpUrl(objectLabelGA), props);
    }
    
    /**
     * Sends the outbound beacon and the analytics event, only when an outbound URL exists.
     */
    public static void trackOutboundLink(Thing thing, String type, String lc) {
        JsonObject beaconParams = new JsonObject();
        // lc is recorded as track_id exactly as given; buildOutboundUrl uses it only to tag cpa
        // linkouts.
        beaconParams.put("track_id", lc);
        beaconParams.put("src", String.format("m_thing_%s", thing.getEntityId()));
        // An empty or null type becomes unknown for both the beacon track field and the GA event
        // label.
        if (TextUtils.isEmpty(type)) {
            type = "unknown";
        }
        beaconParams.put("track", type);
        beaconParams.put("tid", thing.getEntityId());
        beaconParams.put("orighost", thing.getHost());
        Thing.RevenueAttributes attrs = thing.getRevenueAttributes();
        // The token is added only for cpc revenue attributes, whereas trackCpcView adds any
        // non-empty token whatever the type.
        if (attrs != null && "cpc".equals(attrs.getType())) {
            beaconParams.put("cpc", attrs.getToken());
        }

        // buildOutboundUrl falls back to thing.getUrl() in most cases, so a thing with no url and
        // no usable revenue URL yields null here and all the params built above are discarded.
        URL outbound = AffiliateLinks.buildOutboundUrl(thing, lc);
        if (outbound != null) {
            beaconParams.put("url", outbound.toExternalForm());
            BeaconSender.enqueueBeacon("outbound", beaconParams);
            GoogleAnalyticsWrapper.sendEvent("outboundorg", outbound.getHost(), type, 0);
        }
    }

    /**
     * Queues one share beacon carrying the current user id and session token from AccountSession;
     * object_type is an empty string for entity types getObjectType does not map.
     */
    public static void trackShareEvent(String network, Entity entity, boolean explicit) {
        JsonObject params = new JsonObject();
        params.put("client", "android");
        params.put("network", network);
        params.put("share_type", explicit ? "explicit" : "implicit");
        params.put("object_type", getObjectType(entity));
        params.put("object_id", entity.getEntityId());
        params.put("user_id", AccountSession.getCurrentUserId());
        params.put("session_id", AccountSession.getSessionToken());
        BeaconSender.enqueueBeacon("share", params);
    }

    /**
     * One press sends a GA engagement event labelled objectType-id, queues a share-press URL
     * beacon with lc, then queues the explicit share beacon through trackShareEvent, so two
     * beacons result; it also counts as a significant event for AppRater.
     */
    public static void trackSharePress(String network, Entity entity, String shareUrl, String listContext) {
        String objectType = getObjectType(entity);
        GoogleAnalyticsWrapper.sendEvent("engagement", String.format("share%s", network),
                String.format("%s-%s", objectType, entity.getEntityId()), 0);
        Map<String, String> params = new HashMap<String, String>();
        params.put("lc", listContext);
        BeaconSender.trackUrlEvent("share-press", shareUrl, params);
        trackShareEvent(network, entity, true);
        AppRater.onSignificantEvent();
    }

    public static void trackClipperInvoked() {
        JsonObject beaconParams = new JsonObject();
        BeaconSender.enqueueBeacon("clipper-invoked", beaconParams);
    }

    public static void trackClipperCancelled() {
        JsonObject beaconParams = new JsonObject();
        BeaconSender.enqueueBeacon("clipper-cancelled", beaconParams);
    }

    public static void trackClipperFailure(String reason, URL url, Integer numSelected, Long scrapeTime, Long apiTime) {
        // An empty or null reason throws IllegalArgumentException before anything is queued; each
        // of the other arguments is left out of the beacon when null.
        Preconditions.checkArgument(!TextUtils.isEmpty(reason));

        JsonObject beaconParams = new JsonObject().put("reason", reason);
        if (url != null) {
            beaconParams.put("origin", url.getHost());
        }
        if (numSelected != null) {
            beaconParams.put("num-selected", numSelected);
        }
        if (scrapeTime != null) {
            beaconParams.put("scrape-time-ms", scrapeTime);
        }
        if (apiTime != null) {
            beaconParams.put("api-time-ms", apiTime);
        }
        BeaconSender.enqueueBeacon("clipper-failure", beaconParams);
    }

    public static void trackClipperSuccess(URL url, int numSelected, long scrapeTime, long apiTime) {
        // Unlike trackClipperFailure, the count and both times are primitives and are always sent;
        // only origin is optional.
        JsonObject beaconParams = new JsonObject().putNumber("num-selected", numSelected)
                .putNumber("scrape-time-ms", scrapeTime)
                .putNumber("api-time-ms", apiTime);
        if (url != null) {
            beaconParams.put("origin", url.getHost());
        }
        BeaconSender.enqueueBeacon("clipper-success", beaconParams);
    }

    public static void trackCamInitiation(String pageName) {
        BeaconSender.enqueueBeacon("cam-initiation", new JsonObject().put("location", pageName));
    }

    public static void trackCamSourceSelection(String pageName, String source) {
        BeaconSender.enqueueBeacon("cam-src-selection", new JsonObject().put("location", pageName).put("source", source));
    }

    public static void trackCamCompletion(String pageName, String source) {
        BeaconSender.enqueueBeacon("cam-completion", new JsonObject().put("location", pageName).put("source", source));
    }

    /**
     * SetModel maps to set, Thing to thing, Collection2 to collection and User to user; any other
     * type, and null since instanceof is false for null, gives an empty string.
     */
    public static String getObjectType(Entity entity) {
        String objectLabel = "";
        if (entity instanceof SetModel) {
            objectLabel = "set";
        }else if(entity instanceof Thing){
            objectLabel = "thing";
        }else if(entity instanceof Collection2){
            objectLabel = "collection";
        }else if (entity instanceof User) {
            objectLabel = "user";
        }
        return objectLabel;
    }
    
    /**
     * Same signature as the other track methods but records nothing.
     */
    public static void trackNoOp(String action, String label) {
        //no op
    }

    /**
     * Records a page view only when the name differs from the last one, so repeated calls with the
     * same name do nothing; a null name with no previous one is still sent.
     */
    public static void trackPageView(String pageName) {
        // A null pageName after a non-null one is also sent, because equals(null) is false.
        if(currentPageName == null || !currentPageName.equals(pageName)){
            GoogleAnalyticsWrapper.sendScreen(pageName);
            YSNSnoopy.getInstance().logScreenView(pageName, true);
            currentPageName = pageName;
        }
    }
    
    /**
     * Sends locally held GA hits and the queued beacons now instead of waiting for the 500 ms
     * timer; a timer already posted later finds the queue empty and returns, unless new beacons
     * arrived meanwhile.
     */
    public static void flushPending() {
        GoogleAnalyticsWrapper.dispatch();
        BeaconSender.flush();
    }

    public static void setOptOut(boolean value) {
        GoogleAnalyticsWrapper.setOptOut(value);
    }

    public static void trackPushReceived(PushMessage message) {
        BeaconSender.trackPushMessage("pn-received", message);
    }

    public static void trackDeepLinkPush(JsonObject payload) {
        JsonObject deepLink = payload.getJsonObject("ds");
        // Only payloads whose ds object holds a non-empty action are tracked; the deep link is
        // rebuilt into a URL from action and params and used both as the beacon URL and as the GA
        // label.
        if (deepLink != null && !TextUtils.isEmpty(deepLink.getString("action"))) {
            URL url = UrlBuilder.buildDefaultUrl(deepLink.getString("action"), deepLink.getJsonObject("params"));
            BeaconSender.trackUrlEvent("app-open-push-ds", url.toString(), null);
            GoogleAnalyticsWrapper.sendEvent("pushnotification", "ds", url.toString(), 0);
        }
    }

    public static void trackUrlPush(String url, boolean validNorlarix) {
        // true gives beacon type app-open-push-url and false gives app-open-push, the same type
        // trackUnknownPush uses with an empty URL; the GA event is the same in both cases.
        if (validNorlarix) {
            BeaconSender.trackUrlEvent("app-open-push-url", url, null);
        } else {
            BeaconSender.trackUrlEvent("app-open-push", url, null);
        }
        GoogleAnalyticsWrapper.sendEvent("pushnotification", "url", url, 0);
    }

    public static void trackUnknownPush() {
        BeaconSender.trackUrlEvent("app-open-push", "", null);
        GoogleAnalyticsWrapper.sendEvent("pushnotification", "unknown", "", 0);
    }
    
    public static void trackPushEvent(JsonObject payload) {
        BeaconSender.enqueueBeacon("app-open-push-event", payload);
        GoogleAnalyticsWrapper.sendEvent("pushnotification", "event", payload.getString("id"), 0);
    }

    public static boolean trackBeaconUrl(String urlType, String url, Map<String, String> extras) {
        // Returns true when BeaconSender could read the URL as a short re-hosted path or as a deep
        // link, and false when the beacon was queued with only the extras.
        return BeaconSender.trackUrlEvent(urlType, url, extras);
    }

    @Deprecated
    public static void trackBeacon(String urlType, JsonObject params) {
        // An empty or null urlType is dropped silently; a null params is replaced by an empty
        // object in enqueueBeacon.
        if (!TextUtils.isEmpty(urlType)) {
            BeaconSender.enqueueBeacon(urlType, params);
        }
    }

    public static void trackLikeView(Entity entity, String listContext) {
        String objectType = getObjectType(entity);
        // The GA label is listContext-objectType, for example feed-set for a set liked in a feed
        // context, while the share and comment methods below put the entity id into their GA
        // labels.
        GoogleAnalyticsWrapper.sendEvent("interaction", "likeview", String.format("%s-%s", listContext, objectType), 0);
        BeaconSender.enqueueBeacon("like-view", new JsonObject().put("id", entity.getEntityId())
                .put("action", objectType)
                .put("lc", listContext));
    }

    public static void trackCommentView(Entity entity, String listContext) {
        // Only sets and collections send a GA navigation event; every entity still gets the
        // comment-view beacon.
        if (entity instanceof SetModel) {
            trackNavigation("opensetcomments", entity.getEntityId());
        } else if (entity instanceof Collection2) {
            trackNavigation("opencollectioncomments", entity.getEntityId());
        }
        String objectType = getObjectType(entity);
        BeaconSender.enqueueBeacon("comment-view", new JsonObject().put("id", entity.getEntityId())
                .put("action", objectType)
                .put("lc", listContext));
    }

    public static void trackShareView(Entity entity, String listContext) {
        String objectType = getObjectType(entity);
        trackClick("share", String.format("%s-%s", objectType, entity.getEntityId()));
        BeaconSender.enqueueBeacon("share-view", new JsonObject().put("id", entity.getEntityId())
                .put("action", objectType)
                .put("lc", listContext));
    }

    public static void trackCommentSent(Entity entity, String listContext) {
        String objectType = getObjectType(entity);
        BeaconSender.enqueueBeacon("comment-sent", new JsonObject().put("id", entity.getEntityId())
                .put("action", objectType)
                .put("lc", listContext));
    }
    
    private static boolean isEngagementAction(String action){
    	// Matching is exact and case-sensitive, so likeSet does not count.
    	return action.equals("commentset")
    			|| action.equals("commentcollection")
    			|| action.equals("likeset")
    			|| action.equals("likething")
    			|| action.equals("likecollection")
    			|| action.equals("followuser");
    }

    public static void trackOnboardingSkipped() {
        // enqueueBeacon substitutes an empty JsonObject for null, so this beacon carries only its
        // type.
        BeaconSender.enqueueBeacon("obt-s", (JsonObject)null);
    }
    
    public static void trackOnboardingTopicChosen(PVOnboardingTopic topic) {
        JsonObject params = new JsonObject();
        // tid and sid are each added only when the topic has them, so the beacon can go out with
        // no params.
        if (topic.getDisplayThing() != null) {
            params.put("tid", topic.getDisplayThing().getEntityId());
        }
        if (topic.getInitialSet() != null) {
            params.put("sid", topic.getInitialSet().getEntityId());
        }
        BeaconSender.enqueueBeacon("obt-c", params);
    }

    public static void trackOnboardingPicked(SetModel set, PVOnboardingTopic topic) {
        // A null set or topic throws NullPointerException before anything is queued; the topic ids
        // go under otid and osid here, next to the picked set_id.
        Preconditions.checkNotNull(set);
        Preconditions.checkNotNull(topic);

        JsonObject params = new JsonObject();
        params.put("set_id", set.getEntityId());
        if (topic.getDisplayThing() != null) {
            params.put("otid", topic.getDisplayThing().getEntityId());
        }
        if (topic.getInitialSet() != null) {
            params.put("osid", topic.getInitialSet().getEntityId());
        }

        BeaconSender.enqueueBeacon("obt-p", params);
    }

    public static void trackOnboardingOrigin(String origin) {
        Preconditions.checkNotNull(origin);
        BeaconSender.enqueueBeacon("obt-k", new JsonObject().put("origin", origin));
    }

    public static void trackFabCameraLaunch(Entity from) {
        Preconditions.checkNotNull(from);
        BeaconSender.enqueueBeacon("fab-launch-camera",
                new JsonObject().put("from_id", from.getEntityId()).put("from_type", getObjectType(from)));
    }

    public static void trackFabDraftsOpen(Entity from) {
        Preconditions.checkNotNull(from);
        BeaconSender.enqueueBeacon("fab-open-drafts",
                new JsonObject().put("from_id", from.getEntityId()).put("from_type", getObjectType(from)));
    }

    public static void trackFabCreateWith(Thing thing, int position, Entity from) {
        Preconditions.checkNotNull(thing);
        // thing and from must be non-null and position zero or more, otherwise nothing is queued.
        Preconditions.checkArgument(position >= 0);
        Preconditions.checkNotNull(from);
        BeaconSender.enqueueBeacon("fab-create-with", new JsonObject().put("thing_id", thing.getEntityId())
                .putNumber("position", position).put("from_id", from.getEntityId()).put("from_type", getObjectType(from)));
    }

    public static void trackFabEditorOpen(Entity from) {
        Preconditions.checkNotNull(from);
        BeaconSender.enqueueBeacon("fab-open-editor",
                new JsonObject().put("from_id", from.getEntityId()).put("from_type", getObjectType(from)));
    }

    public static void trackDrawerNav(BaseDrawerActivity.Section section) {
        Preconditions.checkNotNull(section);
        BeaconSender.enqueueBeacon("drawer-nav",
                new JsonObject().put("screen", section.name().toLowerCase(Locale.US)));
    }

    public static void trackSrpStart(String type) {
        Preconditions.checkArgument(!TextUtils.isEmpty(type));
        BeaconSender.enqueueBeacon("srp-start", new JsonObject().put("from", type));
    }

    public static void trackSrpClickEntity(String type, Entity entity, String input) {
        // The three srp-click methods share one beacon type and differ only in whether id, query
        // or nothing is added next to action and input.
        Preconditions.checkArgument(!TextUtils.isEmpty(type));
        Preconditions.checkNotNull(entity);
        Preconditions.checkNotNull(input);
        BeaconSender.enqueueBeacon("srp-click",
                new JsonObject().put("action", type).put("id", entity.getEntityId()).put("input", input));
    }

    public static void trackSrpClickQuery(String type, String query, String input) {
        Preconditions.checkArgument(!TextUtils.isEmpty(type));
        Preconditions.checkNotNull(query);
        Preconditions.checkNotNull(input);
        BeaconSender.enqueueBeacon("srp-click", new JsonObject().put("action", type).put("query", query).put("input", input));
    }

    public static void trackSrpClickInput(String type, String input) {
        Preconditions.checkArgument(!TextUtils.isEmpty(type));
        Preconditions.checkNotNull(input);
        BeaconSender.enqueueBeacon("srp-click", new JsonObject().put("action", type).put("input", input));
    }

    public static void trackCreateShortcut() {
        trackClick("create", "navigation");
        BeaconSender.enqueueBeacon("create-shortcut", (JsonObject)null);
    }

    public static void trackShopProductClick(Thing thing) {
        Preconditions.checkNotNull(thing);
        BeaconSender.enqueueBeacon("shp-prdct-clk", new JsonObject().put("thing_id", thing.getEntityId()));
    }

    public static void trackTemporalBack(PVActionBarActivity activity) {
        Logger.debugLog("BACK PRESSED ACTIVITY %s", activity.getPageNamePrefix());
        // This event and the hierarchical back event are the only GA events in this class sent
        // with value 1; all others send 0.
        GoogleAnalyticsWrapper.sendEvent("navigation", "temporalback", activity.getPageNamePrefix(), 1);
    }

    public static void trackHierarchicalBack(PVActionBarActivity activity) {
        Logger.debugLog("BACK PRESSED HIERARCHICAL %s", activity.getPageNamePrefix());
        GoogleAnalyticsWrapper.sendEvent("navigation", "hierarchicalback", activity.getPageNamePrefix(), 1);
    }

    /**
     * @param packageName - the package name of the app.
     */
    public static void trackCustomPermissionAudit(String packageName) {
        // A null packageName throws before anything is queued; trackOutdatedSecurityProvider uses
        // the same beacon type and is told apart by reason.
        Preconditions.checkNotNull(packageName);
        BeaconSender
                .enqueueBeacon(
                        "security-audit",
                        new JsonObject().put("reason",
                                "custom_permission").put("package",
                                        packageName));
    }

    public static void trackOutdatedSecurityProvider() {
        BeaconSender.enqueueBeacon("security-audit",
                new JsonObject().put("reason", "security_provider").put("err", "outdated"));
    }

    public static void trackFollow(User user, User followedUser) {
        // Both users must be non-null, since getEntityId is called on each without a prior check.
        BeaconSender.enqueueBeacon("follow", new JsonObject().put("user_id", user.getEntityId())
                .put("followed_id", followedUser.getEntityId()));
    }

    public static void trackInspirationListCreate(String name) {
        JsonObject params = new JsonObject();
        params.put("action", name);
        AnalyticsTracker.trackBeacon("inspiration-list-create", params);
    }

    public static void trackCpcView(Thing thing, String context) {
        Thing.RevenueAttributes attrs = thing.getRevenueAttributes();
        JsonObject beaconParams = new JsonObject();
        beaconParams.put("src", String.format("m_thing_%s", thing.getEntityId()));
        // context falls back to unknown when empty or null; the token is added for any revenue
        // type, not only cpc, as long as it is non-empty.
        beaconParams.put("context", TextUtils.isEmpty(context) ? "unknown" : context);
        beaconParams.put("tid", thing.getEntityId());
        if (attrs != null && !TextUtils.isEmpty(attrs.getToken())) {
            beaconParams.put("cpc", attrs.getToken());
        }
        BeaconSender.enqueueBeacon("cpc_view", beaconParams);
    }

}
