// Stand-in for Yahoo Snoopy (AnalyticsClient): keeps the global parameters it is given, with the Environment and LogLevel types the app uses; nothing is sent.
package com.yahoo.mobile.client.android.snoopy;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsClient {

    public enum Environment {
        DEVELOPMENT,
        PRODUCTION
    }

    public enum LogLevel {
        YSNLogLevelNone(0),
        YSNLogLevelBasic(1);

        private final int value;

        LogLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private static AnalyticsClient instance;

    private final Map<String, Object> globalParams = new HashMap<>();

    private AnalyticsClient() {
    }

    public static synchronized AnalyticsClient getInstance() {
        if (instance == null) {
            instance = new AnalyticsClient();
        }
        return instance;
    }

    public synchronized void setGlobalParam(String key, Object value) {
        globalParams.put(key, value);
    }
}
