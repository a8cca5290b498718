/*
 * Models a group read from server JSON and handles joining it. readFields copies the title, text
 * fields, counts, creation date, logo URL map, membership state and spec uuid, keeping earlier
 * values where a key is missing. join sets membership optimistically and raises joinPending. While
 * joinPending is raised, setMembership and loadMembershipState ignore writes until the request's
 * callbacks clear it, and the error callbacks then restore or reset the state. Image URLs come
 * from the logo map keyed by size name, or else are built from the spec uuid. The member and
 * announcement streams are cached behind weak references and rebuilt once collected.
 */
package com.norlarix.model;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.network.ModelRequest;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.Logger;
import com.norlarix.utils.UrlBuilder;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.imagecache.ImageSpec;
import com.norlarix.utils.json.JsonException;
import com.norlarix.utils.json.JsonObject;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Group extends Entity {
	private String category;
	private String type;
	private String description;
	private int memberCount;
	private int setCount;
	private int contestCount;
	private int recentSetCount;
	private int openContestCount;
	private Date createdOn;
	private String membership;
	private JsonObject logoImgUrls;
	/**
	 * True while a join request is in flight; every write through setMembership, including those
	 * coming from readFields, is dropped until a response or error callback sets it back to false.
	 */
	private boolean joinPending = false;
	private String specUuid;
	/**
	 * Held weakly so a stream nobody else references can be garbage collected; the getter rebuilds
	 * it on demand.
	 */
	private WeakReference<EntityDataSource<GroupMember, DataSourceItem>> memberStreamRef;
	private WeakReference<EntityDataSource<GroupAnnouncement, DataSourceItem>> announcementStreamRef;

	public Group(JsonObject json) {
		super(json);
	}

	@Override
	protected void initialize() {
		// These empty strings are the fallbacks the load methods pass to optString, so when this
		// runs before readFields, JSON lacking these keys leaves empty text instead of null.
		description = "";
		category = "";
		type = "";
	}

	/**
	 * Read the entity fields from a JsonObject
	 * 
	 * @param e
	 *            the JsonObject to be read
	 */
	@Override
	public void readFields(final JsonObject e) {
		// The base class reads its fields first; each load below touches only its own field, so
		// their order among themselves does not matter.
		super.readFields(e);
		readLabel(e, "title");
		loadCategory(e, "category");
		loadDescription(e, "description");
		loadType(e, "type");
		loadContestCount(e, "contest_count");
		loadSetCount(e, "set_count");
		loadMemberCount(e, "member_count");
		loadRecentSetCount(e, "recent_set_count");
		loadOpenContestCount(e, "open_contest_count");
		loadCreatedOn(e, "createdon");
		loadLogoImgUrls(e, "logo_imgurls");
		loadMembershipState(e, "membership");
		loadSpecUuid(e, "spec_uuid");
	}

	/**
	 * Leaves membership untouched when a join is pending or the key is absent; if reading the
	 * nested object or its state throws JsonException, membership becomes unassociated.
	 */
	private void loadMembershipState(final JsonObject e, final String key) {
		if (!joinPending) {
			if (e.has(key)) {
				try {
					final JsonObject o = e.getJsonObject(key);
					setMembership(o.getString("state"));
				} catch (final JsonException ex) {
					setMembership("unassociated");
				}
			}
		}
	}

	/**
	 * Silently drops the value while joinPending is true, so a server refresh cannot overwrite the
	 * optimistic state that join has just set.
	 */
	public synchronized void setMembership(final String membership) {
		if (!joinPending) {
			this.membership = membership;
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
		// Only membership goes back to unassociated; counts, text and image data keep their
		// values.
		membership = "unassociated";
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
		// With a logo URL map, the entry whose key is the spec's name is used. A malformed entry
		// is logged and falls back to the spec-uuid URL, which is also used when there is no map.
		// The result is null when there is no map and the uuid is empty.
		URL url = null;
		if (logoImgUrls == null) {
			url = buildUuidImageUrl(spec);
		} else {
			try {
				url = new URL(logoImgUrls.getString(spec.getName()));
			} catch (final MalformedURLException ex) {
				Logger.debugCaller(ex);
				url = buildUuidImageUrl(spec);
			}
		}
		return url;
	}

	public boolean hasImage() {
		// True if either image source exists; it does not check that the logo map holds an entry
		// for any particular size.
		return logoImgUrls != null || !TextUtils.isEmpty(specUuid);
	}

	private void loadDescription(final JsonObject e, final String key) {
		description = e.optString(key, description);
	}

	private void loadCategory(final JsonObject e, final String key) {
		category = e.optString(key, category);
	}

	private void loadType(final JsonObject e, final String key) {
		type = e.optString(key, type);
	}
	

	private void loadCreatedOn(final JsonObject e, final String key) {
		// Only a present, non-null value replaces the date, so a refresh without createdon keeps
		// the old one.
		if (e.opt(key) != null) {
			setCreatedOn(ViewUtils2.parseApiDate(
					e.getString(key)));
		}
	}

	private void setCreatedOn(final Date createdOn) {
		this.createdOn = createdOn;
	}

	/**
	 * -1 marks a missing key and the setters ignore negative values. JSON without set_count
	 * therefore keeps the previous count (0 on a new object), while set_count 12 stores 12.
	 */
	private void loadSetCount(final JsonObject e, final String key) {
		setSetCount(e.optInt(key, -1));
	}

	private void loadMemberCount(final JsonObject e, final String key) {
		setMemberCount(e.optInt(key, -1));
	}

	private void loadContestCount(final JsonObject e, final String key) {
		setContestCount(e.optInt(key, -1));
	}

	private void loadRecentSetCount(final JsonObject e, final String key) {
		setRecentSetCount(e.optInt(key, -1));
	}

	private void loadOpenContestCount(final JsonObject e, final String key) {
		setOpenContestCount(e.optInt(key, -1));
	}

	private void setMemberCount(final int memberCount) {
		if (memberCount >= 0) {
			this.memberCount = memberCount;
		}
	}

	/**
	 * Changes the cached count in place; the next readFields carrying member_count replaces it.
	 */
	public void incrementMemberCount() {
		this.memberCount++;
	}

	public void decrementMemberCount() {
		this.memberCount--;
	}

	private void setSetCount(final int setCount) {
		if (setCount >= 0) {
			this.setCount = setCount;
		}
	}

	private void setContestCount(final int contestCount) {
		if (contestCount >= 0) {
			this.contestCount = contestCount;
		}
	}

	private void setRecentSetCount(final int recentSetCount) {
		if (recentSetCount >= 0) {
			this.recentSetCount = recentSetCount;
		}
	}

	private void setOpenContestCount(final int openContestCount) {
		if (openContestCount >= 0) {
			this.openContestCount = openContestCount;
		}
	}

	private void loadLogoImgUrls(final JsonObject e, final String key) {
		// The map is replaced only when the key holds a non-null value, so a refresh without
		// logo_imgurls keeps the old map.
		if (e.opt(key) != null) {
			logoImgUrls = new JsonObject();
			logoImgUrls = e.optJsonObject(key);
		}
	}

	public int getMemberCount() {
		return memberCount;
	}

	public int getRecentSetCount() {
		return recentSetCount;
	}

	public int getOpenContestCount() {
		return openContestCount;
	}

	public String getDescription() {
		return description;
	}

	public String getType() {
		return type;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public String getMembership() {
		return membership;
	}
	
	private void loadSpecUuid(final JsonObject e, final String key) {
		// Falls back to the current uuid so a refresh without spec_uuid keeps it.
		setSpecUuid(e.optString(key, specUuid));
	}

	/**
	 * Returns null for a null or empty uuid. Otherwise it builds an img-set action URL asking for
	 * a jpg whose size parameter is the spec's name.
	 */
	private URL buildUuidImageUrl(final ImageSpec spec) {
		final String uuid = getSpecUuid();
		
		URL url = null;
		if (TextUtils.isEmpty(uuid)) {
			url = null;
		} else {
			final HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("spec_uuid", uuid);
			params.put(".out", "jpg");
			params.put("size", spec.getName());
	
			url = UrlBuilder.buildActionUrl("img-set", params);
		}
		return url;
	}
	
	private String getSpecUuid() {
		return specUuid;
	}
	
	private void setSpecUuid(final String specUuid) {
		if (this.specUuid == null || !this.specUuid.equals(specUuid)) {
			this.specUuid = specUuid;
		}
	}
	
	/**
	 * Returns the cached stream if the weak reference still holds one. Otherwise it builds a new
	 * data source over the member stream endpoint with the group id and sort_by mods_first, and
	 * caches it weakly. Each rebuild yields a new object, so callers needing one stream must hold
	 * on to it.
	 */
	public EntityDataSource<GroupMember, DataSourceItem> getMemberStream() {
		EntityDataSource<GroupMember, DataSourceItem> memberStream = null;
		if (memberStreamRef != null && memberStreamRef.get() != null) {
			memberStream = memberStreamRef.get();
		}
		if (memberStream == null) {
			final JsonObject params = new JsonObject();
			params.set("id", getEntityId());
			params.set("sort_by", "mods_first");
			memberStream = new EntityDataSource<GroupMember, DataSourceItem>("1.0/group/%s/member/stream",
																			 params);
			memberStreamRef = new WeakReference<EntityDataSource<GroupMember, DataSourceItem>>(memberStream);
		}
		return memberStream;
	}

	/**
	 * An open group or an invited membership lets the user join directly with a PUT on their
	 * member entry, shown at once as active. Otherwise a POST files an application, shown as
	 * pending. The JOIN event is posted straight after sending, before either request completes.
	 */
	private void join() {
		final String type = getType();
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", getEntityId());

		// Saved so a failed direct join can restore the state held before the optimistic change.
		final String membership = getMembership();
		if ("open".equals(type) || "invited".equals(getMembership())) {
			// Must run before joinPending is raised, since setMembership ignores writes once it is
			// true.
			setMembership("active");
			params.put("member", AccountSession.getCurrentUserId());
			joinPending = true;
			JsonObjectRequest.send(
					Request.Method.PUT, 
					"1.0/group/%s/member/%s", 
					params,
					new Response.Listener<JsonObject>() {
						@Override
						public void onResponse(final JsonObject response) {
							joinPending = false;
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(final VolleyError error) {
							Logger.errorCaller(error);
							// Cleared before restoring, otherwise the setMembership call below
							// would be ignored.
							joinPending = false;
							setMembership(membership);
						}
					});
		} else {
			setMembership("pending");
			joinPending = true;
			JsonObjectRequest.send(
					Request.Method.POST, 
					"1.0/group/%s/application", 
					params,
					new Response.Listener<JsonObject>() {
						@Override
						public void onResponse(final JsonObject arg0) {
							joinPending = false;
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(final VolleyError arg0) {
							Logger.errorCaller(arg0);
							joinPending = false;
							// A failed application resets to unassociated rather than to the
							// earlier state.
							setMembership("unassociated");
						}
					});

		}
		de.greenrobot.event.EventBus.getDefault().post(
				new Events.ActionEvent(this, ActivityType.JOIN));
	}

	/**
	 * join runs only after AccountSession reports a successful login; a failed login does nothing.
	 */
	public void requestJoin(final PVActionBarActivity activity) {
		final PVActionBarActivity.LoginCallback callback = new PVActionBarActivity.LoginCallback() {

			@Override
			public void onLoginSuccess() {
				join();
			}

			@Override
			public void onLoginFailure() {
			}
		};
		AccountSession.requireLogin(activity, callback);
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
		// Equal when identical, or when the other object is a Group and the base class comparison
		// agrees.
		return this == obj
				|| (obj instanceof Group && super.equals(obj));
	}

	@Override
	public String toString() {
		return String.format("%s %d %s %s %s", getClass().getSimpleName(),
				hashCode(), getEntityId(), getLabel(), getType());
	}

	public void populate(final Response.Listener<Entity> listener) {
		// With no error listener, failures are only logged.
		populate(listener, null);
	}

	/**
	 * Registers the listener, then loads the group endpoint into this object. On success it marks
	 * the group loaded and notifies the registered listeners. On failure it logs the id and
	 * forwards the error if an error listener was given.
	 */
	public void populate(final Response.Listener<Entity> listener,
						 final Response.ErrorListener errorListener) {
		addListener(listener);
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", getEntityId());
		ModelRequest.load(
				this, 
				"1.0/group/%s",
				params, new Response.Listener<Group>() {
					@Override
					public void onResponse(final Group group) {
						loaded = true;
						notifyListeners();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(final VolleyError error) {
						Logger.errorCaller(String.format("Error populating group with id: %s", getEntityId()));
						if (errorListener != null) {
							errorListener.onErrorResponse(error);
						}
					}
				});

	}

	/**
	 * Same weak caching as getMemberStream, over the announcement stream endpoint and without a
	 * sort parameter.
	 */
	public EntityDataSource<GroupAnnouncement, DataSourceItem> getAnnouncementStream() {
		EntityDataSource<GroupAnnouncement, DataSourceItem> announcementStream = null;
		if (announcementStreamRef != null && announcementStreamRef.get() != null) {
			announcementStream = announcementStreamRef.get();
		}
		if (announcementStream == null) {
			final JsonObject params = new JsonObject();
			params.set("id", getEntityId());
			announcementStream = new EntityDataSource<GroupAnnouncement, DataSourceItem>(
					"1.0/group/%s/announcement/stream",
					params);
			announcementStreamRef = new WeakReference<EntityDataSource<GroupAnnouncement, DataSourceItem>>(announcementStream);
		}
		return announcementStream;
	}

}
