/*
 * Keeps the app's idea of the signed-in account as static state. The current user comes from the
 * "l" cookie in the shared cookie manager, and the visitor id comes from the "se" session cookie;
 * each is cached in a static field after the first successful read. Many members read the user
 * through getCurrentUser, so clearing that field is what makes the next call read the cookies
 * again. logout and clearSessionState tear down the Facebook session, caches, preferences and
 * analytics identity, and logout also drops cookies. The remaining members store per-user push and
 * usage-data opt-outs as string sets in device preferences, show the login UI, and run the
 * sharing-service and OAuth connect flows with result callbacks.
 */
package com.norlarix.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Patterns;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.Session;
import com.norlarix.AppConfig;
import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.auth.AuthActionBarFragment;
import com.norlarix.app.auth.AuthFragment;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.widgets.OAuthDialog;
import com.norlarix.app.create.PVCreateActivity;
import com.norlarix.app.onboarding.PVOnboardingActivity;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.ExtServiceItem;
import com.norlarix.model.ModelCache;
import com.norlarix.model.Thing;
import com.norlarix.model.User;
import com.norlarix.model.experiment.Experiment;
import com.norlarix.model.share.ShareTarget;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.analytics.UserAttributes;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;
import com.norlarix.utils.sharing.PinterestShareManager;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccountSession {
	/**
	 * Preference key for the previous admin token. The token lives in device preferences rather
	 * than in memory, and both logout and clearSessionState remove it.
	 */
	private static String prevAdminTokenKey = "UserPrevAdminTokKey";
    /**
     * Compares against the cached or cookie-derived user, so on an empty cache this call may parse
     * the cookie and start a user load. It returns false whenever nobody is logged in.
     */
    public static boolean isCurrentUser(User item) {
    	return (getCurrentUser() != null && getCurrentUser().equals(item));
    }

    /**
     * Cache of the signed-in user. Null means either not read yet or logged out, and in both cases
     * getCurrentUser parses the cookie again until this is set.
     */
    private static User currentUser;

    /**
     * Builds the user lazily from the cookie. The parsed name/id object is tagged with
     * object_class "user" so ModelCache produces a User model, a load is started with no listener,
     * and analytics is told the user changed. When no usable cookie exists it returns null without
     * caching, so every call while logged out reads the cookies again.
     */
    public static User getCurrentUser() {
        if (currentUser != null) {
            return currentUser;
        }

        final JsonObject userObject = parseSessionCookie();
        if (userObject == null) {
            return null;
        }
        userObject.set("object_class", "user");
        currentUser = (User)ModelCache.getInstance().getModel(userObject);
        currentUser.loadUser((Response.Listener) null);
        AnalyticsTracker.onUserChanged(currentUser.getEntityId());
        return currentUser;
    }

    /**
     * Reads the cookies the manager holds for the app's base HTTP URL and looks for the "l"
     * cookie. It returns a JsonObject with user_name and user_id, or null at the first missing
     * piece: no manager, no cookie domain, no base URL, a URI or I/O error (both logged), or no
     * Cookie header. Only the first entry of the Cookie list is examined, split on "; " into
     * name=value fields.
     */
    private static JsonObject parseSessionCookie() {
        final NorlarixCookieManager cookieManager = NetworkSetup.getCookieManager();
        if (cookieManager == null) {
            return null;
        }

        // The domain string is only checked for null here and for being non-empty below. Cookies
        // are looked up by the base URL, not by this value.
        final String url = AppConfig.getCookieDomain();
        if (url == null) {
            return null;
        }

        URI uri = null;
        try {
            final URL baseUrl = UrlBuilder.buildHttpUrl("");
            if (baseUrl != null) {
                uri = baseUrl.toURI();
            }
        } catch (URISyntaxException ex) {
            Logger.errorCaller(ex);
        }
        if (uri == null) {
            return null;
        }

        Map<String, List<String>> httpCookies = null;
        try {
            httpCookies = cookieManager.get(uri, null);
        } catch (IOException ex) {
            Logger.errorCaller(ex);
        }
        if (httpCookies != null) {
            final List<String> cookies = httpCookies.get("Cookie");
            if (cookies != null && url.length() >= 1) {
                final String[] fields = cookies.get(0).split("; ");
                String value = null;
                String name = null;
                for (String field : fields) {
                    String[] pair = field.split("=");
                    name = pair[0];
                    // The "l" cookie holds the logged in user as key&value pairs
                    if (!TextUtils.isEmpty(name) && name.equals("l")) {
                        // A cleared cookie ("l=") splits into one element and counts as no user.
                        value = pair.length > 1 ? pair[1] : null;
                        if (!TextUtils.isEmpty(value)) {
                            String id = null;
                            String userName = null;
                            // The value is a flat list that alternates key and value, separated by
                            // "&". For "n&u1&id&42" the loop reads the pairs (n,u1) and (id,42),
                            // giving userName u1 and id 42. The bound length - 1 stops a trailing
                            // key that has no value from being read, and unknown keys are ignored.
                            final String[] userFields = value.split("&");
                            for (int j = 0; j < userFields.length - 1; j += 2) {
                                name = userFields[j];
                                value = userFields[j + 1];

                                if (name == null) {
                                    continue;
                                }
                                if (name.equals("n")) {
                                    userName = value;
                                } else if (name.equals("id")) {
                                    id = value;
                                }
                            }

                            // Both keys must be present and the id must be non-empty. A value with
                            // only "n", or with an empty "id", yields no user, and the outer loop
                            // moves on to any later field.
                            if (userName != null && id != null && id.length() > 0) {
                                final JsonObject loginResult = new JsonObject();
                                loginResult.put("user_name", userName);
                                loginResult.put("user_id", id);
                                return loginResult;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Drops only the in-memory cache and leaves the cookie untouched. The next getCurrentUser
     * therefore rebuilds the same user if the cookie is still present.
     */
    public static void clearCurrentUser() {
        currentUser = null;
    }

    /**
     * Logs the user out.
     */
    public static void logout() {
        // Uses the active Facebook session or, if there is none, one restored from the cache.
        // Stored token information is then cleared even when no session was opened in this
        // process, and the active session is set to null either way.
        Session session = Session.getActiveSession();
        if (session == null) {
            session = Session.openActiveSessionFromCache(PVApplication.getInstance());
        }
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
        Session.setActiveSession(null);

        // This cookie wipe is one of the two steps clearSessionState leaves out. getCurrentUser
        // and getSessionToken both read from these cookies.
        final NorlarixCookieManager cookieManager = NetworkSetup.getCookieManager();
        if (cookieManager != null) {
            cookieManager.clearAllCookies();
        }

        // Passes true here, the same flag setGcmEnabled passes when push is turned off; the
        // enabling path passes false.
        ViewUtils2.syncPushIds(PVApplication.getInstance(), true);
        // Refresh model cache to clear any cached user data
        ModelCache.getInstance().refresh();

        // Resetting this flag means a later tumblr connection shows the upsell dialog again
        // instead of quietly opting in to posting.
        DeviceInfo.putBooleanPref("TUMBLR_UP_SELL_PREF", false, 
        		PVApplication.getInstance());
        
        DeviceInfo.removePref("NOT_FIRST_TIME_SET_PUBLISHER", PVApplication.getInstance());
        PVCreateActivity.clearPreferences();
        UserAttributes.setUserId(null);
        AnalyticsTracker.setOptOut(false);
        AnalyticsTracker.onUserChanged(null);
        // The cache is nulled after the cookie wipe, so the next getCurrentUser consults the
        // cookie jar again instead of returning the old user.
        currentUser = null;
        Experiment.fetchExperiments();
        clearPrevAdminToken();
    }
    
    /**
     * Removes the stored token. It is called at the end of both logout and clearSessionState.
     */
    public static void clearPrevAdminToken() {
    	DeviceInfo.removePref(prevAdminTokenKey, 
        		PVApplication.getInstance());
    }
    
    public static String getPrevAdminToken() {
    	return DeviceInfo.getStringPref(prevAdminTokenKey, 
        		PVApplication.getInstance());
    }
    
    /**
     * Persists the token in device preferences, so it outlives the process until the next logout
     * or session clear.
     */
    public static void setPrevAdminToken(String token) {
    	DeviceInfo.putStringPref(prevAdminTokenKey, token, 
        		PVApplication.getInstance());
    }

    /**
     * In-memory cache of the visitor id. No member of this class resets it, not even logout or
     * clearSessionState.
     */
    private static String visitorId;

    /**
     * Passes the id to analytics only while the cache is empty. getVisitorId fills the cache as a
     * side effect, so the tracker receives the resolved id. If neither preferences nor the session
     * cookie hold an id, the tracker receives null and a later call tries again.
     */
    public static void ensureVisitorId() {
        if (visitorId == null) {
            getVisitorId();
            AnalyticsTracker.setVisitorId(visitorId);
        }
    }

    /**
     * Scans the same Cookie header as parseSessionCookie and returns the value of the first field
     * named key whose value is non-empty. A field must split into exactly two parts on "=":
     * "se=abc" yields "abc", while "se=" (one part) and "se=a=b" (three parts) are skipped.
     * Returns null when the manager, domain, base URL or header is missing, or when nothing
     * matches.
     */
    public static String getCookieValue(final String key) {
        final NorlarixCookieManager cookieManager = NetworkSetup.getCookieManager();
        if (cookieManager == null) {
            return null;
        }

        final String url = AppConfig.getCookieDomain();
        if (url == null) {
            return null;
        }

        URI uri = null;
        try {
            final URL baseUrl = UrlBuilder.buildHttpUrl("");
            if (baseUrl != null) {
                uri = baseUrl.toURI();
            }
        } catch (URISyntaxException ex) {
            Logger.errorCaller(ex);
        }
        if (uri == null) {
            return null;
        }

        Map<String, List<String>> httpCookies = null;
        try {
            httpCookies = cookieManager.get(uri, null);
        } catch (IOException ex) {
            Logger.errorCaller(ex);
        }
        if (httpCookies != null) {
            final List<String> cookies = httpCookies.get("Cookie");
            if (cookies != null && url.length() >= 1) {
                final String[] fields = cookies.get(0).split("; ");
                for (String field : fields) {
                    String[] pair = field.split("=");
                    if (pair.length == 2) {
                        String name = pair[0];
                        if (key.equals(name)) {
                            if (!TextUtils.isEmpty(pair[1])) {
                                return pair[1];
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The session token is the raw "se" cookie value, which getVisitorId parses as "&"-separated
     * key/value pairs.
     */
    public static String getSessionToken() {
        return getCookieValue("se");
    }

    /**
     * Resolves the visitor id in three steps: the static cache, then the VISITOR_ID_PREF
     * preference, then the "v" pair inside the session token. A token of "v&abc&t&1" gives "abc",
     * which is cached, saved to preferences and set as the visitor_id user property. Later calls
     * then stop at the first step.
     */
    public static String getVisitorId() {
        if (visitorId != null) {
            return visitorId;
        }
        // This local shadows the static field, which is why the assignments below name
        // AccountSession.visitorId explicitly.
        String visitorId = DeviceInfo.getStringPref("VISITOR_ID_PREF", PVApplication
                .getInstance().getApplicationContext());
        // A preference hit only refills the static cache. It does not set the visitor_id user
        // property again.
        if (visitorId != null) {
            AccountSession.visitorId = visitorId;
            return AccountSession.visitorId;
        }
        final String sessionToken = getSessionToken();
        if (sessionToken != null) {
            final String[] userFields = sessionToken.split("&");
            // Same pairwise walk as for the "l" cookie: index j is a key and j + 1 its value. A
            // trailing odd key is ignored, and a "v" with an empty value is passed over.
            for (int j = 0; j < userFields.length - 1; j += 2) {
                String key = userFields[j];
                String value = userFields[j + 1];
                if (key == null) {
                    continue;
                }
                if (key.equals("v") && !TextUtils.isEmpty(value)) {
                    DeviceInfo.putStringPref("VISITOR_ID_PREF", value, PVApplication
                            .getInstance().getApplicationContext());

                    AccountSession.visitorId = value;
                    UserAttributes.setUserProperty("visitor_id", AccountSession.visitorId);
                    return AccountSession.visitorId;
                }
            }
        }
        // With no cached, stored or cookie-held id, neither the field nor the preference is
        // filled, so the next call repeats the full lookup.
        return null;
    }

    /**
     * Null or empty input is rejected before the pattern runs. Otherwise the whole sequence must
     * match the platform's email pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Delegates with inline display, no forced registration and no message. The form therefore
     * appears inside the content frame when the activity has one, and as a dialog otherwise.
     */
    public static void requireLogin(PVActionBarActivity activity, PVActionBarActivity.LoginCallback callback) {
        /**
         * if a login is required and user is already logged in, then the
         * callback should be run immediately.
         */
        showAuthDialog(activity, callback, false, false, null);
    }

    /**
     * Show a dialog allowing user to log in with an existing account or create a new account.
     *
     * @param activity referencedActivity.
     * @param loginCallback call back that will be triggered after user logs in.
     * @param showFullscreen show as a dialog instead of inside the content frame.
     * @param forceShowRegister if true will force show registration form.
     * @param message message passed to the auth fragment shown inside the content frame.
     */
    public static void showAuthDialog(PVActionBarActivity activity, PVActionBarActivity.LoginCallback loginCallback,
            boolean showFullscreen, boolean forceShowRegister, String message) {
        // A logged-in user short-circuits the call: the callback runs synchronously and no UI is
        // shown.
        if (isLoggedIn()) {
            if (loginCallback != null) {
                loginCallback.onLoggedIn();
            }
            return;
        }
        // A null callback leaves whatever callback the activity already holds in place.
        if (loginCallback != null) {
            activity.setLoginCallback(loginCallback);
        }

        // The login form is chosen over registration only when a previous user name is stored, no
        // message is given and registration is not forced. For example, a device with a stored
        // name and a null message gets the login form, while passing any message switches to
        // registration.
        boolean showLoginForm = !TextUtils.isEmpty(getPreviouslyLoggedInUserName()) && TextUtils.isEmpty(message)
                && !forceShowRegister;
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Falls back to the dialog whenever the layout lacks content_frame, because the inline
        // path adds the fragment into that container. The message is handed only to the inline
        // fragment.
        boolean fullscreenDialog = showFullscreen || activity.findViewById(R.id.content_frame) == null;
        if (fullscreenDialog) {
            final AuthFragment authFragment = AuthFragment.newInstance(showLoginForm);
            authFragment.show(fragmentManager, "PVAuthDialogFragment");
        } else {
            final AuthActionBarFragment authFragment = AuthActionBarFragment.newInstance(
                    showLoginForm, message);
            // Adding the transaction to the back stack under the dialog tag lets the back key
            // remove the inline form.
            fragmentManager.beginTransaction()
                    // fragment open transition
                    .setTransition(4097)
                    .add(R.id.content_frame, authFragment)
                    .addToBackStack("PVAuthDialogFragment")
                    .commit();
        }
    }

    /**
     * Resolves through getCurrentUser, so on first use it can parse cookies and fill the cache.
     */
    public static boolean isLoggedIn() {
        return getCurrentUser() != null;
    }

    /**
     * Save user name of current user as the previously logged in user name.
     */
    public static void savePreviouslyLoggedInUser() {
        // Stores the user's label, not the id. Nothing is written when logged out or when the
        // label is empty, so an earlier stored name stays. This stored name is what makes
        // showAuthDialog open the login form.
        if (isLoggedIn()) {
            final User user = getCurrentUser();
            if (user != null && !TextUtils.isEmpty(user.getLabel())) {
                DeviceInfo.putStringPref("PREVIOUSLY_LOGGED_IN_USER_NAME",
                    user.getLabel(),
                    PVApplication.getInstance());
            }
        }
    }

    /**
     * Get the user name of the previously logged in user. If no user was previously logged in, return null.
     *
     * @return String of previous logged in user.
     */
    public static String getPreviouslyLoggedInUserName() {
        return DeviceInfo.getStringPref("PREVIOUSLY_LOGGED_IN_USER_NAME",
            PVApplication.getInstance());
    }

    /**
     * Receives true at once for a trusted user, or false when the user chooses to resend the
     * verification email.
     */
    public interface EmailConfirmCallback {
        void onEmailConfirmResult(boolean isEmailConfirmed);
    }

    /**
     * Trusted users pass straight through. Otherwise an alert offers to resend the verification
     * email, and only the positive button is handled: the callback is told false before the
     * request is sent, so callers learn the unconfirmed state without waiting for the network. A
     * toast then reports success, or the error message, using "Error" when no error object is
     * given.
     */
    public static void ensureConfirmedEmail(final PVActionBarActivity activity,
            final EmailConfirmCallback callback) {
        if (getCurrentUser().isTrusted()) {
            if (callback != null) {
                callback.onEmailConfirmResult(true);
            }
        } else {
            activity.showAlertDialog(
                    PVApplication.getInstance().getString(
                            R.string.missing_confirmed_email),
                    PVApplication.getInstance().getString(
                            R.string.confirm_email),
                    R.string.send,
                    R.string.cancel, true, true, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    if (callback != null) {
                                        callback.onEmailConfirmResult(false);
                                    }
                                    JsonObjectRequest.post("register.resend_email_verification",
                                            new HashMap<String, Object>(), new Response.Listener<JsonObject>() {

                                                @Override
                                                public void onResponse(JsonObject response) {
                                                    ViewUtils.showToast(
                                                            PVApplication.getInstance().getString(
                                                                    R.string.confirm_email_sent),
                                                            0,
                                                            activity);
                                                }
                                            }, new Response.ErrorListener() {

                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    ViewUtils.showToast(
                                                            (error == null ? "Error" : error
                                                                    .getMessage()),
                                                            1,
                                                            activity);
                                                }
                                            });
                                    break;
                            }
                        }
                    });
        }
    }

    /**
     * This and getGcmId only read preference strings; nothing in this class writes these two keys.
     */
    public static String getApid() {
        return DeviceInfo.getStringPref("apid", PVApplication.getInstance());
    }

    public static String getGcmId() {
        return DeviceInfo.getStringPref("gcmid", PVApplication.getInstance());
    }

    /**
     * Null when logged out; otherwise the entity id of the cached or cookie-derived user.
     */
    public static String getCurrentUserId() {
        User user = getCurrentUser();
        return user == null ? null : user.getEntityId();
    }

    /**
     * Preference key for the set of user ids that turned push notifications off on this device.
     * Membership in the set records the choice, so several accounts on one device keep separate
     * settings.
     */
    private static String gcmDisabledUsersKey = "PREF_GCM_TURNED_OFF_USER_ARRAY_JSON";

    /**
     * Re-applies a user's stored push choice rather than always enabling. A user in the disabled
     * set is switched off again, and anyone else gets push ids synced and notifications turned on.
     * A user with a null or empty id is logged and ignored.
     */
    public static void enableGcmForUser(User user) {
        if (user == null || user.getEntityId() == null || user.getEntityId().length() == 0) {
            Logger.errorCaller("Can not set GCM enable with empty user");
            return;
        }
        final String userId = user.getEntityId();
        final Set<String> disabledUsers = DeviceInfo.getStringSetPref(gcmDisabledUsersKey, PVApplication.getInstance());

        if (disabledUsers != null && disabledUsers.contains(userId)) {
            setGcmEnabled(false, user);
        } else {
            ViewUtils2.syncPushIds(PVApplication.getInstance(), false);
            setGcmEnabled(true, user);
        }
    }

    /**
     * False means not turned off, which is also the answer when nobody is logged in or the user
     * has no id.
     */
    public static boolean isGcmTurnedOff() {
        User user = getCurrentUser();
        if (user == null || user.getEntityId() == null || user.getEntityId().length() == 0) {
            return false;
        }
        final String userId = user.getEntityId();
        final Set<String> disabledUsers = DeviceInfo.getStringSetPref(gcmDisabledUsersKey, PVApplication.getInstance());
        boolean turnedOff = false;
        if (disabledUsers != null && disabledUsers.contains(userId)) {
            turnedOff = true;
        }
        return turnedOff;
    }

    /**
     * Applies the choice to the shared push manager first, then records it. Enabling removes the
     * id from the disabled set; disabling adds it, creating the set when none is stored. The set
     * is written back only when its membership changed, and push ids are synced in both branches,
     * with true on the disable path.
     */
    public static void setGcmEnabled(boolean enabled, User user) {
        if (user == null || user.getEntityId() == null || user.getEntityId().length() == 0) {
            Logger.errorCaller("Can not set GCM enable with empty user");
            return;
        }
        final String userId = user.getEntityId();
        com.urbanairship.UAirship.shared().getPushManager().setUserNotificationsEnabled(enabled);
        Set<String> disabledUsers = DeviceInfo.getStringSetPref(gcmDisabledUsersKey, PVApplication.getInstance());

        if (enabled) {
            if (disabledUsers != null && disabledUsers.contains(userId)) {
                disabledUsers.remove(userId);
                DeviceInfo.putStringSetPref(gcmDisabledUsersKey, disabledUsers, PVApplication.getInstance());
            }
            ViewUtils2.syncPushIds(PVApplication.getInstance(), false);
        } else {
            if (disabledUsers == null) {
                disabledUsers = new HashSet<String>();
            }
            if (!disabledUsers.contains(userId)) {
                disabledUsers.add(userId);
                DeviceInfo.putStringSetPref(gcmDisabledUsersKey, disabledUsers, PVApplication.getInstance());
            }
            ViewUtils2.syncPushIds(PVApplication.getInstance(), true);
        }
    }

    /**
     * Uses the same per-user membership scheme as the push key, here recording users who opted out
     * of usage data collection.
     */
    private static String appUsageDisabledUsersKey = "PREF_APP_USAGE_DATA_COLLECTION_DISABLED_USER_ARRAY_JSON";

    /**
     * Mirrors isGcmTurnedOff: false when logged out or without an id, and true only when the id is
     * in the stored set.
     */
    public static boolean isAppUsageDataDisabled() {
        User user = getCurrentUser();
        if (user == null || user.getEntityId() == null || user.getEntityId().length() == 0) {
            return false;
        }
        final String userId = user.getEntityId();
        final Set<String> disabledUsers = DeviceInfo.getStringSetPref(appUsageDisabledUsersKey, PVApplication.getInstance());
        boolean disabled = false;
        if (disabledUsers != null && disabledUsers.contains(userId)) {
            disabled = true;
        }
        return disabled;
    }

    /**
     * Applies the user's stored choice: a user already in the disabled set stays disabled, and
     * anyone else is set to enabled.
     */
    public static void applyStoredAppUsageDataCollection(User user) {
        // A user with a null or empty id is logged and skipped, so the tracker's opt-out stays as
        // it was.
        if (user == null || user.getEntityId() == null || user.getEntityId().length() == 0) {
            Logger.errorCaller("Can not set App Usage Data Collection with empty user");
            return;
        }
        final String userId = user.getEntityId();
        final Set<String> disabledUsers = DeviceInfo.getStringSetPref(appUsageDisabledUsersKey, PVApplication.getInstance());

        if (disabledUsers != null && disabledUsers.contains(userId)) {
            setAppUsageDataCollection(false, user);
        } else {
            setAppUsageDataCollection(true, user);
        }
    }

    /**
     * The tracker opt-out changes first and unconditionally, then the stored set is updated as in
     * setGcmEnabled: the id is removed when enabling and added when disabling, with a write only
     * if membership changed. logout and clearSessionState reset the opt-out to false without
     * touching this set, so applyStoredAppUsageDataCollection is what restores a user's stored
     * choice.
     */
    public static void setAppUsageDataCollection(boolean enabled, User user) {
        if (user == null || user.getEntityId() == null || user.getEntityId().length() == 0) {
            Logger.errorCaller("Can not set App Usage Data Collection with empty user");
            return;
        }
        final String userId = user.getEntityId();
        AnalyticsTracker.setOptOut(!enabled);
        Set<String> disabledUsers = DeviceInfo.getStringSetPref(appUsageDisabledUsersKey, PVApplication.getInstance());

        if (enabled) {
            if (disabledUsers != null && disabledUsers.contains(userId)) {
                disabledUsers.remove(userId);
                DeviceInfo.putStringSetPref(appUsageDisabledUsersKey, disabledUsers, PVApplication.getInstance());
            }
        } else {
            if (disabledUsers == null) {
                disabledUsers = new HashSet<String>();
            }
            if (!disabledUsers.contains(userId)) {
                disabledUsers.add(userId);
                DeviceInfo.putStringSetPref(appUsageDisabledUsersKey, disabledUsers, PVApplication.getInstance());
            }
        }
    }

    /**
     * The map is null on failure or when logged out. Otherwise it is keyed by service id, in the
     * order the server returned the services.
     */
    public interface SharingServicesCallback {
        void onSharingServicesLoaded(LinkedHashMap<String, ExtServiceItem> details);
    }

    /**
     * Requests the user's share services and builds a map holding only the services ShareTarget
     * recognises. A response without a "result" array yields an empty map, not null. A logged-out
     * caller gets null synchronously and no request is sent.
     */
    public static void loadSharingServices(final SharingServicesCallback callback) {
        final User user = getCurrentUser();
        if (user == null) {
            if (callback != null) {
                callback.onSharingServicesLoaded(null);
            }
            return;
        }
        final JsonObject req = new JsonObject();
        req.put("filter", "share");
        req.put("user_id", user.getEntityId());

        JsonObjectRequest.get("account.sharing", req,
                new Response.Listener<JsonObject>() {

                    @Override
                    public void onResponse(JsonObject response) {
                        final JsonArray result = response.getArray("result");
                        final LinkedHashMap<String, ExtServiceItem> map = new LinkedHashMap<String, ExtServiceItem>();
                        if (result != null) {
                            for (Object object : result) {
                                if (object != null && object instanceof JsonObject) {
                                    final ExtServiceItem service = new ExtServiceItem(
                                            (JsonObject) object);
                                    final String service_id = service.getService();
                                    if (ShareTarget.isKnownPlatform(service_id)) {
                                        map.put(service_id, service);
                                    }
                                    // This check is independent of the known-platform filter, so
                                    // the pinterest entry reaches PinterestShareManager even if
                                    // the map leaves it out.
                                    if ("pinterest".equals(service.getService())) {
                                        PinterestShareManager.setService(service);
                                    }
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onSharingServicesLoaded(map);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The message is chosen in order: a network error first, then the error's
                        // own message formatted into the reason string, then the generic text. The
                        // callback then receives null, as in the logged-out case.
                        String errorMessage = PVApplication.getInstance().getResources().getString(R.string.error_loading_sharing_settings);
                        if (ViewUtils.isNetworkError(false)) {
                            errorMessage = PVApplication.getInstance().getResources().getString(R.string.no_network_available);
                        } else if (error != null) {
                            errorMessage = String
                            .format(PVApplication
                                    .getInstance()
                                    .getString(
                                            R.string.error_loading_sharing_settings_with_reason),
                                            error.getMessage());
                        }
                        Logger.errorCaller(("error fetching share services: " + errorMessage));
                        ViewUtils.showToast(errorMessage, 1);
                        if (callback != null) {
                            callback.onSharingServicesLoaded(null);
                        }
                    }
                });

    }

    /**
     * success reports whether the service ended up authorized. It is false when the OAuth dialog
     * closed without a result.
     */
    public interface ServiceAuthCallback {
        void onServiceAuthResult(ExtServiceItem service, boolean success);
    }

    /**
     * An already authorized service reports success at once without a dialog, and a null service
     * returns without any callback. Otherwise an OAuthDialog loads the oauth.flow URL with "done"
     * set to the custom callback URI. Every result is delivered from the dismiss listener, so
     * nothing is reported until the dialog closes.
     */
    public static void connectSocialAccount(final PVActionBarActivity activity,
            ExtServiceItem service,
            ServiceAuthCallback callback) {
        if (service == null) {
            return;
        }
        if (service.isAuthorized()) {
            if (callback != null) {
                callback.onServiceAuthResult(service, true);
            }
            return;
        }
        String targetUrl;
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("service", service.getService());
        params.put("done", "x-oauthflow-chargepoint:callback");
        params.put(".out", "html_mobile");
        targetUrl = UrlBuilder.buildDefaultUrl("oauth.flow", params).toString();
        Logger.infoCaller("Popping a browser with the authorize URL : " + targetUrl);
        final OAuthDialog dialog = new OAuthDialog(activity, targetUrl,
                "x-oauthflow-chargepoint:callback");
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // A dismiss with no captured URI counts as failure. A captured URI counts as
                // connected only if its scheme is the custom callback scheme. Any other URI marks
                // the service unauthorized, and an error toast appears only when its path is one
                // of the two server end pages.
                final Uri result = dialog.getResultUri();
                if (result == null) {
                    if (callback != null) {
                        callback.onServiceAuthResult(service, false);
                    }
                } else {
                    boolean connected = result.getScheme().equals("x-oauthflow-chargepoint");
                    service.setAuthorized(connected);
                    if (!connected) {
                        if ("/cgi/oauth.done".equals(result.getPath())
                                || "/cgi/util.closewindow".equals(result.getPath())) {
                            Logger.errorCaller("uri : " + result);
                            ViewUtils.showToast("Error connecting to " + service.getDisplayName(),
                                    1,
                                    activity);
                        }
                    }
                    // A newly connected tumblr service passes the callback to the upsell flow,
                    // which reports later; every other result is reported here.
                    if (connected && "tumblr".equals(service.getService())) {
                        handleTumblrUpsell(activity, service, callback);
                    } else {
                        if (callback != null) {
                            callback.onServiceAuthResult(service, connected);
                        }
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * If the upsell flag is already set, posting is enabled again silently and success is
     * reported. Otherwise an alert offers posting, and the positive case falls through to default.
     * Both choices therefore report success, but only the positive one opts in.
     */
    private static void handleTumblrUpsell(final PVActionBarActivity activity,
            final ExtServiceItem service, final ServiceAuthCallback callback) {
        if (service == null) {
            return;
        }
        if (DeviceInfo.getBooleanPref("TUMBLR_UP_SELL_PREF",
                PVApplication.getInstance(),
                false)) {
            enableTumblrPosting(service);
            if (callback != null) {
                callback.onServiceAuthResult(service, true);
            }
        } else {
            activity.showAlertDialog(PVApplication.getInstance().getResources().getString(
                    R.string.account_connected),
                    PVApplication.getInstance().getResources().getString(R.string.tumblr_upsell),
                    R.string.try_it_now,
                    R.string.not_now,
                    true,
                    true,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    enableTumblrPosting(service);
                                default:
                                    if (callback != null) {
                                        callback.onServiceAuthResult(service, true);
                                    }
                            }
                        }
                    });
        }
    }

    /**
     * Marks the local item and fires the opt-in request with no listeners, so its outcome is not
     * observed. It then sets the upsell flag, so later connections skip the dialog until logout or
     * clearSessionState resets it.
     */
    private static void enableTumblrPosting(ExtServiceItem service) {
        service.setPostActivities(true);
        final Map<String, Object> optinParams = Collections.singletonMap(
                "optin_posting",
                (Object) service.getService());
        JsonObjectRequest.post("account.sharing",
                optinParams,
                null,
                null);
        DeviceInfo.putBooleanPref("TUMBLR_UP_SELL_PREF", true,
                PVApplication.getInstance());
    }

    /**
     * Does nothing when logged out; otherwise appends the item to the user's saved-things stream.
     */
    public static void addSavedItem(final Thing item) {
        User user = getCurrentUser();
        if (user != null) {
            user.getMyThingsStream().addItem(item);
        }
    }

    /**
     * A missing user or a missing stream each make this a no-op.
     */
    public static void removeSavedItem(final Thing item) {
        User user = getCurrentUser();
        if (user != null) {
            final EntityDataSource<Thing, DataSourceItem> savedItems = user.getMyThingsStream();
            if (savedItems != null) {
                savedItems.removeItem(item);
            }
        }
    }

    /**
     * Logs out before launching, so the onboarding screen starts with no user. NEW_TASK allows
     * starting from a non-activity context, and CLEAR_TASK removes the existing activities so back
     * cannot return to them.
     */
    public static void redirectToOnboarding(Context context) {
        AccountSession.logout();
        Intent intent = new Intent(context, PVOnboardingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
    
    /**
     * Switch to another user, identified by the user id.
     * @param userId id of the user to switch to.
     */
    public static void switchToUser(final PVActionBarActivity activity, final String userId) {
        // Sends "become" with the target id; only a response carrying ".user" counts as success.
        // On success, local session state is reset with cookies kept, the activity is told of the
        // login, and a reload request sets the application visible on success or not visible on
        // failure. A response without ".user" changes nothing, and a failed request is only logged
        // at debug level.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", userId);
        JsonObjectRequest.send("become", 
                params,
                new Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                        if (response.get(".user") != null) {
                            clearSessionState();
                            activity.onLoginSucceeded();
                            
                            JsonObjectRequest.reload(
                                    new Response.Listener<JsonObject>() {

                                        @Override
                                        public void onResponse(JsonObject response) {
                                            PVApplication.getInstance().setVisible(true);
                                        }
                                    },
                                    new Response.ErrorListener() {

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            PVApplication.getInstance().setVisible(false);
                                        }
                                    });
                        }
                    }},new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.debugCaller(error.getMessage());
                    }
        });
    }
    
    /**
     * Remove session related information without clearing the cookies.
     */
    public static void clearSessionState() {
        // Same teardown as logout except for two steps: cookies are kept and push ids are not
        // synced.
        Session session = Session.getActiveSession();
        if (session == null) {
            session = Session.openActiveSessionFromCache(PVApplication.getInstance());
        }
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
        Session.setActiveSession(null);

        // Refresh model cache to clear any cached user data
        ModelCache.getInstance().refresh();

        DeviceInfo.putBooleanPref("TUMBLR_UP_SELL_PREF", false, 
        		PVApplication.getInstance());
        
        DeviceInfo.removePref("NOT_FIRST_TIME_SET_PUBLISHER", PVApplication.getInstance());
        PVCreateActivity.clearPreferences();
        UserAttributes.setUserId(null);
        AnalyticsTracker.setOptOut(false);
        AnalyticsTracker.onUserChanged(null);
        // Nulling the cache makes the next getCurrentUser parse whatever "l" cookie is present at
        // that point rather than return the previous user.
        currentUser = null;

        Experiment.fetchExperiments();
        clearPrevAdminToken();
    }
}
