// Stand-in for Google Play services iid (InstanceID): there is no Play services here, so getToken hands out a
// token made for this app install, random the first time it is asked for and then kept in the app's own
// preferences, as the instance id keeps one until it is refreshed.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * Never throws here and ignores extras; the SDK throws IOException when the registration call
     * fails.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        SharedPreferences tokens = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
        String key = authorizedEntity + "|" + scope;
        String token = tokens.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            tokens.edit().putString(key, token).apply();
        }
        return token;
    }
}
