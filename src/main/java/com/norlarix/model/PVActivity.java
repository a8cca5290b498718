/*
 * Models one user activity parsed from JSON: an event type, a timestamp turned into a Date, an
 * unread flag and a list of event items built by the model factory. readFields validates as it
 * parses. If EventItem does not know the type, or no usable events remain, the type is reset to 0
 * and the rest of the parse is skipped. equals compares type, id and events before it defers to
 * Entity.
 */
package com.norlarix.model;

import android.text.TextUtils;

import com.norlarix.utils.Logger;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.imagecache.ImageSpec;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Entity for a user Activity
 */
public class PVActivity extends Entity {

    /**
     * Value of "event_id"; it is set to 0 when the activity fails validation in readFields.
     */
    private int eventType;
    /**
     * Seconds since the epoch, read from "time_ts" as a double.
     */
    private double timestamp;
    private boolean unread;
    private Date time;
    private ArrayList<EventItem> events;

    public PVActivity(JsonObject json) {
        super(json);
    }

    /**
     * Default constructor
     */
    public PVActivity() {
        // Does not parse anything; the activity simply gets the id "-1".
        entityId = "-1";
    }

    private void setEventType(int eventType) {
        if (this.eventType != eventType) {
            this.eventType = eventType;
        }
    }

    public Date getTime() {
        return time;
    }

    private void setTimestamp(double timestamp) {
        if (this.timestamp != timestamp) {
            this.timestamp = timestamp;
        }
    }

    @Override
    public void readFields(JsonObject json) {
        super.readFields(json);
        if (json != null) {
            // When "event_id" is missing, optInt falls back to the current eventType, so a
            // re-parse keeps the earlier type.
            parseEventType(json, "event_id");
            if (!EventItem.isKnownEvent(eventType)) {
                Logger.warnCaller(String.format("WARNING: unsupported event type %d in activity", eventType));
                eventType = 0;
            } else {
                parseTimestamp(json, "time_ts");
                if (timestamp > 0) {
                    Date timeDate = new Date();
                    // Seconds are scaled to milliseconds, so a timestamp of 1.5 becomes 1500 ms
                    // after the epoch. Only a positive timestamp produces a Date.
                    timeDate.setTime((long) (timestamp * 1000));
                    if (time == null || !time.equals(timeDate)) {
                        time = timeDate;
                    }
                }
                // The event list is built only on the first successful parse; later readFields
                // calls keep the existing list.
                if (events == null) {
                    JsonArray jsonEvents = json.getArray("events");
                    events = new ArrayList<EventItem>();
                    if (jsonEvents != null) {
                        for (int i = 0; i < jsonEvents.length(); i++) {
                            JsonObject eventJson = jsonEvents.getObject(i);
                            // Each event object is tagged as "event" before the factory call,
                            // because the result is cast straight to EventItem. Events whose id is
                            // 0 or below are dropped.
                            eventJson.putString("object_class", "event");
                            EventItem ev = (EventItem) ModelFactory.getInstance().createModel(eventJson);
                            if (ev.getEventId() > 0) {
                                events.add(ev);
                            }
                        }
                    }
                }
                // An empty list, from a missing array or from every event being dropped, is
                // treated like an unknown type. The unread flag is read only when at least one
                // event survived.
                if (events.size() == 0) {
                    Logger.errorCaller(String.format("WARNING: unsupported event type %d in activity", eventType));
                    eventType = 0;
                } else {
                    parseUnread(json, "unread");
                }
            }
        }
    }

    @Override
    public String readEntityId(JsonObject json) {
        // The id comes from "object_id"; a missing or empty id is logged but still returned.
        String id = parseObjectId(json);
        if (TextUtils.isEmpty(id)) {
            Logger.errorCaller("***** NO ACTIVITY ID SET ******");
        }
        return id;
    }

    @Override
    public void reset() {
    }

    /**
     * Returns true only when the event type, the entity id and the event lists all match and
     * Entity's own equals also agrees.
     */
    @Override
    public boolean equals(Object o1) {
        if (this == o1) {
            return true;
        } else if (o1 == null) {
            return false;
        } else if (!(o1 instanceof PVActivity)) {
            return false;
        }

        final PVActivity pvActivity = (PVActivity) o1;
        if (this.eventType != pvActivity.eventType) {
            return false;
        } else if (!ViewUtils2.equalsNullSafe(this.entityId, pvActivity.getEntityId())) {
            return false;
        } else if (!ViewUtils2.listsEqual(this.events, pvActivity.getEvents())) {
            return false;
        }

        return super.equals(o1);
    }

    public ArrayList<EventItem> getEvents() {
        return events;
    }

    @Override
    public URL buildImageUrl(ImageSpec spec) {
        // Activities carry no image, so callers always get null.
        return null;
    }

    public static String parseObjectId(JsonObject json) {
        return json.getAsString("object_id");
    }

    private void parseEventType(JsonObject jsonObject, String fieldName) {
        setEventType(jsonObject.optInt(fieldName, eventType));
    }

    private void parseTimestamp(JsonObject json, String fieldName) {
        // Only a field that is present changes the value; a missing field leaves the earlier one
        // in place.
        if (json.get(fieldName) != null) {
            setTimestamp(json.getDouble(fieldName));
        }
    }

    private void parseUnread(JsonObject json, String fieldName) {
        if (json.get(fieldName) != null) {
            setUnread(json.getBoolean(fieldName));
        }
    }

    private void setUnread(boolean unread) {
        if (this.unread != unread) {
            this.unread = unread;
        }
    }

}
