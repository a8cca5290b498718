/*
 * Read-only accessors for records an ApiServer keeps, each read while holding the lock on the
 * server's store.
 */
package com.norlarix.stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What the API stand-in kept that the app never reads back: the beacons and the push ids it was sent. */
public final class StandInLog {
    private StandInLog() {
    }

    public static List<Map<String, Object>> beacons(ApiServer server) {
        synchronized (server.store) {
            // A copy taken under the lock, so later writes by the server don't change the list the
            // caller holds.
            return new ArrayList<>(server.store.beacons);
        }
    }

    /** The push registration kept for the channel id ({gcmid, user_id}), or null. */
    public static Map<String, Object> pushId(ApiServer server, String apid) {
        synchronized (server.store) {
            // Looked up under the same lock the server's writes would use; null when no
            // registration exists for the id.
            return server.store.pushIds.get(apid);
        }
    }
}
