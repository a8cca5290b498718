/*
 * Holds a user's profile parsed from JSON and the remote calls made on that user's behalf.
 * readFields fills the profile through change-guarded setters, some of which post EventBus events
 * so open screens can react. loadUser, refreshUnreadCounts and updateFollowState talk to the
 * server and update this same instance in their callbacks. Each per-user stream getter builds a
 * paged EntityDataSource on first use and caches it behind a WeakReference, so the same instance
 * is returned while something else still holds it and a fresh one is built after it has been
 * collected. For the signed-in account, reused streams are reset before being returned.
 */
package com.norlarix.model;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableList;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.network.ModelRequest;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.Logger;
import com.norlarix.utils.UrlBuilder;
import com.norlarix.utils.RemoteFieldSet;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.imagecache.ImageLoader;
import com.norlarix.utils.imagecache.ImageSpec;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonException;
import com.norlarix.utils.json.JsonObject;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.sql.Date;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class User extends Entity implements Comparable, EntitySource {
  /**
   * Medium size taken from ImageLoader; it is the only size this model offers.
   */
  private static final ImageSpec defaultImageSize = ImageLoader.getSize(ImageSpec.SizeCategory.M);
  /**
   * Single-element list holding defaultImageSize, returned by getImageSizes.
   */
  private static final ImmutableList<ImageSpec> imageSizes = new ImmutableList.Builder<ImageSpec>()
      .add(defaultImageSize)
      .build();

  /**
   * Built from the first tier JSON seen, then updated in place by applyCommunityTier so existing
   * references to it stay valid.
   */
  private TierProgress communityTier;
  private Date createdOn;
  private String displayName;
  private String buddyIcon;
  private String about;
  private String occupation;
  /**
   * Cleared by reset; otherwise set from following_state in readFields or changed by
   * updateFollowState.
   */
  private boolean following;
  /**
   * Set from is_trusted_user in readFields and from the verified key in refreshUnreadCounts;
   * cleared by reset.
   */
  private boolean trusted;
  private int followerCount;
  private int likeCount;
  /**
   * Written only by refreshUnreadCounts, together with unreadMessageCount.
   */
  private int unreadCount;
  private int unreadMessageCount;
  private int totalViewCount;
  /**
   * All WeakReference stream fields follow one rule: the getter reuses the referenced source while
   * it is still reachable elsewhere and builds and stores a new one once get() returns null.
   */
  private WeakReference<EntityDataSource<SetModel, DataSourceItem>> setsStreamRef;
  private WeakReference<EntityDataSource<Collection2, DataSourceItem>> collectionsWithThingsStreamRef;
  private WeakReference<EntityDataSource<Collection2, DataSourceItem>> collectionsStreamRef;
  private WeakReference<EntityDataSource<User, DataSourceItem>> followingStreamRef;
  /**
   * Held strongly, unlike the stream fields, so the tagging search stays alive as long as this
   * User does.
   */
  private EntityDataSource<User, DataSourceItem> userTaggingSearch;
  private WeakReference<EntityDataSource<User, DataSourceItem>> followersStreamRef;
  private WeakReference<EntityDataSource<Thing, DataSourceItem>> likedThingsStreamRef;
  private WeakReference<EntityDataSource<Entity, DataSourceItem>> likedItemsStreamRef;
  private WeakReference<EntityDataSource<Thing, DataSourceItem>> myThingsStreamRef;
  private WeakReference<EntityDataSource<SetModel, DataSourceItem>> myDraftsStreamRef;
  private WeakReference<EntityDataSource<SetModel, DataSourceItem>> mySetsStreamRef;
  private WeakReference<EntityDataSource<Entity, DataSourceItem>> groupStreamRef;
  /**
   * Name the cached group stream was built for; a different name passed to getGroupStream forces a
   * rebuild.
   */
  private String groupStreamName;
  private WeakReference<EntityDataSource<Message, DataSourceItem>> inboxStreamRef;
  /**
   * Created lazily by getProfileEditor, and only for the signed-in user.
   */
  private RemoteFieldSet profileEditor;

  /**
   * Builds the minimal user JSON with object_class "user"; if putValue throws, the stack trace is
   * printed and the partly filled object is still returned.
   */
  public static JsonObject buildUserParams(Object id, Object name, Object displayName, Object buddyIcon) {
    JsonObject user = new JsonObject();

    try {
      user.putValue("object_class", "user");
      user.putValue("user_id", id);
      user.putValue("name", name);
      user.putValue("display_name", displayName);
      user.putValue("buddyicon", buddyIcon);
    } catch (JsonException e) {
      e.printStackTrace();
    }

    return user;
  }

  /**
   * Receives the current trusted flag once refreshUnreadCounts finishes, on success or failure.
   */
  public interface UnreadCountsCallback {
    public void onResult(boolean trusted);
  }

  /**
   * Same as the two-argument form with no error listener, so failures are only logged.
   */
  public void loadUser(Response.Listener<Entity> success) { loadUser(success, null); }
  /**
   * Registers success as a listener before the fetch; the request uses path template "1.0/user/%s"
   * with this user's id and label as replacements. On success the loaded flag is set and every
   * registered listener, including success, is notified; the response object itself is not used
   * here.
   */
  public void loadUser(Response.Listener<Entity> success, Response.ErrorListener error) {
    addListener(success);
    Map<String, Object> replacements = new HashMap<String, Object>();
    replacements.put("id", this.getEntityId());
    replacements.put("name", this.getLabel());
    ModelRequest.fetch(this, "1.0/user/%s", replacements, new Response.Listener<User>() {
      @Override
      public void onResponse(User response) {
        loaded = true;
        notifyListeners();
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError e) {
        // The failure is always logged; the caller's listener is called only when one was given.
        Logger.errorCaller(String.format("Error populating user with title: %s and id: %s", User.this.getLabel(), User.this.getEntityId()));
        if(error != null) {
          error.onErrorResponse(e);
        }
      }
    });
  }

  /**
   * Fetches activity.recent with num=1 and target=1, then copies the num and num_messages values
   * into the unread counters.
   */
  public void refreshUnreadCounts(final UnreadCountsCallback callback) {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("num", "1");
    params.put("target", "1");
    JsonObjectRequest.get("activity.recent", params, new Response.Listener<JsonObject>() {
      @Override
      public void onResponse(JsonObject data) {
        boolean postEvent = false;
        int num = data.getInt("num");
        // Example: stored counts 3 and 0, response num 3 and num_messages 2; only the message
        // count changes, postEvent becomes true and one NavBadgeEvent is posted.
        if ((unreadCount != num)) {
          postEvent = true;
          unreadCount = num;
        }
        num = data.getInt("num_messages");
        if ((unreadMessageCount != num)) {
          postEvent = true;
          unreadMessageCount = num;
        }
        // Only notify when one of the counts changed.
        if (postEvent) {
          EventBus.getDefault().post(new Events.NavBadgeEvent());
        }
        // trusted is replaced only when the response carries verified; otherwise the previous
        // value is passed to the callback.
        if (data.containsKey("verified")) {
          trusted = data.getBoolean("verified");
        }
        if (callback != null) {
          callback.onResult(trusted);
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError e) {
        Logger.errorCaller(String.format("Error updateUnreadCounts user with title: %s and id: %s", User.this.getLabel(), User.this.getEntityId()));
        // The error path still calls the callback with the last known trusted value, so callers
        // always receive a result.
        if (callback != null) {
          callback.onResult(trusted);
        }
      }
    });
  }

  public User(JsonObject json) {
    super(json);
  }

  @Override
  public EntityDataSource<? extends Entity, DataSourceItem> findEntities(String args) {
    return null;
  }

  /**
   * Clears only the follow and trusted flags; counts, names and cached streams are kept.
   */
  @Override
  public void reset() {
    following = false;
    trusted = false;
  }

  @Override
  protected String readEntityId(JsonObject data) {
    return extractUserId(data);
  }

  /**
   * Prefers user_id and falls back to id when user_id is null or empty, so both payload shapes
   * resolve to an id.
   */
  public static String extractUserId(JsonObject data) {
    String id = data.getString("user_id");
    if (TextUtils.isEmpty(id)) {
      id = data.getString("id");
    }
    return id;
  }

  @Override
  public boolean equals(Object object) {
    boolean result = true;
    if (this == object) {
    } else if (!(object instanceof User)) {
      result = false;
    } else {
      User user = (User) object;
      if (!TextUtils.isEmpty(user.getLabel()) && user.getLabel().equals(getLabel())) {
      } else if (TextUtils.isEmpty(user.getEntityId()) && TextUtils.isEmpty(getEntityId())) {
        // Fallback comparison on createdOn. may not be very meaning full if
        // they are null.
        result = getCreatedOn() == null ? user.getCreatedOn() == null : getCreatedOn().equals(user.getCreatedOn());
      } else {
        result = super.equals(object);
      }
    }
    return result;
  }

  @Override
  public String toString() {
    // Formats the simple class name, hashCode, id and label, separated by spaces.
    return String.format("%s %d %s %s", this.getClass().getSimpleName(), this.hashCode(), getEntityId(), getLabel());
  }

  @Override
  public int compareTo(Object object) {
    return compareByLabel((User) object);
  }

  @Override
  public void setLabel(String label) {
    if (this.label == null || !this.label.equals(label)) {
      this.label = label;
    }
  }

  @Override
  public URL buildImageUrl(ImageSpec size) {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("id", this.buddyIcon);
    params.put(".out", "jpg");
    params.put("size", size.getName());
    URL url = UrlBuilder.buildActionUrl("img-buddy", params);
    return url;
  }

  @Override
  public ImageSpec getImageSize(int requestedWidth) {
    return defaultImageSize;
  }

  @Override
  public ImmutableList<ImageSpec> getImageSizes() {
    return imageSizes;
  }

  public Date getCreatedOn() {
    return createdOn;
  }

  public void setCreatedOn(Date createdOn) {
    // Assigns only when the value differs or nothing is stored yet.
    if (this.createdOn == null || !this.createdOn.equals(createdOn)) {
      this.createdOn = createdOn;
    }
  }

  @Override
  public void readFields(JsonObject data) {
    super.readFields(data);
    readLabel(data, "user_name");
    if (TextUtils.isEmpty(getLabel())) {
      readLabel(data, "name");
    }
    readBuddyIcon(data, "buddyicon");
    readOccupation(data, "occupation");
    readAbout(data, "about");
    readDisplayName(data, "display_name");
    readFollowingState(data, "following_state");
    readCreatedOn(data, "createdon_ts");
    readCommunityTier(data, "community_tier");
    readFollowerCount(data, "follower_count");
    readLikeCount(data, "like_count");
    readTotalViewCount(data, "total_view_count");
    readTrustedUser(data, "is_trusted_user");
  }

  private void readBuddyIcon(JsonObject data, String key) {
    // opt is used as the presence test so an absent key does not overwrite the stored icon.
    if (data.opt(key) != null) {
      setBuddyIcon(data.getString(key));
    }
  }

  private void readOccupation(JsonObject data, String key) {
    if (data.opt(key) != null) {
      // Occupation and about text pass through normalizeHearts; display name and buddy icon are
      // stored as received.
      setOccupation(ViewUtils2.normalizeHearts(data.getString(key)));
    }
  }

  private void readAbout(JsonObject data, String key) {
    if (data.opt(key) != null) {
      setAbout(ViewUtils2.normalizeHearts(data.getString(key)));
    }
  }

  private void readDisplayName(JsonObject data, String key) {
    if (data.opt(key) != null) {
      setDisplayName(data.getString(key));
    }
  }

  private void readFollowingState(JsonObject data, String key) {
    // The current value is the default, so a payload without following_state keeps the existing
    // flag.
    setFollowing(data.optBoolean(key, following));
  }

  private void readCreatedOn(JsonObject data, String key) {
    if (data.opt(key) != null) {
      // createdon_ts is in seconds and Date expects milliseconds; for example 60 becomes 60,000
      // ms.
      setCreatedOn(new Date(data.getLong(key) * 1000L));
    }
  }

  private void readCommunityTier(JsonObject data, String key) {
    // The tier is applied only when the key holds a JSON object.
    if (data.getJsonObject(key) != null) {
      applyCommunityTier(data.getJsonObject(key));
    }
  }

  public TierProgress getCommunityTier() {
    return communityTier;
  }

  private void readFollowerCount(JsonObject data, String key) {
    // Goes through setFollowerCount, so a changed count in the payload posts a FOLLOW event.
    setFollowerCount(data.optInt(key, followerCount));
  }
  private void readLikeCount(JsonObject data, String key) {
    // likeCount and totalViewCount are assigned directly and post no event.
    likeCount = data.optInt(key, likeCount);
  }

  private void readTotalViewCount(JsonObject data, String key) {
    totalViewCount = data.optInt(key, totalViewCount);
  }

  private void readTrustedUser(JsonObject data, String key) {
    setTrusted(data.optBoolean(key, trusted));
  }

  public void setFollowing(boolean following) {
    if ((this.following != following)) {
      this.following = following;
    }
  }

  public void applyCommunityTier(JsonObject obj) {
    // The first call creates the tier object; later calls reread fields into the same instance.
    if (communityTier == null) {
      communityTier = new TierProgress(obj);
    } else {
      communityTier.readFields(obj);
    }
  }

  public int compareByLabel(User another) {
    // Case-insensitive; both labels must be non-null, since a null label on either side throws
    // NullPointerException.
    return getLabel().compareToIgnoreCase(another.getLabel());
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    if ((this.displayName == null || !this.displayName.equals(displayName))) {
      this.displayName = displayName;
    }
  }

  public String getBuddyIcon() {
    return buddyIcon;
  }

  public void setBuddyIcon(String buddyIcon) {
    // Also passes when the stored icon is null, even if the new value is null too, so that case
    // posts a BUDDY_ICON event as well.
    if ((this.buddyIcon == null || !this.buddyIcon.equals(buddyIcon))) {
      this.buddyIcon = buddyIcon;
      // Fired only when the branch runs, so setting the same non-null icon again posts nothing.
      EventBus.getDefault().post(new Events.ActionEvent(this, ActivityType.BUDDY_ICON));
    }
  }

  public String getAbout() {
    return about;
  }

  public void setAbout(String about) {
    if ((this.about == null || !this.about.equals(about))) {
      this.about = about;
    }
  }

  public String getOccupation() {
    return occupation;
  }

  public void setOccupation(String occupation) {
    if ((this.occupation == null || !this.occupation.equals(occupation))) {
      this.occupation = occupation;
    }
  }

  public int getFollowerCount() {
    return followerCount;
  }

  public int getLikeCount() {
    return likeCount;
  }

  public int getTotalViewCount() {
    return totalViewCount;
  }

  public void setFollowerCount(int followerCount) {
    // FOLLOW is posted only when the count actually changes.
    if (followerCount != this.followerCount) {
      this.followerCount = followerCount;
      EventBus.getDefault().post(new Events.ActionEvent(this, ActivityType.FOLLOW));
    }
  }

  public int getUnreadCount() {
    return unreadCount;
  }

  public int getUnreadMessageCount() {
    return unreadMessageCount;
  }

  public boolean isFollowing() {
    return following;
  }

  public boolean isTrusted() {
    return trusted;
  }

  public void setTrusted(boolean trusted) {
    if ((this.trusted != trusted)) {
      this.trusted = trusted;
    }
  }

  /**
   * Reuses the cached stream if it is still reachable; otherwise builds one for path
   * "1.0/user/%s/stream" with this id, a create filter of ["set"] and a limit of 10.
   */
  public EntityDataSource<SetModel, DataSourceItem> getSetsStream() {
    EntityDataSource<SetModel, DataSourceItem> setsStream = setsStreamRef != null
        && setsStreamRef.get() != null ? setsStreamRef.get() : null;

    if (setsStream == null) {
      JsonObject pageParams = new JsonObject();
      pageParams.putString("id", getEntityId());
      JsonObject filters = new JsonObject();
      JsonArray createVerb = new JsonArray();
      createVerb.add("set");
      filters.putJson("create", createVerb);
      pageParams.putJson("filters", filters);
      pageParams.putInt("limit",10 );
      setsStream = new EntityDataSource<SetModel, DataSourceItem>("1.0/user/%s/stream", pageParams);
      setsStreamRef = new WeakReference<EntityDataSource<SetModel, DataSourceItem>>(setsStream);
    } else if (AccountSession.isCurrentUser(this)) {
      setsStream.resetWith(null);
    }

    return setsStream;
  }

  /**
   * Same pattern as getSetsStream, with the create filter ["collection_with_things"].
   */
  public EntityDataSource<Collection2, DataSourceItem> getCollectionsWithThingsStream() {
    EntityDataSource<Collection2, DataSourceItem> collectionsWithThingsStream = collectionsWithThingsStreamRef != null &&
                                                                                collectionsWithThingsStreamRef.get() != null ?
                                                                                collectionsWithThingsStreamRef.get() : null;

    if (collectionsWithThingsStream == null) {
      JsonObject pageParams = new JsonObject();
      pageParams.putString("id", getEntityId());
      JsonObject filters = new JsonObject();
      JsonArray createVerb = new JsonArray();
      createVerb.add("collection_with_things");
      filters.putJson("create", createVerb);
      pageParams.putJson("filters", filters);
      pageParams.putInt("limit",10 );
      collectionsWithThingsStream = new EntityDataSource<Collection2, DataSourceItem>("1.0/user/%s/stream", pageParams);
      collectionsWithThingsStreamRef = new WeakReference<EntityDataSource<Collection2, DataSourceItem>>(collectionsWithThingsStream);
    } else if (AccountSession.isCurrentUser(this)) {
      collectionsWithThingsStream.resetWith(null);
    }
    return collectionsWithThingsStream;
  }
  /**
   * Same pattern as getSetsStream, with the create filter ["collection"].
   */
  public EntityDataSource<Collection2, DataSourceItem> getCollectionsStream() {
    EntityDataSource<Collection2, DataSourceItem> publishStream = collectionsStreamRef != null &&
                                                                  collectionsStreamRef.get() != null ? collectionsStreamRef.get() : null;
    if (publishStream == null) {
      JsonObject pageParams = new JsonObject();
      pageParams.putString("id", getEntityId());
      JsonObject filters = new JsonObject();
      JsonArray createVerb = new JsonArray();
      createVerb.add("collection");
      filters.putJson("create", createVerb);
      pageParams.putJson("filters", filters);
      pageParams.putInt("limit", 10);
      publishStream = new EntityDataSource<Collection2, DataSourceItem>("1.0/user/%s/stream", pageParams);
      collectionsStreamRef = new WeakReference<EntityDataSource<Collection2, DataSourceItem>>(publishStream);
    } else if (AccountSession.isCurrentUser(this)) {
      publishStream.resetWith(null);
    }
    return publishStream;
  }

  /**
   * Uses a like filter of ["thing"] on the user stream and, unlike the other user streams, sets no
   * limit.
   */
  public EntityDataSource<Thing, DataSourceItem> getLikedThingsStream() {
    EntityDataSource<Thing, DataSourceItem> likedThings = likedThingsStreamRef != null && likedThingsStreamRef.get() != null
        ? likedThingsStreamRef.get() : null;

    if (likedThings == null) {
      JsonObject pageParams = new JsonObject();
      pageParams.putString("id", getEntityId());
      JsonObject filters = new JsonObject();
      JsonArray likeVerb = new JsonArray();
      likeVerb.add("thing");
      filters.putJson("like", likeVerb);
      pageParams.putJson("filters", filters);
      likedThings = new EntityDataSource<Thing, DataSourceItem>("1.0/user/%s/stream", pageParams);
      likedThingsStreamRef = new WeakReference<EntityDataSource<Thing,DataSourceItem>>(likedThings);
    } else if (AccountSession.isCurrentUser(this)) {
      likedThings.resetWith(null);
    }
    return likedThings;
  }

  /**
   * Built on browse.following with uid, filter "following" and newest-first sort.
   */
  public EntityDataSource<User, DataSourceItem> getFollowingStream() {
    EntityDataSource<User, DataSourceItem> followingStream = followingStreamRef != null && followingStreamRef.get() != null
                                                             ? followingStreamRef.get() : null;
    if (followingStream == null) {
      JsonObject pageParams = new JsonObject();
      pageParams.putString("uid", getEntityId());
      pageParams.putString("filter", "following");
      pageParams.putString("sort", "-createdon");
      followingStream = new EntityDataSource<User, DataSourceItem>("browse.following", pageParams);
      followingStreamRef = new WeakReference<EntityDataSource<User,DataSourceItem>>(followingStream);
    } else if (AccountSession.isCurrentUser(this)) {
      followingStream.resetWith(null);
    }
    return followingStream;
  }

  /**
   * Built once; the first page is requested immediately, and later calls return the same instance
   * without resetting it.
   */
  public EntityDataSource<User, DataSourceItem> getUserTaggingSearch() {
    if (userTaggingSearch == null) {
      JsonObject pageParams = new JsonObject();
      pageParams.putString("sort", "-createdon");
      userTaggingSearch = new EntityDataSource<User, DataSourceItem>("autocomplete.user_tagging", pageParams);
      userTaggingSearch.loadFirstPage(null);
    }
    return userTaggingSearch;
  }

  /**
   * Built on browse.followers with only the uid parameter.
   */
  public EntityDataSource<User, DataSourceItem> getFollowersStream() {
    EntityDataSource<User, DataSourceItem> followersStream = followersStreamRef != null && followersStreamRef.get() != null
                                                           ? followersStreamRef.get() : null;
    if (followersStream == null) {
      JsonObject pageParams = new JsonObject();
      pageParams.putString("uid", getEntityId());
      followersStream = new EntityDataSource<User, DataSourceItem>("browse.followers", pageParams);
      followersStreamRef = new WeakReference<EntityDataSource<User, DataSourceItem>>(followersStream);
    } else if (AccountSession.isCurrentUser(this)) {
      followersStream.resetWith(null);
    }
    return followersStream;
  }

  /**
   * Like filter covering collections, sets and things, with a limit of 10.
   */
  public EntityDataSource<Entity, DataSourceItem> getLikedItemsStream() {
    EntityDataSource<Entity, DataSourceItem> likedItems = likedItemsStreamRef != null && likedItemsStreamRef.get() != null
        ? likedItemsStreamRef.get() : null;

    if (likedItems == null) {
      JsonObject pageParams = new JsonObject();
      pageParams.putString("id", getEntityId());
      JsonObject filters = new JsonObject();
      JsonArray likeVerb = new JsonArray();
      likeVerb.add("collection");
      likeVerb.add("set");
      likeVerb.add("thing");
      filters.putJson("like", likeVerb);
      pageParams.putJson("filters", filters);
      pageParams.putInt("limit", 10);
      likedItems = new EntityDataSource<Entity, DataSourceItem>("1.0/user/%s/stream", pageParams);
      likedItemsStreamRef = new WeakReference<EntityDataSource<Entity,DataSourceItem>>(likedItems);
    } else if (AccountSession.isCurrentUser(this)) {
      likedItems.resetWith(null);
    }
    return likedItems;
  }

  /**
   * Account-scoped source with no user id parameter, marked logged-in dependent; a reused instance
   * is returned without a reset.
   */
  public EntityDataSource<Thing, DataSourceItem> getMyThingsStream() {
    EntityDataSource<Thing, DataSourceItem> myThings = myThingsStreamRef != null && myThingsStreamRef.get() != null
                                                       ? myThingsStreamRef.get() : null;
    if (myThings == null) {
      JsonObject pageParams = new JsonObject();
      pageParams.putString("editorflags", "1");
      myThings = new EntityDataSource<Thing, DataSourceItem>("mystuff.things", pageParams);
      myThings.setLoggedInDependent(true);
      myThingsStreamRef = new WeakReference<EntityDataSource<Thing,DataSourceItem>>(myThings);
    }
    return myThings;
  }

  /**
   * Not cached: every call returns a new logged-in dependent activity.list source.
   */
  public EntityDataSource<PVActivity, DataSourceItem> getActivityFeed() {
    EntityDataSource<PVActivity, DataSourceItem> activityFeed = new EntityDataSource<PVActivity, DataSourceItem>(
        "activity.list", new JsonObject());
    activityFeed.setLoggedInDependent(true);
    return activityFeed;
  }

  /**
   * Same pattern as getMyThingsStream on mystuff.drafts, with no parameters.
   */
  public EntityDataSource<SetModel, DataSourceItem> getMyDraftsStream() {
    EntityDataSource<SetModel, DataSourceItem> myDrafts = myDraftsStreamRef != null && myDraftsStreamRef.get() != null
                                                          ? myDraftsStreamRef.get() : null;
    if (myDrafts == null) {
      JsonObject pageParams = new JsonObject();
      myDrafts = new EntityDataSource<SetModel, DataSourceItem>("mystuff.drafts", pageParams);
      myDrafts.setLoggedInDependent(true);
      myDraftsStreamRef = new WeakReference<EntityDataSource<SetModel,DataSourceItem>>(myDrafts);
    }
    return myDrafts;
  }

  /**
   * Same pattern as getMyThingsStream on mystuff.sets, with no parameters.
   */
  public EntityDataSource<SetModel, DataSourceItem> getMySetsStream() {
    EntityDataSource<SetModel, DataSourceItem> mySets = mySetsStreamRef != null && mySetsStreamRef.get() != null
                                                        ? mySetsStreamRef.get() : null;
    if (mySets == null) {
      JsonObject pageParams = new JsonObject();
      mySets = new EntityDataSource<SetModel, DataSourceItem>("mystuff.sets", pageParams);
      mySets.setLoggedInDependent(true);
      mySetsStreamRef = new WeakReference<EntityDataSource<SetModel,DataSourceItem>>(mySets);
    }
    return mySets;
  }

  /**
   * Only one group stream is cached, keyed by name, so switching A, then B, then A builds three
   * sources. TextUtils.equals treats two nulls as equal, and set_id is added only for a non-empty
   * name.
   */
  public EntityDataSource<Entity, DataSourceItem> getGroupStream(String name) {
    EntityDataSource<Entity, DataSourceItem> group = groupStreamRef != null && groupStreamRef.get() != null ? groupStreamRef.get() : null;
    if (group == null || !TextUtils.equals(name, groupStreamName)) {
      JsonObject pageParams = new JsonObject();
      pageParams.putString("id", getEntityId());
      pageParams.putString("detail_level", "list");
      pageParams.putString("sort", "-createdon");
      if (!TextUtils.isEmpty(name)) {
        pageParams.putString("set_id", name);
      }
      group = new EntityDataSource<Entity, DataSourceItem>("1.0/user/%s/group/stream", pageParams);
      groupStreamRef = new WeakReference<EntityDataSource<Entity, DataSourceItem>>(group);
      groupStreamName = name;
    }
    return group;
  }

  public void toggleFollow(final PVActionBarActivity activity) {
    // Analytics records the state at call time, before login is confirmed.
    if (following) {
      AnalyticsTracker.trackEngagement("unfollowuser", getEntityId());
    } else {
      AnalyticsTracker.trackEngagement("followuser", getEntityId());
    }
    AccountSession.requireLogin(activity, new PVActionBarActivity.LoginCallback() {

      @Override
      public void onLoginSuccess() {
        // Reads following when login succeeds, so the flip is based on the state at that moment.
        updateFollowState(!following);
      }

      @Override
      public void onLoginFailure() {
      }
    });

  }

  private void updateFollowState(boolean follow) {
    // Does nothing unless the requested state differs and a session exists. The flag and follower
    // count change before the request is sent, and both response callbacks are empty.
    if ((following != follow) && AccountSession.isLoggedIn()) {
      following = follow;
      String action = "";
      if (following) {
        // followerCount is changed directly rather than through setFollowerCount, so only the
        // single event at the end is posted.
        followerCount++;
        action = "favorite.add_contact";
      } else {
        followerCount--;
        action = "favorite.reject_contact";
      }
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("contact_id", this.getEntityId());
      JsonObjectRequest.post(action, params, new Response.Listener<JsonObject>() {
        @Override
        public void onResponse(JsonObject response) {

        }
      },
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
        }
      });
      // Posted right after the request is queued, without waiting for the server response.
      EventBus.getDefault().post(new Events.ActionEvent(this, ActivityType.FOLLOW));
    }
  }

  public RemoteFieldSet getProfileEditor() {
    // Other users get null, and no editor is created for them.
    if (!AccountSession.isCurrentUser(this)) {
      return null;
    }
    if (profileEditor == null) {
      profileEditor = new RemoteFieldSet("profile.edit");
    }
    return profileEditor;
  }

  public EntityDataSource<Message, DataSourceItem> getMailbox() {
    EntityDataSource<Message, DataSourceItem> inbox = inboxStreamRef != null && inboxStreamRef.get() != null
                                                      ? inboxStreamRef.get()
                                                      : null;
    // Logged-in dependent inbox over "mailbox" with state "all".
    if (inbox == null) {
      JsonObject config = new JsonObject();
      config.putString("state", "all");
      inbox = new EntityDataSource<Message, DataSourceItem>("mailbox", config);
      inbox.setLoggedInDependent(true);
      inboxStreamRef = new WeakReference<EntityDataSource<Message,DataSourceItem>>(inbox);
    } else {
      // Unlike the other streams, a reused inbox is reset on every call, whoever the user is.
      inbox.resetWith(null);
    }
    return inbox;
  }

  public EntityDataSource<Message, DataSourceItem> getMailboxView(String contactId) {
    EntityDataSource<Message, DataSourceItem> mailboxView = null;
    // A null contactId gives null; otherwise a new, uncached conversation source is built each
    // call.
    if (contactId != null) {
      JsonObject config = new JsonObject();
      config.putString("contact_id", contactId);
      mailboxView = new EntityDataSource<Message, DataSourceItem>("mailbox.view", config);
      mailboxView.setLoggedInDependent(true);
    }
    return mailboxView;
  }

  public boolean isNewUser() {
    boolean newUser = false;
    Date created = getCreatedOn();
    if (created != null) {
      //The assumption here is that if the created time and the current time is within 2 minutes, we assume we have a new user.
      java.util.Date today = Calendar.getInstance().getTime();
      // Math.abs makes a createdOn up to two minutes in the future count as new too; for example,
      // 90 s apart gives 90,000 < 120,000 and returns true.
      long diff = Math.abs(created.getTime() - today.getTime());
      if (diff < TimeUnit.MINUTES.toMillis(2)) {
        newUser = true;
      }
    } else {
      Logger.errorCaller("Could not figure out if user is new, no createdon date was loaded.");
    }

    return newUser;
  }
}
