// Stand-in for Yahoo Snoopy (the YSNSnoopy facade, obfuscated snoopy.i): keeps the start-up ids, environment and user id it is given; nothing is sent.
package com.yahoo.mobile.client.android.snoopy;

import android.app.Application;

public class YSNSnoopy {
    private static YSNSnoopy instance;

    private String appId;
    private String spaceId;
    private String projectId;
    private AnalyticsClient.Environment environment;
    private Application application;
    private String userId;
    private boolean userIdPersisted;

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

    public synchronized void setUserId(String userId, boolean persist) {
        this.userId = userId;
        this.userIdPersisted = persist;
    }
}
