// Stand-in for the Facebook SDK 3.x (Session): there is no Facebook login here, so opening fails (CLOSED_LOGIN_FAILED) and no session is open unless a test builds one with the opened-session constructor; a login after such a session, as the Facebook login screen would, opens again for its user.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Fragment fragment) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }
    }

    public static final class NewPermissionsRequest {
        public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
        }
    }

    private static Session activeSession;

    private final List<StatusCallback> callbacks = new ArrayList<>();
    private SessionState state;
    private String accessToken;
    private Date expirationDate;
    private List<String> permissions;
    private String userId;
    // what Facebook granted the test's own session; kept when its token is cleared
    private String grantedToken;
    private Date grantedExpiration;
    private List<String> grantedPermissions;

    public Session(Context context) {
        // Always starts as CREATED; SDK 3.x loads a cached token here and may start as
        // CREATED_TOKEN_LOADED.
        state = SessionState.CREATED;
        permissions = Collections.emptyList();
    }

    /** Stand-in only: a session already OPENED with this token for the Facebook user (there is no login here to open one). */
    public Session(Context context, String accessToken, Date expirationDate, List<String> permissions, String userId) {
        state = SessionState.OPENED;
        this.accessToken = accessToken;
        this.expirationDate = expirationDate;
        this.permissions = Collections.unmodifiableList(new ArrayList<>(permissions));
        this.userId = userId;
        grantedToken = accessToken;
        grantedExpiration = expirationDate;
        grantedPermissions = this.permissions;
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    /** No token is cached here. */
    public static Session openActiveSessionFromCache(Context context) {
        return null;
    }

    public static Session openActiveSession(Activity activity, Fragment fragment, boolean allowLoginUI,
                                            StatusCallback callback) {
        // allowLoginUI is ignored and login is always tried; SDK 3.x returns null without opening
        // when login UI is not allowed and no token is cached.
        Session previous = getActiveSession();
        Session session = new Session(activity);
        if (callback != null) {
            session.addCallback(callback);
        }
        setActiveSession(session);
        session.logIn(previous);
        return session;
    }

    public void openForRead(OpenRequest openRequest) {
        if (openRequest.callback != null) {
            addCallback(openRequest.callback);
        }
        // Opens in any state, unlike SDK 3.x, which throws UnsupportedOperationException when a
        // session that is already open or opening is opened again.
        logIn(this);
    }

    /** No one can be asked here: the permissions stay as they are, as when the user declines. */
    public void requestNewReadPermissions(NewPermissionsRequest newPermissionsRequest) {
        // A session that is not open is passed over silently; SDK 3.x throws
        // UnsupportedOperationException when new permissions are asked for on such a session.
        if (isOpened()) {
            postState(SessionState.OPENED_TOKEN_UPDATED, null);
        }
    }

    /** No one can be asked here: the permissions stay as they are, as when the user declines. */
    public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
        if (isOpened()) {
            postState(SessionState.OPENED_TOKEN_UPDATED, null);
        }
    }

    public synchronized void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public synchronized void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        expirationDate = null;
        permissions = Collections.emptyList();
        if (!isClosed()) {
            postState(SessionState.CLOSED, null);
        }
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    /** The Graph "me" user of an open session a test opened, else null. */
    String getUserId() {
        return isOpened() ? userId : null;
    }

    /** Opens for the user of the test's own session with the token it was given, else fails. */
    private void logIn(Session given) {
        if (given == null || given.userId == null) {
            failLogin();
            return;
        }
        accessToken = given.grantedToken;
        expirationDate = given.grantedExpiration;
        permissions = given.grantedPermissions;
        userId = given.userId;
        grantedToken = accessToken;
        grantedExpiration = expirationDate;
        grantedPermissions = permissions;
        postState(SessionState.OPENED, null);
    }

    private void failLogin() {
        postState(SessionState.CLOSED_LOGIN_FAILED, new IOException("Facebook login is not available here"));
    }

    /** Sets the state now and tells the callbacks on the main thread, as after a login round trip. */
    private void postState(final SessionState newState, final Exception exception) {
        state = newState;
        final List<StatusCallback> toCall;
        synchronized (this) {
            toCall = new ArrayList<>(callbacks);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : toCall) {
                    callback.call(Session.this, newState, exception);
                }
            }
        });
    }
}
