// Stand-in for Yahoo Snoopy (the YSNSnoopy facade, obfuscated snoopy.i): keeps the start-up ids, environment and last screen view it is given; nothing is sent.
package com.yahoo.mobile.client.android.snoopy;

import android.app.Application;

public class YSNSnoopy {
    private static YSNSnoopy instance;

    private String appId;
    private String spaceId;
    private String projectId;
    private AnalyticsClient.Environment environment;
    private Application application;
    private String screenName;
    private boolean screenViewFlag;

    private YSNSnoopy() {
    }

    public static synchronized YSNSnoopy getInstance() {
        if (instance == null) {
            instance = new YSNSnoopy();
        }
        return instance;
    }

    public synchronized void start(String appId, String spaceId, String projectId,
                                   AnalyticsClient.Environment environment, Application application) {
        this.appId = appId;
        this.spaceId = spaceId;
        this.projectId = projectId;
        this.environment = environment;
        this.application = application;
    }

    public synchronized void logScreenView(String screenName, boolean flag) {
        this.screenName = screenName;
        this.screenViewFlag = flag;
    }
}
