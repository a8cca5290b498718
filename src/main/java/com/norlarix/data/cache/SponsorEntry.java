/*
 * Builds a list item from a JSON object, resolving an optional favourite user and sponsor through
 * ModelCache. equals and hashCode use both users plus finalnote. Because finalnote keeps its
 * default 0 in this class, entries compare by their users alone.
 */
package com.norlarix.data.cache;

import com.norlarix.model.ModelCache;
import com.norlarix.model.User;
import com.norlarix.utils.json.JsonObject;

public class SponsorEntry extends DataSourceItem {
	private User favUser;
	private User sponsor;
	private int finalnote;

	public SponsorEntry(JsonObject data) {
		readFavUser(data);
		readSponsor(data);
	}

	private void readFavUser(JsonObject data) {
		if (data.has("fav_user_id")) {
			// Read only when fav_user_id exists, with a null display name because the JSON gives
			// none for this user.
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
			user = (User) ModelCache.getInstance().getModel(params);
			sponsor = user;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		else if (!(obj instanceof SponsorEntry)) {
			return false;
		}
		else {
			SponsorEntry entry = (SponsorEntry) obj;
			// A null user matches only another null user, and finalnote must also match.
			return (favUser == null ? entry.favUser == null : favUser.equals(entry.favUser)) && (sponsor == null ? entry.sponsor == null : sponsor.equals(entry.sponsor))
					&& finalnote == entry.finalnote;
		}
	}

	@Override
	public int hashCode() {
		return com.google.common.base.Objects.hashCode(favUser, sponsor, finalnote);
	}
}
