package com.norlarix.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.view.ViewConfiguration;

import de.greenrobot.event.EventBus;

import com.norlarix.AppConfig;
import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVSplashActivity;
import com.norlarix.app.deeplink.PVDeepLinkActivity;
import com.norlarix.app.external_share.PVExternalShareActivity;
import com.norlarix.app.gcd.NotificationListener;
import com.norlarix.model.User;
import com.norlarix.model.experiment.Experiment;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.AppRater;
import com.norlarix.utils.DeviceInfo;
import com.norlarix.utils.Logger;
import com.norlarix.utils.NetworkSetup;
import com.norlarix.utils.NetworkStatusReceiver;
import com.norlarix.utils.PVApiSigner;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.imagecache.ImageLoader;
import com.urbanairship.UAirship;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

/**
 * Application class that initializes the app's services.
 *
 */
public class PVApplication extends MultiDexApplication {
    /**
     * Set from onCreate; null until the application has been created.
     */
    private static PVApplication instance = null;
    /**
     * Recomputed by the lifecycle tracker from its resume and pause counts; starts true so the
     * first resume runs the resume branch.
     */
    private static boolean inForeground = true;
    /**
     * True after the last paused activity was splash, deep link or external share, or after the
     * flag above went true on a pause.
     */
    private static boolean showingExemptScreen = true;
    private com.android.volley.RequestQueue requestQueue;
    private Handler handler = null;
    private Runnable refreshTask;
    private boolean visible = false;

    private NetworkStatusReceiver sessionManager;
    
