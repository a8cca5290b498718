package com.selrotia.androidsdk;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * To receive a callback when a device's registration token is created or refreshed so that device can be associated with user.
 */
public class SelrotiaInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Callback with new token to associate device with user.
     */
    @Override
    public void onTokenRefresh() {
        // start a new, very shortlived intent service to register the device
        // with the Selrotia server using the newly refreshed token
        Intent intent = new Intent(this, SelrotiaRegistrationIntentService.class);
        // Registration runs in a separate intent service, so the token fetch and server calls stay
        // off this callback's thread.
        startService(intent);
    }
}
