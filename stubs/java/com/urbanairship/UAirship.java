// Stand-in for Urban Airship (UAirship): takeOff makes the shared instance and calls the ready callback; nothing is registered with a push service.
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static UAirship sharedAirship;

    private final Application application;
    private final AirshipConfigOptions configOptions;
    private final PushManager pushManager = new PushManager();

    private UAirship(Application application, AirshipConfigOptions configOptions) {
        this.application = application;
        this.configOptions = configOptions;
    }

    /**
     * A repeated takeOff here calls the ready callback again with the first instance and ignores
     * the new options; real Urban Airship logs that takeOff can only be called once and returns.
     */
    public static void takeOff(Application application, AirshipConfigOptions options, OnReadyCallback readyCallback) {
        UAirship airship;
        synchronized (UAirship.class) {
            if (sharedAirship == null) {
                sharedAirship = new UAirship(application, options);
            }
            airship = sharedAirship;
        }
        if (readyCallback != null) {
            readyCallback.onAirshipReady(airship);
        }
    }

    public static synchronized UAirship shared() {
        if (sharedAirship == null) {
            throw new IllegalStateException("UAirship.takeOff has not been called");
        }
        return sharedAirship;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
