/*
 * Builds a list item from a JSON object, resolving an optional favourite user and sponsor through
 * ModelCache and always reading a schedule id. equals and hashCode use those same three values, so
 * they stay consistent.
 */
package com.norlarix.data.cache;

import com.norlarix.model.ModelCache;
import com.norlarix.model.User;
import com.norlarix.utils.json.JsonObject;

public class ScheduleEntry extends DataSourceItem {

	private User favUser;
	private User sponsor;
	private int scheduleId;

	public ScheduleEntry(JsonObject data) {
		readFavUser(data);
		readSponsor(data);
		readScheduleId(data);
	}

	private void readFavUser(JsonObject data) {
		if (data.has("fav_user_id")) {
			// Read only when fav_user_id exists. The display-name argument is null because the
			// JSON gives none for this user.
			JsonObject params = User.buildUserParams(data.opt("fav_user_id"), data.opt("fav_user_name"), null, data.opt("fav_buddyicon"));
			User user = (User) ModelCache.getInstance().getModel(params);
			favUser = user;
		}
	}

	private void readSponsor(JsonObject data) {
		if (data.has("sponsor_id")) {
			JsonObject params = User.buildUserParams(data.opt("sponsor_id"), data.opt("sponsor_user_name"), data.opt("sponsor_display_name"), data.opt("sponsor_buddyicon"));
			User user = (User) ModelCache.getInstance().getModel(params);
			sponsor = user;
		}
	}

	private void readScheduleId(JsonObject data) {
		// Unlike the two users, schedule_id is read without a presence check.
		scheduleId = data.getInt("schedule_id");
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		else if (!(obj instanceof ScheduleEntry)) {
			return false;
		}
		else {
			ScheduleEntry entry = (ScheduleEntry) obj;
			// A null user matches only another null user. The schedule ids must also be equal.
			return (favUser == null ? entry.favUser == null : favUser.equals(entry.favUser)) && (sponsor == null ? entry.sponsor == null : sponsor.equals(entry.sponsor))
					&& scheduleId == entry.scheduleId;
		}
	}

	@Override
	public int hashCode() {
		return com.google.common.base.Objects.hashCode(favUser, sponsor, scheduleId);
	}
}
