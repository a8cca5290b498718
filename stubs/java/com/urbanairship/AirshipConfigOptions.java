// Stand-in for Urban Airship (AirshipConfigOptions): the options object takeOff is given; it holds only the package name it was built for.
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {
    private final String packageName;

    private AirshipConfigOptions(Builder builder) {
        this.packageName = builder.packageName;
    }

    public static class Builder {
        private String packageName;

        /** Reads the defaults from the app; here that is only its package name. */
        public Builder applyDefaultProperties(Context context) {
            packageName = context.getPackageName();
            return this;
        }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions(this);
        }
    }
}
