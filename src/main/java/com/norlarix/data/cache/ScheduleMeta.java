/*
 * Reads a schedule's metadata from a response object: an optional favourite user and an optional
 * sponsor, each resolved through the shared ModelCache from flattened user fields, plus a schedule
 * id. Each field is read independently in the constructor. Two instances are equal when both users
 * and the id match, and hashCode uses the same three fields.
 */
package com.norlarix.data.cache;

import com.google.common.base.Objects;
import com.norlarix.model.ModelCache;
import com.norlarix.model.User;
import com.norlarix.utils.json.JsonObject;

public class ScheduleMeta extends DataSourceItem {
    private User favUser;
    private User sponsor;
    private int scheduleId;

    public ScheduleMeta(JsonObject response) {
        readFavUser(response);
        readSponsor(response);
        readScheduleId(response);
    }

    private void readFavUser(JsonObject response) {
        // The user is built only when its id key exists. The favourite user has no display name,
        // so null is passed in that slot.
        if (response.has("fav_user_id")) {
            JsonObject user =
                    User.buildUserParams(response.getString("fav_user_id"),
                            response.getString("fav_user_name"), null,
                            response.getString("fav_buddyicon"));
            // The cache returns the model for these user params, and it is cast to User.
            favUser = (User) ModelCache.getInstance().getModel(user);
        }
    }

    private void readSponsor(JsonObject response) {
        if (response.has("sponsor_id")) {
            JsonObject user =
                    User.buildUserParams(response.getString("sponsor_id"),
                            response.getString("sponsor_user_name"),
                            response.getString("sponsor_display_name"),
                            response.getString("sponsor_buddyicon"));
            sponsor = (User) ModelCache.getInstance().getModel(user);
        }
    }

    private void readScheduleId(JsonObject response) {
        // optInt does not require the key to be present.
        scheduleId = response.optInt("schedule_id");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ScheduleMeta)) {
            return false;
        }
        ScheduleMeta other = (ScheduleMeta) obj;
        // Each user comparison is null-safe. The three conditions together mean equal favourite
        // users, equal sponsors and equal schedule ids, matching the fields used by hashCode.
        return !(favUser == null ? other.favUser != null
                : !favUser.equals(other.favUser))
                && !(sponsor == null ? other.sponsor != null
                        : !sponsor.equals(other.sponsor))
                && !(scheduleId != other.scheduleId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(favUser, sponsor, scheduleId);
    }
}
