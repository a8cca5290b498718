package com.norlarix.model;

import android.text.TextUtils;

import com.norlarix.utils.AccountSession;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.imagecache.ImageSpec;
import com.norlarix.utils.json.JsonObject;

import java.net.URL;

/**
 * Class to model a message from one user to another.
 */
public class Message extends Entity {
	private int newMessageCount;
	private int age;
	private String senderId;
	private boolean mine;
	private User sender;
	private String message;

	public Message(final JsonObject p) {
		super(p);
	}

	/**
	 * Read the fields of the entity from a JsonObject.
	 * 
	 * @param p
	 *            the JsonObject containing the data
	 */
	@Override
	public void readFields(final JsonObject p) {
		super.readFields(p);

		loadAge(p, "age");
		// The message text is read only once; later reads keep the existing text.
		if (TextUtils.isEmpty(message)) {
			loadMessage(p, "message");
		}

		// The sender's fields sit under "user" when that key holds an object, otherwise at the top
		// level of the message.
		JsonObject user = null;
		if (p.containsKey("user") && p.optJsonObject("user") != null) {
			user = p.optJsonObject("user");
		} else {
			user = p;
		}

		sender = (User) ModelCache.getInstance().getModel(
				User.buildUserParams(user.opt("user_id"),
									 user.opt("user_name"),
									 user.opt("display_name"),
									 user.opt("buddyicon")));
		loadSender(p, "sender");

		// The message counts as mine only when the sender id matches the signed-in user.
		if (!TextUtils.isEmpty(senderId) && senderId.equals(AccountSession.getCurrentUserId())) {
			mine = true;
		} else {
			mine = false;
		}

		loadNewMessageCount(p, "new_message_count");
	}

	/**
	 * Retrieve the id from a JsonObject
	 * 
	 * @param p
	 *            JsonObject to extract the id from
	 * 
	 * @return the id
	 */
	@Override
	public String readEntityId(final JsonObject p) {
		return p.getString("id");
	}

	@Override
	public void reset() {
	}

	@Override
	public boolean equals(final Object obj) {
		return this == obj || (obj != null && obj instanceof Message)
				&& super.equals(obj);
	}

	@Override
	public String toString() {
		return String.format("%s %d %s %s", getClass().getSimpleName(),
				hashCode(), getEntityId(), getLabel());
	}

	/**
	 * Messages have no image.
	 * 
	 * @return always null
	 */
	@Override
	public URL buildImageUrl(final ImageSpec spec) {
		return null;
	}

	private void loadAge(final JsonObject e, final String key) {
		setAge(e.optInt(key, age));
	}

	private void loadNewMessageCount(final JsonObject e, final String key) {
		setNewMessageCount(e.optInt(key, newMessageCount));
	}

	private void loadSender(final JsonObject e, final String key) {
		if (e.opt(key) != null) {
			setSenderId(
					e.getString(key));
		} 
	}

	private void loadMessage(final JsonObject e, final String key) {
		if (e.has(key)) {
			final String message = ViewUtils2.normalizeHearts(
					e.getString(key));
			setMessage(message);
		}
	}

	public void setNewMessageCount(final int newMessageCount) {
		this.newMessageCount = newMessageCount;
	}

	public int getNewMessageCount() {
		return newMessageCount;
	}

	public void setSenderId(final String senderId) {
		this.senderId = senderId;
	}

	public String getSenderId() {
		return senderId;
	}

	public int getAge() {
		return age;
	}

	public User getSender() {
		return sender;
	}

	public String getMessage() {
		return message;
	}

	public void setAge(final int age) {
		if (this.age != age) {
			this.age = age;
		}
	}

	public void setMessage(final String newMessage) {
		// Null becomes "", so the message text is never null once it has been set.
		if (newMessage == null) {
			this.message = "";
		} else {
			this.message = newMessage;
		}
	}
}
