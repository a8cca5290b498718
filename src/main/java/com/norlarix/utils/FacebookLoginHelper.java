/*
 * Runs a Facebook login through the SDK Session and reports one outcome to an AuthListener.
 * startLogin sets authorizeRequested and opens or reopens the active session with this object as
 * the status callback. Each state change lands in onSessionStateChanged, which first makes sure
 * the read permissions in requestedPermissions are granted and then asks for publish_actions. The
 * readAsked and publishAsked flags ensure each request is made once before a result is reported.
 * notifyResult reports only while authorizeRequested is set, clears it, and fetches the user
 * before calling the listener. The owner must forward its lifecycle calls to the methods at the
 * end, and saveState/restoreState carry the three flags across recreation.
 */
package com.norlarix.utils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.google.common.base.Joiner;
import com.norlarix.R;
import com.norlarix.model.experiment.Experiment;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class to handle Facebook Login and permissions needed
 */
public class FacebookLoginHelper implements Session.StatusCallback {

    /**
     * Default read set: "email" only.
     */
    private final static List<String> readPermissions;
    /**
     * Read set chosen when the birthday experiment bucket is "on".
     */
    private final static List<String> birthdayReadPermissions;
    private final static List<String> publishPermissions;
    static {
        List<String> permissions = new ArrayList<String>(1);
        permissions.add("email");
        readPermissions = Collections.unmodifiableList(permissions);

        permissions = new ArrayList<String>(2);
        permissions.add("email");
        permissions.add("user_birthday");
        birthdayReadPermissions = Collections.unmodifiableList(permissions);

        permissions = new ArrayList<String>(1);
        permissions.add("publish_actions");
        publishPermissions = Collections.unmodifiableList(permissions);
    }

    /**
     * The Facebook result
     *
     */
    public enum AuthResult {
        FBAuthFinishWithError,
        FBAuthFinishWithReadPermission,
        FBAuthFinishWithWritePermission
    }

    /**
     * A callback interface for returning the login result.
     */
    public interface AuthListener {
        public void onResult(AuthResult authResult, String accessToken, String userId, Date expirationDate);
    }

    private PVActionBarActivity activity;
    private Fragment fragment;
    private UiLifecycleHelper uiHelper;
    /**
     * Gates notifyResult so the listener hears only about logins started by startLogin (or
     * restored from state), and at most once per start.
     */
    private boolean authorizeRequested;
    private AuthListener listener;
    /**
     * Set when publish_actions has been requested; if the session comes back without it while set,
     * the user declined and a read-only result is reported.
     */
    private boolean publishAsked;
    /**
     * Set when extra read permissions have been requested; a second pass still missing them
     * reports an error instead of asking again.
     */
    private boolean readAsked;
    /**
     * Read permissions the session must hold; hasAllPermissions checks granted lists against this.
     */
    private List<String> requestedPermissions;


    /**
     * Create an instance of {@link FacebookLoginHelper}.
     * @param activity
     * @param fragment
     *            The fragment used to request permissions
     * @param listener
     *            A callback interface for reporting the login result
     */
    public FacebookLoginHelper(PVActionBarActivity activity, Fragment fragment,
            AuthListener listener) {
        super();
        this.activity = activity;
        this.fragment = fragment;
        this.listener = listener;
        this.uiHelper = new UiLifecycleHelper(this.activity, this);
        // Starts from the email-only set, and selectPermissions may widen it from the experiment
        // bucket.
        requestedPermissions = readPermissions;
        selectPermissions();
    }
    private void selectPermissions() {
        // Bucket "on" adds user_birthday; "off" or no matching bucket keeps the email-only set.
        if(Experiment.isBucketSelected("MOBILE::fb_birthday_permission_request", "on")) {
            requestedPermissions = birthdayReadPermissions;
        }
        else if(Experiment.isBucketSelected("MOBILE::fb_birthday_permission_request", "off")) {
            requestedPermissions = readPermissions;
        }
    }
    /**
     * SDK status callback; every state change is handled by onSessionStateChanged.
     */
    @Override
    public void call(Session session, SessionState state, Exception exception) {
        onSessionStateChanged(session, state, exception);
    }

