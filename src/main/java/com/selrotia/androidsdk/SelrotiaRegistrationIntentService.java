/*
 * Registers the device's current instance ID token with the customer stored in default shared
 * preferences, on the IntentService worker thread. It fetches the token for the configured sender
 * id. When a customer id is stored and the token differs from the stored one, it sends a remove
 * for the old token and an add for the new one through SelrotiaEventSender, then saves the new
 * token.
 */
package com.selrotia.androidsdk;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

/**
 * Associate device with user.
 */
public class SelrotiaRegistrationIntentService extends IntentService {

    private static final String TAG = "ZRegIntentService";

    public SelrotiaRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // Locking on this constant string makes the read, compare and store of the saved token
            // one step for every thread that locks the same string, so two runs cannot interleave
            // their events.
            synchronized (TAG) {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(SelrotiaConfig.getInstance().getSenderId(),
                        "GCM", null);
                String lastRegisteredToken = sharedPreferences.getString("z_registeredToken", null);
                String lastCustomerId = sharedPreferences.getString("z_customerId", null);

                // Without a stored customer id no event is sent, but the token is still saved
                // below.
                if (lastCustomerId != null && !token.equals(lastRegisteredToken)) {
                    // On a first registration no token is stored yet, so only the add is sent.
                    if (lastRegisteredToken != null) {
                        Log.d(TAG, "sending token remove event for token " + lastRegisteredToken + " and customer " + lastCustomerId);

                        try {
                            SelrotiaEventSender.getInstance(getApplicationContext()).removeToken(lastRegisteredToken, lastCustomerId);
                        } catch (SelrotiaTokenException e) {
                            Log.w(TAG, "unable to remove token " + lastRegisteredToken + " for customer " + lastCustomerId);
                        }
                    }

                    Log.d(TAG, "sending token add event for token " + token + " and customer " + lastCustomerId);

                    try {
                        SelrotiaEventSender.getInstance(getApplicationContext()).addToken(token, lastCustomerId);
                    } catch (SelrotiaTokenException e) {
                        Log.w(TAG, "unable to add token " + token + " to customer " + lastCustomerId);
                        // Not stored, so the next refresh sends the add again.
                        return;
                    }
                }

                Log.d(TAG, "storing token " + token + " in local storage");
                // The new token is stored even when the remove failed, which is not retried.
                sharedPreferences.edit().putString("z_registeredToken", token).apply();
            }
        } catch (Exception e) {
            // Any failure, including from getToken, ends the run with nothing stored.
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }
}
