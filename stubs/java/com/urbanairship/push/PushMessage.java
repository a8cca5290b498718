// Stand-in for Urban Airship (PushMessage): a received push, carrying the Bundle of its extras; only passed around here.
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {
    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle;
    }

    public Bundle getPushBundle() {
        return pushBundle;
    }
}
