/*
 * Models a user's tier progress read from JSON, using the user id as the entity id. Each field is
 * set only when its key holds a non-null value, so a partial object leaves the other fields at
 * their previous values or Java defaults (0 or null). Period timestamps arrive in seconds and are
 * stored as java.sql.Date in milliseconds. Mode checks report whether a level was achieved or is
 * being maintained. The static icon helpers map tier levels 1 to 3 to drawable resources and
 * return 0 for any other level.
 */
package com.norlarix.model;

import com.norlarix.R;
import com.norlarix.utils.imagecache.ImageSpec;
import com.norlarix.utils.json.JsonObject;

import java.net.URL;
import java.sql.Date;

public class TierProgress extends Entity {

	/**
	 * User ID that's receiving tier progress notice.
	 * Corresponds to entity id.
	 */
	private int userId;

	/**
	 * Tier progress value.
	 */
	private int progress;

	/**
	 * Current tier level.
	 */
	private int currentLevel;

	/**
	 * Target tier level the user is to achieve
	 */
	private int progressEndLevel;

	/**
	 * Type of tier progress data, e.g. "maintain" or "achieved"
	 */
	private String mode;

	/**
	 * Tier progress title
	 */
	private String title;

	/**
	 * Title of the end progress level
	 */
	private String progressEndLevelTitle;

	/**
	 * URL to more information about tiers
	 */
	private String extraInfoUrl;

	/**
	 * Number of sets targeted
	 */
	private int targetSetCount;

	/**
	 * The period starting timestamp
	 */
	private Date periodStart;

	/**
	 * The period ending timestamp
	 */
	private Date periodEnd;

	private final int schemaVersion = 1;

	public TierProgress(JsonObject json) {
		super(json);
	}

	@Override
	public void readFields(JsonObject json) {
		// super.readFields calls readEntityId, which reads "user_id" with getInt before readUserId
		// checks whether the key is present.
		super.readFields(json);

		// Each reader sets one independent field, so their order does not affect the result.
		readUserId(json, "user_id");
		readTargetSetCount(json, "target_set_count");
		readMode(json, "mode");
		readProgress(json, "progress");
		readProgressEndLevelTitle(json, "progress_end_level_title");
		readPeriodEnd(json, "period_end_ts");
		readProgressEndLevel(json, "progress_end_level");
		readCurrentLevel(json, "current_level");
		readPeriodStart(json, "period_start_ts");
		readTitle(json, "title");
		readExtraInfoUrl(json, "extra_info_url");
	}

	/**
	 * Uses the user id as the entity id
	 *
	 * @return user id
	 */
	@Override
	protected String readEntityId(JsonObject json) {
		// The entity id is the user_id number as text; a user_id of 0 becomes an empty id in
		// Entity.readFields.
		return userIdOf(json);
	}

	public static String userIdOf(JsonObject json) {
		// For example, user_id 42 yields "42".
		return Integer.toString(json.getInt("user_id"));
	}

	@Override
	public void reset() {
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (this == o) {
			result = true;
		} else if (o == null || !(o instanceof TierProgress)) {
			result = false;
		} else {
			// Two TierProgress objects are equal when their user-id-based entity ids match.
			result = super.equals(o);
		}
		return result;
	}

	@Override
	public String toString() {
		// getLabel is never set from JSON here, so it prints the empty label from the Entity
		// constructor, not the title field.
		return String.format(
				"%s %d %s %s",
				this.getClass().getSimpleName(),
				this.hashCode(),
				getEntityId(),
				getLabel());
	}

	@Override
	public URL buildImageUrl(ImageSpec spec) {
		return null;
	}

	private void readUserId(JsonObject json, String fieldName) {
		if (json.opt(fieldName) != null) {
			this.setUserId(json.getInt(fieldName));
		}
	}

	private void readMode(JsonObject json, String fieldName) {
		if (json.opt(fieldName) != null) {
			this.setMode(json.getString(fieldName));
		}
	}

	private void readProgress(JsonObject json, String fieldName) {
		if (json.opt(fieldName) != null) {
			this.setProgress(json.getInt(fieldName));
		}
	}

	private void readCurrentLevel(JsonObject json, String fieldName) {
		if (json.opt(fieldName) != null) {
			this.setCurrentLevel(json.getInt(fieldName));
		}
	}

	private void readProgressEndLevel(JsonObject json, String fieldName) {
		if (json.opt(fieldName) != null) {
			this.setProgressEndLevel(json.getInt(fieldName));
		}
	}

