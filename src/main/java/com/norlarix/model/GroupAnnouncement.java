package com.norlarix.model;

import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.imagecache.ImageSpec;
import com.norlarix.utils.json.JsonObject;

import java.net.URL;
import java.util.Date;

/**
 * Class to model an announcement in a group
 */
public class GroupAnnouncement extends Entity {
	private Date createdOn;
	private User createdBy;
	private Group group;
	private String text;

	public GroupAnnouncement(final JsonObject json) {
		super(json);
	}

	@Override
	protected void initialize() {
		text = "";
	}

	/**
	 * Read the entity fields from a JsonObject
	 * 
	 * @param e
	 *            the JsonObject to be read
	 */
	@Override
	public void readFields(final JsonObject e) {
		// Without a "title" key, the announcement text doubles as its label.
		super.readFields(e);
		loadGroup(e, "group");
		loadCreatedOn(e, "createdon");
		loadCreatedBy(e, "createdby");
		loadText(e, "text");
		if (!e.containsKey("title")) {
			readLabel(e, "text");
		}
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
	public String readEntityId(final JsonObject e) {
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
		return null;
	}

	private void loadCreatedOn(final JsonObject e, final String key) {
		if (e.opt(key) != null) {
			setCreatedOn(ViewUtils2.parseApiDate(
					e.getString(key)));
		}
	}

	private void setCreatedOn(final Date createdOn) {
		this.createdOn = createdOn;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	private void loadCreatedBy(final JsonObject e, final String key) {
		if (e.opt(key) != null) {
			this.createdBy = (User) ModelCache.getInstance().getModel(
					e.getJsonObject(key));
		}
	}

	public User getCreatedBy() {
		return createdBy;
	}

	private void loadGroup(final JsonObject e, final String key) {
		// A key present with a non-object value clears the group; an absent key leaves it
		// untouched.
		if (e.containsKey(key)) {
			if (e.optJsonObject(key) != null) {
				setGroup((Group) ModelCache.getInstance().getModel(
						e.getJsonObject(key)));
			} else {
				setGroup((Group) null);
			}
		}
	}

	public void setGroup(final Group group) {
		this.group = group;
	}

	public Group getGroup() {
		return group;
	}

	private void loadText(final JsonObject e, final String key) {
		this.text = e.optString(key, text);
	}

	/**
	 * Check for equality
	 * 
	 * @param obj
	 *            the object to compare
	 * @return true iff the objects are equal
	 */
	@Override
	public boolean equals(final Object obj) {
		boolean b;
		if (this == obj) {
			b = true;
		} else {
			// Equal when the other object is a GroupAnnouncement and the superclass comparison
			// holds.
			b = obj != null && obj instanceof GroupAnnouncement
					&& super.equals(obj);
		}
		return b;
	}

	@Override
	public String toString() {
		return String.format("%s %d %s %s", getClass().getSimpleName(),
				hashCode(), getEntityId(), getLabel());
	}
}
