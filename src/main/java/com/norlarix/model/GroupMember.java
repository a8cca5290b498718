package com.norlarix.model;

import com.norlarix.utils.imagecache.ImageSpec;
import com.norlarix.utils.json.JsonObject;

import java.net.URL;

/**
 * Class to model a member of a group
 */
public class GroupMember extends Entity {
	private String role;
	private User user;

	public GroupMember(final JsonObject p) {
		super(p);
	}

	/**
	 * Read the entity fields from a JsonObject
	 * 
	 * @param e
	 *            the JsonObject to be read
	 */
	@Override
	public void readFields(final JsonObject e) {
		super.readFields(e);
		// The user must be loaded before the id is read, because readEntityId takes it from the
		// user.
		loadUser(e, "user");
		loadRole(e, "role");
	}

	private void loadRole(final JsonObject e, final String key) {
		role = e.optString(key, role);
	}

	private void loadUser(final JsonObject e, final String key) {
		// A key present with a non-object value clears the user; an absent key leaves the user
		// unchanged.
		if (e.containsKey(key)) {
			if (e.optJsonObject(key) != null) {
				user = (User) ModelCache.getInstance().getModel(
						e.getJsonObject(key));
			} else {
				user = null;
			}
		}
	}

	public boolean isModerator() {
		return "moderator".equals(role);
	}

	public User getUser() {
		return user;
	}

	/**
	 * Read the entity's id from a JsonObject
	 * 
	 * @param e
	 *            the JsonObject containing the id
	 * 
	 * @return the id of the entity
	 */
	@Override
	protected String readEntityId(final JsonObject e) {
		// The member's id is the user's id, and it is null while no user is set.
		return user == null ? null : user.getEntityId();
	}

	@Override
	public String getLabel() {
		return user == null ? null : user.getLabel();
	}

	/**
	 * Reset the contents of the entity
	 */
	@Override
	public void reset() {
	}

	/**
	 * Build a URL for an image representing the entity.
	 * 
	 * @param spec
	 *            the type of image required
	 * @return the URL of the image
	 */
	@Override
	public URL buildImageUrl(final ImageSpec spec) {
		return user == null ? null : user.buildImageUrl(spec);
	}
}
