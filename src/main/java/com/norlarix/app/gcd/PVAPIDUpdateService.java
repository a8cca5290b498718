/*
 * An IntentService that, on its worker thread and one intent at a time, sends the apid and gcmid
 * extras to the server and ignores the reply.
 */
package com.norlarix.app.gcd;

import android.app.IntentService;
import android.content.Intent;

import com.norlarix.network.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the device's push ids (the Urban Airship channel id as "apid" and the GCM id), as
 * ViewUtils2.syncPushIds passes them, to the app's server; empty ids take the device off push.
 * mobile.should_update is the action through which the server gets these ids.
 */
public class PVAPIDUpdateService extends IntentService {

    public PVAPIDUpdateService() {
        super("PVAPIDUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Map<String, Object> params = new HashMap<String, Object>();
        // A missing extra puts null under its key.
        params.put("apid", intent.getStringExtra("apid"));
        params.put("gcmid", intent.getStringExtra("gcmid"));
        // This overload of send uses POST. No listener is given, so nothing here sees the reply.
        JsonObjectRequest.send("mobile.should_update", params, null, null);
    }
}