    /**
     * Use additions to PVActivity if possible.
     * @deprecated
     */
    @Deprecated
    public static PVApplication getInstance() {
        return instance;
    }

    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
    }

    /**
     * Counts resumes and pauses across all activities. The counts are equal only right after a
     * pause that balances every earlier resume.
     */
    private class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
        private int resumeCount;
        private int pauseCount;

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            // no-op
        }


        @Override
        public void onActivityStarted(Activity activity) {
            // no-op
        }

        @Override
        public void onActivityResumed(Activity activity) {
            resumeCount++;
            // Only acts while the flag is true, so after a resume leaves the counts unequal,
            // further resumes skip this block until a balancing pause sets the flag again.
            if (inForeground) {
                inForeground = (resumeCount == pauseCount);

                // Runs before the flag check below, so the first refresh is queued one minute
                // after the resume that flips the flag.
                PVApplication.this.startRefreshTimer();

                if (!inForeground) {
                    Logger.debugCaller("Norlarix is in foreground ....");
                    AppRater.onAppLaunched();
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) { 
            pauseCount++;
            // An activity that reports isLaunchingExternal keeps the flag false even when the
            // counts match, so the refresh timer and the analytics flush are skipped while it
            // hands off.
            inForeground = resumeCount == pauseCount
                    && ( !(activity instanceof PVActionBarActivity) || !((PVActionBarActivity) activity).isLaunchingExternal());
            if (inForeground) {
                PVApplication.this.stopRefreshTimer();

                AnalyticsTracker.flushPending();
                Logger.debugCaller("Norlarix is in background ....");

                // Reset here so the next paused screen decides the value again.
                showingExemptScreen = true;
            } else {
                // splash, deep link and external share screens count as exempt
                if (activity instanceof PVSplashActivity || activity instanceof PVDeepLinkActivity || activity instanceof PVExternalShareActivity) {
                    showingExemptScreen = true;
                } else {
                    showingExemptScreen = false;
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // no-op
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            // no-op
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // no-op
        }
    }

    public static boolean isDebuggable() {
        // Reads the static instance, so calling this before onCreate throws a
        // NullPointerException.
        return 0 != (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        // Posts the event only when the value changes, so repeated calls with the same value do
        // not fire it again.
        if (this.visible != visible) {
            this.visible = visible;
            EventBus.getDefault().post(new Events.ExperimentFlagEvent());
        }
    }

    public static com.android.volley.RequestQueue getRequestQueue(Context context) {
        // Requires a context whose application context is this class; any other type throws
        // ClassCastException.
        PVApplication app = (PVApplication) context.getApplicationContext();
        return app.requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        Logger.infoCaller("onCreate");

        setTheme(R.style.PVActivityTheme);

        // Created before initServices and the other setup steps, so requests queued during
        // onCreate have a queue.
        requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(this);

        initServices();

        AnalyticsTracker.initialize(this);

        // force the overflow menu to appear
        try {
            // Setting the private field to false makes the platform treat the device as having no
            // hardware menu key, so the action bar shows an overflow menu. Any reflection failure
            // only loses that menu, so it is ignored.
            ViewConfiguration config = ViewConfiguration.get(getApplicationContext());

            //noinspection JavaReflectionMemberAccess
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            // ignored
        }

        initUrbanAirship();

        // AppConfig, network and image setup run after Urban Airship starts and before the refresh
        // task and lifecycle callbacks exist.
        AppConfig.init(instance);

        instance.sessionManager = new NetworkStatusReceiver(instance);
        instance.sessionManager.startDetecting();

        NetworkSetup.init(instance);
        ImageLoader.init(instance);

        instance.handler = new Handler();
        // Reposts itself every 60 seconds until stopRefreshTimer removes it. With no signed-in
        // user it only reposts.
        instance.refreshTask = new Runnable() {
            @Override
            public void run() {
                User currentUser = AccountSession.getCurrentUser();
                if (currentUser != null) {
                    currentUser.refreshUnreadCounts(null);
                }

                instance.handler.postDelayed(this, 60 * 1000);
            }
        };

        // Registered after handler and refreshTask are set, because the tracker's first resume
        // calls startRefreshTimer.
        instance.registerLifecycleCallbacks();

        Experiment.fetchExperiments();

        com.obtatia.android.pdk.PDKClient.configureInstance(instance, ViewUtils.getString(R.string.PINTEREST_APPID));
        com.obtatia.android.pdk.PDKClient.getInstance().onConnect(instance);

        User user = AccountSession.getCurrentUser();

        sendPushTokensIfVersionChanged();
        initGooglePlayServices();

        // Track each package the check returns
        Map customPermissions = com.commonsware.cwac.security.PermissionUtils.checkCustomPermissions(this);
        if (customPermissions.size() != 0) {
            // Only the map's keys are used; each is cast to PackageInfo, and its package name is
            // recorded.
            for (PackageInfo packageInfo : (Set<PackageInfo>) customPermissions.keySet()) {
                AnalyticsTracker.trackCustomPermissionAudit(packageInfo.packageName);
            }
        }
    }

    /**
     * Resends push tokens when the app version has changed since the last launch.
     */
    private void sendPushTokensIfVersionChanged() {
        String lastVersion = DeviceInfo.getStringPref("LAST_APP_VERSION_INITED_PREF", this.getInstance());

        // A missing preference counts as a change, so a first launch also stores the version and
        // sends tokens.
        boolean lastVersionMatchesCurrent = (lastVersion != null && lastVersion.equals(DeviceInfo.getAppVersionName()));
        if (!lastVersionMatchesCurrent) {
            Logger.infoCaller("Setting lastVersionInited to : " + DeviceInfo.getAppVersionName());
            // Update the current version.
            DeviceInfo.putStringPref("LAST_APP_VERSION_INITED_PREF", DeviceInfo.getAppVersionName(), this.getInstance());

            // Send push tokens to backend.
            User user = AccountSession.getCurrentUser();
            Logger.infoCaller("Sending push tokens to backend");
            // Called even when no user is signed in, so the user passed may be null.
            AccountSession.enableGcmForUser(user);

        }
    }

    protected void initServices() {
        PVApiSigner.init();
    }

    protected void initGooglePlayServices() {
        com.google.android.gms.security.ProviderInstaller.installIfNeededAsync(this, new com.google.android.gms.security.ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
                // no-op
            }

            @Override
            public void onProviderInstallFailed(int errorCode, Intent intent) {
                AnalyticsTracker.trackOutdatedSecurityProvider();
            }
        });
    }

    /**
     * Initializes the Urban Airship library and registers the notification listener.
     */
    private void initUrbanAirship() {
        UAirship.takeOff(this,
                new com.urbanairship.AirshipConfigOptions.Builder().applyDefaultProperties(this).build(),
                new UAirship.OnReadyCallback() {
                    @Override
                    public void onAirshipReady(UAirship airship) {
                        // The flag passed here is the inverse of AccountSession.isGcmTurnedOff.
                        airship.getPushManager().setUserNotificationsEnabled(!AccountSession.isGcmTurnedOff());
                        // Register the notification listener
                        airship.getPushManager().setNotificationFactory(new NotificationListener(PVApplication.this));
                    }
                }
        );
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.debugCaller("low memory");
    }

    private void startRefreshTimer() {
        // Each call queues another copy. Only stopRefreshTimer removes every pending copy.
        handler.postDelayed(refreshTask, 60000);
    }

    private void stopRefreshTimer() {
        handler.removeCallbacks(refreshTask);
    }

    public NetworkStatusReceiver getSessionManager() {
        return sessionManager;
    }

    public void resetSession() {
        // Re-reads AppConfig without recreating the network receiver or the refresh task.
        AppConfig.init(this);
    }
}
