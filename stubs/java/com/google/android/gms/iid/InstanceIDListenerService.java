// Stand-in for Google Play services iid (InstanceIDListenerService): a Service whose onTokenRefresh subclasses override; nothing refreshes tokens here.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
