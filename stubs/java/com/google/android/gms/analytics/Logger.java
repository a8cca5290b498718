// Stand-in for Google Play services analytics (Logger): the SDK logger whose level the app sets.
package com.google.android.gms.analytics;

public interface Logger {
    void setLogLevel(int level);
}
