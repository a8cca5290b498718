/*
 * Builds, once per process, a snapshot of how the app was installed: whether it is a system app,
 * which partner installed it, partner and campaign IDs, and the stored install referrer.
 * getInstance creates the single instance on the first call from that call's application context
 * and log level; later calls get the same object whatever they pass. All values are read in the
 * constructor and kept final, so the getters only return cached results and never see later
 * changes to settings or preferences.
 */
package com.yahoo.mobile.client.android.snoopy.partner;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.yahoo.mobile.client.android.snoopy.AnalyticsClient.LogLevel;

public class PartnerManager {

    private static class PartnerInfo {
        String partnerId;
        String campaignId;
        String partnerName;
        String hsPart;
    }

    private static PartnerManager sInstance;

    private final boolean preInstalled;

    private final String installationPartner;

    private LogLevel logLevel = LogLevel.YSNLogLevelNone;

    private final PartnerInfo metaInfo;

    private final String installReferrer;

    private PartnerManager(final Context context, final LogLevel logLevel) {
        // Set before the checks below because checkPreInstalled and readInstallationPartner read
        // it to decide whether to log.
        this.logLevel = logLevel;
        this.preInstalled = this.checkPreInstalled(context);
        this.installationPartner = this.readInstallationPartner(context);
        this.metaInfo = this.readPartnerInfo(context);

        // Reads the file and key that InstallReferrerBroadcastReceiver writes; a referrer stored
        // after this point is not seen by this instance.
        if (null != context && null != context.getApplicationContext()) {
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(
                    "com.yahoo.mobile.client.android.snoopy.partner",
                    Context.MODE_PRIVATE);
            if (sharedPreferences == null) {
                installReferrer = null;
            } else {
                installReferrer = sharedPreferences.getString("INSTALL_REFERRER", null);
            }
        } else {
            installReferrer = null;
        }
    }

    public static synchronized PartnerManager getInstance(final Context context, final LogLevel logLevel) {
        // The context must be non-null, since getApplicationContext is called on it directly.
        if (null == sInstance) {
            sInstance = new PartnerManager(context.getApplicationContext(), logLevel);
        }
        return sInstance;
    }

    public boolean isPreInstalled() {
        // True for a system app or when the installation partner setting is exactly
        // "preinstalled"; that value counts as pre-installed, never as a partner install.
        return this.preInstalled || (this.installationPartner != null && ("preinstalled"
                .equals(this.installationPartner)));
    }

    public boolean isInstalledByPartner() {
        // Any partner value other than "preinstalled" counts: "abc" makes this true, while
        // "preinstalled" or no setting makes it false.
        return (this.installationPartner != null && (!"preinstalled".equals(this.installationPartner)));
    }

    public String getPartnerId() {
        // Null when readPartnerInfo found nothing: a null context, or a fallback package that is
        // missing or has no meta-data.
        return (null == this.metaInfo) ? null : this.metaInfo.partnerId;
    }

    public String getCampaignId() {
        return (null == this.metaInfo) ? null : this.metaInfo.campaignId;
    }

    public String getInstallReferrer() {
        return this.installReferrer;
    }

    /**
     * True when the app carries FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP; each missing context,
     * manager, package name or package info is logged as an error and gives false.
     */
    private boolean checkPreInstalled(final Context context) {
        boolean result = false;

        if (context == null) {
            Log.e("PartnerManager", "Can not get the context.");
        } else {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                Log.e("PartnerManager", "Can not get the packageManager from the context.");
            } else {
                String packageName = context.getPackageName();
                if (packageName == null) {
                    Log.e("PartnerManager", "Can not get the package name of the current application.");
                } else {
                    try {
                        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                        if (applicationInfo == null) {
                            Log.e("PartnerManager", "Can not get the ApplicationInfo of the current application.");
                        } else {
                            result = ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ||
                                    ((applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
                            if (this.logLevel.getValue() >= LogLevel.YSNLogLevelBasic.getValue()) {
                                Log.d("PartnerManager", "Is " + packageName + " pre-installed ? : " + result);
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e("PartnerManager", "Can not access the package information of the current application.", e);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Looks up the partner in secure settings under scope "installation." with the app's own
     * package name as key, giving null when no such setting exists or the context or package name
     * is missing.
     */
    private String readInstallationPartner(final Context context) {
        String partner = null;

        if (context == null) {
            Log.e("PartnerManager", "Can not get the context.");
        } else {
            String packageName = context.getPackageName();
            if (packageName == null) {
                Log.e("PartnerManager", "Can not get the package name of the current application.");
            } else {
                partner = PartnerSettings.getPartnerValue(context, "installation.", packageName);
                if (this.logLevel.getValue() >= LogLevel.YSNLogLevelBasic.getValue()) {
                    Log.d("PartnerManager", "Is " + packageName + " installed thanks to a partner ? : " +
                            (partner != null ? ("yes (" + partner + ")") : "no"));
                }
            }
        }

        return partner;
    }

    private PartnerInfo readPartnerInfo(final Context context) {
        PartnerInfo info = null;

        if (context == null) {
            Log.e("PartnerManager", "Can not get the context.");
        } else {
            info = new PartnerInfo();

            // Each value comes from secure settings under scope "meta." and is null when that
            // setting is absent.
            info.partnerId = PartnerSettings.getPartnerValue(context, "meta.", "partner_id");
            info.campaignId = PartnerSettings.getPartnerValue(context, "meta.", "campaign_id");
            info.partnerName = PartnerSettings.getPartnerValue(context, "meta.", "partner_name");
            info.hsPart = PartnerSettings.getPartnerValue(context, "meta.", "hspart");

            // Fall back to the meta-data of the locker application.
            if (null == info.partnerId && null == info.campaignId && null == info.partnerName && null == info.hsPart) {
                try {
                    PackageManager packageManager = context.getPackageManager();
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo("com.yahoo.android.locker",
                            PackageManager.GET_META_DATA);
                    // If that package has no meta-data, or is not installed as caught below, the
                    // result is null rather than a PartnerInfo with empty fields.
                    if (null == applicationInfo || null == applicationInfo.metaData) {
                        return null;
                    }

                    // These replace all four fields at once, and any key missing from the
                    // meta-data yields null.
                    info.partnerId = applicationInfo.metaData.getString("partner_id");
                    info.campaignId = applicationInfo.metaData.getString("campaign_id");
                    info.partnerName = applicationInfo.metaData.getString("partner_name");
                    info.hsPart = applicationInfo.metaData.getString("hspart");
                } catch (PackageManager.NameNotFoundException e) {
                    // The locker application is not installed
                    return null;
                }
            }
        }

        return info;
    }
}
