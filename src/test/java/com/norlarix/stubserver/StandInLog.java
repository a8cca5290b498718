package com.norlarix.stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the API stand-in kept that the app never reads back: the beacons and the push ids it was sent; and
 * a hold on its answers.
 */
public final class StandInLog {
    private StandInLog() {
    }

    public static List<Map<String, Object>> beacons(ApiServer server) {
        synchronized (server.store) {
            return new ArrayList<>(server.store.beacons);
        }
    }

    /** Runs the step while the stand-in's answers wait, as each waits for its data. */
    public static void holdingAnswers(ApiServer server, Runnable step) {
        synchronized (server.store) {
            step.run();
        }
    }

    /** The push registration kept for the channel id ({gcmid, user_id}), or null. */
    public static Map<String, Object> pushId(ApiServer server, String apid) {
        synchronized (server.store) {
            return server.store.pushIds.get(apid);
        }
    }
}