	private void readTargetSetCount(JsonObject json, String fieldName) {
		if (json.opt(fieldName) != null) {
			this.setTargetSetCount(json.getInt(fieldName));
		}
	}

	private void readTitle(JsonObject json, String fieldName) {
		if (json.opt(fieldName) != null) {
			this.setTitle(json.getString(fieldName));
		}
	}

	private void readProgressEndLevelTitle(JsonObject json, String fieldName) {
		if (json.opt(fieldName) != null) {
			this.setProgressEndLevelTitle(json.getString(fieldName));
		}
	}

	private void readExtraInfoUrl(JsonObject json, String fieldName) {
		if (json.opt(fieldName) != null) {
			this.setExtraInfoUrl(json.getString(fieldName));
		}
	}

	private void readPeriodStart(JsonObject json, String fieldName) {
		if (json.opt(fieldName) != null) {
			// Converts seconds to milliseconds, so 60 becomes 60000 ms, one minute after the
			// epoch. The 1000L literal keeps the product in long arithmetic.
			this.setPeriodStart(new Date(json.getLong(fieldName) * 1000L));
		}
	}

	private void readPeriodEnd(JsonObject json, String fieldName) {
		if (json.opt(fieldName) != null) {
			this.setPeriodEnd(new Date(json.getLong(fieldName) * 1000L));
		}
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setCurrentLevel(int currentLevel) {
		this.currentLevel = currentLevel;
	}

	public void setProgressEndLevel(int progressEndLevel) {
		this.progressEndLevel = progressEndLevel;
	}

	public void setExtraInfoUrl(String extraInfoUrl) {
		this.extraInfoUrl = extraInfoUrl;
	}

	public void setTargetSetCount(int targetSetCount) {
		this.targetSetCount = targetSetCount;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setProgressEndLevelTitle(String progressEndLevelTitle) {
		this.progressEndLevelTitle = progressEndLevelTitle;
	}

	public void setPeriodStart(Date periodStart) {
		this.periodStart = periodStart;
	}

	public void setPeriodEnd(Date periodEnd) {
		this.periodEnd = periodEnd;
	}

	public int getProgress() {
		return progress;
	}

	public int getCurrentLevel() {
		return currentLevel;
	}

	public int getProgressEndLevel() {
		return progressEndLevel;
	}

	public int getTargetSetCount() {
		return targetSetCount;
	}

	public String getMode() {
		return mode;
	}

	public String getTitle() {
		return title;
	}

	public String getExtraInfoUrl() {
		return extraInfoUrl;
	}

	public boolean isFirstLevel() {
		// True only at level 1; a level of 0, which is also the default when current_level was
		// never read, is not first level.
		return currentLevel == 1;
	}

	public boolean isAchieved() {
		// Exact, case-sensitive match on the mode string; a null mode yields false here and in
		// isMaintaining.
		return "achieved".equals(mode);
	}

	public boolean isMaintaining() {
		return "maintain".equals(mode);
	}

	/**
	 * Levels 1 to 3 map to tier drawables. Any other level, such as 0 or 4, falls through the
	 * switch and returns 0.
	 */
	public static int tierIcon(int level) {
		int result = 0;
		switch (level) {
			case 1:
				result = R.drawable.ic_profile_community_tier_1;
				break;
			case 2:
				result = R.drawable.ic_profile_community_tier_2;
				break;
			case 3:
				result = R.drawable.ic_profile_community_tier_3;
				break;
		}
		return result;
	}

	/**
	 * Same level mapping as tierIcon, but returns the pressed-state drawables.
	 */
	public static int tierPressIcon(int level) {
		int result = 0;
		switch (level) {
			case 1:
				result = R.drawable.ic_profile_community_tier_1_press;
				break;
			case 2:
				result = R.drawable.ic_profile_community_tier_2_press;
				break;
			case 3:
				result = R.drawable.ic_profile_community_tier_3_press;
				break;
		}
		return result;
	}

	public static int tierPressableIcon(int level) {
		// Nested conditionals give the same 1-to-3 mapping as the switch helpers, returning 0 for
		// any other level.
		return level == 1 ? R.drawable.pressable_ic_community_tier_1
				: level == 2 ? R.drawable.pressable_ic_community_tier_2
						: level == 3 ? R.drawable.pressable_ic_community_tier_3 : 0;
	}
}
