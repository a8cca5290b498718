package com.norlarix.model;

import com.norlarix.utils.imagecache.ImageSpec;
import com.norlarix.utils.json.JsonObject;

import java.net.URL;

/**
 * Class to model the link between a set and a group
 */
public class GroupSetLink extends Entity {
	private SetModel set;
	private Group group;

	public GroupSetLink(final JsonObject p) {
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
		loadSet(e, "set");
		loadGroup(e, "group");
	}

	private void loadSet(final JsonObject e, final String key) {
		// Unlike loadGroup, a missing or non-object "set" never clears an already loaded set.
		final JsonObject setAttr = e.optJsonObject(key);
		if (setAttr != null) {
			setSet((SetModel) ModelCache.getInstance().getModel(setAttr));
		}
	}

	public void setSet(final SetModel set) {
		this.set = set;
	}

	public SetModel getSet() {
		return set;
	}

	private void loadGroup(final JsonObject e, final String key) {
		// A key present with a non-object value clears the group; an absent key keeps it.
		if (e.containsKey(key)) {
			if (e.optJsonObject(key) != null) {
				group = (Group) ModelCache.getInstance().getModel(
						e.getJsonObject(key));
			} else {
				group = null;
			}
		}
	}

	public Group getGroup() {
		return group;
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
		return e.getString("id");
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
		return set != null ? set.buildImageUrl(spec) : null;
	}
}