    /**
     * session message from Facebook.
     * @param session
     * @param state
     * @param exception
     */
    public void onSessionStateChanged(final Session session, SessionState state, Exception exception) {

        // A fresh open and a token update, such as after a permission dialog, take the same path.
        if (state == SessionState.OPENED_TOKEN_UPDATED || state == SessionState.OPENED) {

            // Example: granted [email, public_profile] against requested [email] passes, because
            // extra grants are ignored.
            if (hasAllPermissions(session.getPermissions()) && exception == null) {
                if (!session.getPermissions().contains("publish_actions")) {
                    // Second pass without publish_actions means the publish dialog was declined,
                    // so the read-level result is reported and the flag is reset for the next
                    // login.
                    if (publishAsked) {
                        notifyResult(session, AuthResult.FBAuthFinishWithReadPermission);
                        publishAsked = false;
                    }
                    else {
                        //Already have "readPermission", and want "writePermission"
                        publishAsked = true;
                        // First pass with read permissions only asks for publish_actions; the
                        // answer comes back through this callback as another OPENED_TOKEN_UPDATED.
                        session.requestNewPublishPermissions(
                                new Session.NewPermissionsRequest(fragment, publishPermissions));
                    }
                }
                else {
                    //loged in with writePermission
                    Request.newMeRequest(session, new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            if (user != null && response.getError() == null) {
                                //linkAccount
                                linkAccount(session.getAccessToken(), user.getId(), session.getExpirationDate());
                                notifyResult(session, AuthResult.FBAuthFinishWithWritePermission);
                            }
                            else {
                                notifyResult(session, AuthResult.FBAuthFinishWithError);
                            }
                        }
                    }).executeAsync();
                }
            }
            else {
                AuthResult authResult;
                if (exception != null) {
                    // Even with an exception, an open session that holds all read permissions and
                    // a token still counts as a read-level result, and the account link is
                    // attempted in the background.
                    if (session.isOpened() && hasAllPermissions(session.getPermissions()) && session.getAccessToken() != null) {
                        authResult = AuthResult.FBAuthFinishWithReadPermission;
                        Request.newMeRequest(session, new Request.GraphUserCallback() {
                            @Override
                            public void onCompleted(GraphUser user, Response response) {
                                if (user != null && response.getError() == null) {
                                    //linkAccount
                                    linkAccount(session.getAccessToken(), user.getId(), session.getExpirationDate());
                                }
                            }
                        }).executeAsync();

                    }
                    else {
                        authResult = AuthResult.FBAuthFinishWithError;
                        // Any other failure shows the SDK message in a toast, with an empty string
                        // when the exception has no message.
                        ViewUtils.showToast(String.format(activity.getResources()
                                .getString(R.string.facebook_connect_error), exception
                                .getMessage() == null ? "" : exception.getMessage()),
                                Toast.LENGTH_LONG, activity);

                    }
                    // Both exception branches report, and the error path reports right after its
                    // toast.
                    notifyResult(session, authResult);
                }
                else {
                    // No exception but read permissions missing: ask once, and report an error if
                    // they are still missing on the next pass.
                    if (readAsked) {
                        authResult = AuthResult.FBAuthFinishWithError;
                        notifyResult(session, authResult);
                        readAsked = false;
                    }
                    else {
                        //More permissions(read) please
                        readAsked = true;
                        session.requestNewReadPermissions(
                                new Session.NewPermissionsRequest(fragment, requestedPermissions));
                    }
                }
            }

        }
        else if (state == SessionState.CLOSED) {
            // A closed session also clears its cached token, so the next startLogin has to log in
            // again.
            session.closeAndClearTokenInformation();
        }
        else if (state == SessionState.CLOSED_LOGIN_FAILED) {
            // A failed login without an exception reports nothing to the listener.
            if (exception != null) {
                ViewUtils.showToast(String.format(activity.getResources()
                        .getString(R.string.facebook_connect_error), exception
                        .getMessage() == null ? "" : exception.getMessage()),
                        Toast.LENGTH_LONG, activity);
                notifyResult(session, AuthResult.FBAuthFinishWithError);
            }
        }
        else {
            // Other states, such as opening, are only logged.
            Logger.debugCaller("process Session status " + state + " : " + session);
        }
    }

    /**
     * Returns false for a null granted list; otherwise true only when every requested permission
     * appears in the granted list.
     */
    private boolean hasAllPermissions(List<String> permissions) {
        if(permissions != null) {
            for(String permission: requestedPermissions) {
                if(!permissions.contains(permission)) {
                    //missing permission.
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Report Login result
     *
     * @param session
     *            Facebook Session will be used to request a graph user
     * @param result
     *            The authorize result
     */
    private void notifyResult(final Session session, final AuthResult result) {
        // Without a listener, or when no login was requested, the result is dropped and no beacon
        // is sent.
        if (listener != null && authorizeRequested) {
            //result of login request.
            List<String> permissions = session.getPermissions();
            // Granted permissions are joined with commas for the analytics beacon, with an empty
            // string when the list is null.
            String perm = permissions != null ? Joiner.on(",").join(permissions)
                    : "";
            AnalyticsTracker.trackBeacon("facebook-permission-request-result",
                    new JsonObject().put("result", result.name()).put(
                            "permissions", perm));

            // Cleared before the async request, so state changes that arrive meanwhile cannot
            // report a second result.
            authorizeRequested = false;
            Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    if (user != null && response.getError() == null) {
                        listener.onResult(result, session.getAccessToken(),
                                user.getId(), session.getExpirationDate());
                    }
                    else {
                        // If the user cannot be fetched, the listener gets an error with an empty
                        // user id, whatever result was passed in.
                        listener.onResult(AuthResult.FBAuthFinishWithError,
                                session.getAccessToken(), "", session.getExpirationDate());
                    }
                }
            }).executeAsync();
        }
    }

    /**
     * Link the FB account to PV user.
     *
     * @param userKey Facebook Session key
     * @param userId  Facebook User ID
     */
    private void linkAccount(final String userKey, final String userId, final Date expirationDate) {
        // Linking is skipped when any value is null or the token has already expired; the
        // expiration date itself is not sent.
        if (userKey == null || userId == null || expirationDate == null || expirationDate.before(new Date())) {
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("fb_sig_session_key", userKey);
        params.put("fb_sig_user", userId);
        // No listeners are passed, so the link response is not examined.
        JsonObjectRequest.post("fb-connect.link", params, null, null);
    }

    /**
     * Start Facebook Login.
     */
    public void startLogin() {
        // Marks that a result should be reported once the session settles.
        authorizeRequested = true;
        AnalyticsTracker.trackBeacon("facebook-permission-request", (JsonObject) null);

        //start Authorization
        Session session = Session.getActiveSession();
        // Creates and installs an active session on first use and attaches this object as its
        // callback.
        if (session == null) {
            session = new Session(activity);
            Session.setActiveSession(session);
            session.addCallback(this);
        }
        // A closed session is replaced by openActiveSession, which may show the login UI.
        if (session.isClosed()) {
            Session.openActiveSession(activity, fragment, true, this);
        }
        else if (!session.isOpened()) {
            // An unopened session opens for read with the selected permissions.
            Session.OpenRequest request = new Session.OpenRequest(fragment).setCallback(this).setPermissions(requestedPermissions);
            session.openForRead(request);
        } else{
            // An already open session is cleared and reopened, forcing a fresh login and
            // permission pass.
            session.closeAndClearTokenInformation();
            Session.openActiveSession(activity, this.fragment, true, this);
        }
    }

    /*** UI Lifecycle ***/
    /**
     * Restore the facebook publish permission request state.
     *
     * @param savedInstanceState
     *            The bundle to read the states from
     */
    public void restoreState(Bundle savedInstanceState) {
        // Flags are reset first, so a null Bundle gives a clean state.
        publishAsked = false;
        readAsked = false;
        authorizeRequested = false;
        if (savedInstanceState != null) {
            authorizeRequested = savedInstanceState.getBoolean(
                    "HAS_AUTHORIZE_VIA_FACEBOOK_REQUESTED_BUNDLE_KEY",
                    false);
            publishAsked = savedInstanceState.getBoolean("HAS_ASKED_PUBLISH_PERMISSION_BUNDLE_KEY",
                    false);
            readAsked = savedInstanceState.getBoolean("HAS_ASKED_READ_PERMISSION_BUNDLE_KEY", false);
        }
        // The SDK helper restores its own session state from the same Bundle.
        uiHelper.onCreate(savedInstanceState);
    }

    public void onResume() {
        uiHelper.onResume();
    }

    public void handleActivityResult(int requestCode,
            int resultCode, Intent data) {
        // Activity results have to reach the helper so the Session learns the outcome of the login
        // and permission dialogs.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Store the current facebook publish permission state in the {@link Bundle}.
     *
     * @param outState The bundle to store the states
     */
    public void saveState(Bundle outState) {
        uiHelper.onSaveInstanceState(outState);
        // Keys must match those read in restoreState.
        outState.putBoolean(
                "HAS_AUTHORIZE_VIA_FACEBOOK_REQUESTED_BUNDLE_KEY",
                authorizeRequested);
        outState.putBoolean("HAS_ASKED_PUBLISH_PERMISSION_BUNDLE_KEY",
                publishAsked);
        outState.putBoolean("HAS_ASKED_READ_PERMISSION_BUNDLE_KEY",
                readAsked);
    }

    public void onPause() {
        uiHelper.onPause();
    }

    public void onStop() {
        uiHelper.onStop();
    }

    public void onDestroy() {
        uiHelper.onDestroy();
    }
}
