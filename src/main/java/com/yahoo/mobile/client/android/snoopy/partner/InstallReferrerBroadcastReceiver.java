/*
 * Handles the install referrer broadcast: it first hands the same intent to every receiver class
 * named in its own manifest meta-data, then stores the referrer in a private preferences file and,
 * when present, sets it as a global analytics parameter. PartnerManager reads the stored value
 * back from the same file and key when it is built.
 */
package com.yahoo.mobile.client.android.snoopy.partner;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.yahoo.mobile.client.android.snoopy.AnalyticsClient;

public class InstallReferrerBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = InstallReferrerBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without a "referrer" extra, or without a usable context, is ignored
        // entirely, forwarding included.
        if (null == intent || null == intent.getExtras() || !intent.getExtras().containsKey("referrer")
                || null == context || null == context.getApplicationContext()) {
            return;
        }
        // Forwarding runs before the preferences are opened, so other receivers still get the
        // broadcast when storing fails.
        forwardToReceivers(context, intent);

        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(
                "com.yahoo.mobile.client.android.snoopy.partner",
                Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }

        String referrer = intent.getExtras().getString("referrer");
        // apply writes asynchronously; if the extra is present but not a String, getString gives
        // null and putting null removes the key.
        sharedPreferences.edit().putString("INSTALL_REFERRER", referrer).apply();

        if (null != referrer) {
            AnalyticsClient.getInstance().setGlobalParam("referrer", referrer);
        }
    }

    // Passes the broadcast on to the receivers named in this receiver's "forward*" meta-data.
    private void forwardToReceivers(Context context, Intent intent) {
        try {
            ComponentName name = new ComponentName(context, getClass().getName());
            Bundle metaBundle = context.getPackageManager().getReceiverInfo(name, PackageManager.GET_META_DATA).metaData;
            if (null != metaBundle) {
                // Each key beginning with "forward" names a receiver class, built with its
                // no-argument constructor and called with the same context and intent; a failing
                // class is logged and skipped, and order follows the Bundle's key set.
                for (String key : metaBundle.keySet()) {
                    if (key.startsWith("forward")) {
                        String className = metaBundle.getString(key);
                        try {
                            Class<?> clazz = Class.forName(className);
                            BroadcastReceiver receiver = (BroadcastReceiver) clazz.newInstance();
                            receiver.onReceive(context, intent);
                        } catch (Exception e) {
                            Log.w(TAG, "Exception in forwarding to receiver");
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Exception in forwarding broadcast", e);
        }
    }
}
