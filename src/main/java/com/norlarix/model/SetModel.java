/*
 * Holds the state of a set (a collection of things) read from JSON, where several alternative keys
 * can feed one field. It resolves the creator `User` through `ModelCache` and lazily creates data
 * sources for the set's items, comments, fans and streams. Server actions go through
 * `JsonObjectRequest` or `ModelRequest`: delete, discard, load, like and embed URL. Changes to
 * likes and comments are posted on the default `EventBus` as `ActionEvent`s. Drafts are tied to
 * the set saved by `PVCreateActivity` through the `UNSYNCED_DRAFT_ID` marker id, which `discard`
 * and `isOwnDraft` check.
 */
package com.norlarix.model;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.create.PVCreateActivity;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.network.ModelRequest;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.Logger;
import com.norlarix.utils.UrlBuilder;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.events.Events.ActionEvent;
import com.norlarix.utils.imagecache.ImageSpec;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonException;
import com.norlarix.utils.json.JsonObject;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetModel extends Entity implements EntitySource {

    public SetModel(JsonObject json) {
        super(json);
    }

    private boolean featured;
    private int favoriteCount;
    private boolean liked;
    private int age;
    private Date createdOn;
    private String description;
    private String category;
    private String id;
    private String basedOnTid;
    private boolean hasWonContest;
    private ArrayList<String> tags;
    private int pageViews;
    private int commentCount;
    private String specUuid;

    private User creator;

    /**
     * Held strongly and created on first use by `getItems`. It uses the name `PVSET_DS_ITEMS`, the
     * same name `findEntities` matches.
     */
    private EntityDataSource<Thing, DataSourceItem> itemsSource;
    /**
     * Held through weak references so they can be collected when nothing else uses them. Each
     * getter rebuilds its source once the reference is cleared.
     */
    private WeakReference<EntityDataSource<Comment, DataSourceItem>> commentsSource;
    private WeakReference<EntityDataSource<User, DataSourceItem>> fansSource;
    private WeakReference<EntityDataSource<Entity, DataSourceItem>> streamSource;
    private WeakReference<EntityDataSource<Entity, DataSourceItem>> groupStreamSource;

    /**
     * Sends `set.delete` with the entity id. On success it first removes this set from the current
     * user's my-sets and sets streams, then forwards the response, so those lists no longer show
     * it. Errors go straight to the caller's error listener.
     */
    public void delete(final Response.Listener<JsonObject> listener, final Response.ErrorListener errorListener) {
        JsonObjectRequest.send("set.delete", new JsonObject()
                    .with("id", getEntityId()),
            new Response.Listener<JsonObject>() {
                @Override
                public void onResponse(JsonObject response) {
                    // remove from the current user's set streams
                    User user = AccountSession.getCurrentUser();
                    if (user != null) {
                        user.getMySetsStream().removeItem(SetModel.this);
                        user.getSetsStream().removeItem(SetModel.this);
                    }
                    listener.onResponse(response);
                }
            },
            errorListener
        );
    }

    public void discard(Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
        // A set marked `UNSYNCED_DRAFT_ID` never reached the server. Only the saved create-screen
        // preferences are cleared, and success is reported with a null response without any
        // request.
        if ("UNSYNCED_DRAFT_ID".equals(getId())) {
            PVCreateActivity.clearPreferences();
            listener.onResponse(null);
        } else {
            // Preferences are cleared only when this set is the draft saved locally. The request
            // then uses the draft id under `did`.
            if (isOwnDraft()) {
                PVCreateActivity.clearPreferences();
            }
            JsonObjectRequest.send("set.discard", new JsonObject().with("did", getId()), listener, errorListener);
        }
    }

    /**
     * Each alias key is read in turn, with the current value as the default, so a missing key
     * keeps the earlier value and a present one overrides it. For example, with `comments_total` 5
     * and `comment_count` 7, the count ends at 7. With `is_user_fav` true and no `like_state`,
     * liked stays true.
     */
    @Override
    public void readFields(JsonObject json) {
        super.readFields(json);

        readLabel(json, "title");

        readSpecUuid(json, "spec_uuid");
        readLiked(json, "is_user_fav");
        readLiked(json, "like_state");
        readCommentCount(json, "comments_total");
        readCommentCount(json, "num_comments");
        readCommentCount(json, "comment_count");
        readFavoriteCount(json, "fav_count");
        readFavoriteCount(json, "like_count");
        readDraftId(json, "did");
        readBasedOnTid(json, "basedon_tid");
        readAge(json, "age");
        readCreatedOn(json, "createdon_ts");
        readDescription(json, "description");
        readCategory(json, "category");
        readTags(json, "tags");
        readPageViews(json, "pageview");
        readHasWonContest(json, "has_won_contest");

        // read creator
        if (json.containsKey("creator")) {
            setCreator((User) ModelCache.getInstance().getModel(json.getJsonObject("creator")));
        } else if (json.containsKey("user_id")) {
            // build json creator
            JsonObject creatorJson = new JsonObject();
            try {
                creatorJson.putValue("object_class", "user");
                creatorJson.putValue("user_id", json.opt("user_id"));
                creatorJson.putValue("user_name", json.opt("user_name"));
                creatorJson.putValue("buddyicon", json.opt("buddyicon"));
                creatorJson.putValue("creator_likes", json.opt("creator_likes"));
                creatorJson.putValue("creator_sets", json.opt("creator_sets"));
                creatorJson.putValue("is_contact", json.opt("is_contact"));
                creatorJson.putValue("country", json.opt("country"));
                creatorJson.putValue("occupation", json.opt("occupation"));

            } catch (JsonException e) {
                e.printStackTrace();
            }
            setCreator((User)ModelCache.getInstance().getModel(creatorJson));
        }

        // Page views are raised to at least comments plus likes. For example, pageview 3 with 2
        // comments and 4 likes becomes 6.
        if (pageViews < commentCount + favoriteCount) {
            pageViews = commentCount + favoriteCount;
        }

        // Only a present `things` array is passed to the items source.
        JsonArray items = json.optJsonArray("things");
        if (items != null) {
            getItems().addEntries(items);
        }
    }

    private void readSpecUuid(JsonObject json, String key) {
        setSpecUuid(json.optString(key, specUuid));
    }

    private void readLiked(JsonObject json, String key) {
        setLiked(json.optBoolean(key, liked));
    }

    /**
     * Unlike the other readers, this one checks `has(key)` before reading.
     */
    protected void readCommentCount(JsonObject json, String key) {
        if (json.has(key)) {
            setCommentCount(json.optInt(key, commentCount));
        }
    }

    private void readFavoriteCount(JsonObject json, String key) {
        setFavoriteCount(json.optInt(key, favoriteCount));
    }

    public void readDraftId(JsonObject json, String key) {
        setId(json.optString(key, id));
    }

    private void readBasedOnTid(JsonObject json, String key) {
        setBasedOnTid(json.optString(key, basedOnTid));
    }

    private void readAge(JsonObject json, String key) {
        setAge(json.optInt(key, age));
    }

    /**
     * The timestamp is taken as seconds and scaled to milliseconds for `Date`. For example, 1500
     * becomes 1,500,000 ms.
     */
    private void readCreatedOn(JsonObject json, String key) {
        if (json.opt(key) != null) {
            setCreatedOn(new Date(json.getLong(key) * 1000L));
        }
    }

    private void readDescription(JsonObject json, String key) {
        if (json.opt(key) != null) {
            // Descriptions are passed through `ViewUtils2.normalizeHearts` before they are stored.
            setDescription(ViewUtils2.normalizeHearts(json.getString(key)));
        }
    }

    private void readCategory(JsonObject json, String key) {
        setCategory(json.optString(key, category));
    }

    private void readHasWonContest(JsonObject json, String key) {
        if (json.opt(key) != null) {
            hasWonContest = json.getBoolean(key);
        }
    }

    /**
     * A non-array value leaves the tags untouched. An array replaces the whole list with a new one
     * built from its strings.
     */
    public void readTags(JsonObject json, String key) {
        if (json.opt(key) != null) {
            JsonArray sourceTags = json.optJsonArray(key);
            if (sourceTags != null) {
                ArrayList<String> tags = new ArrayList<>(sourceTags.length());
                for (int i = 0; i < sourceTags.length(); i++) {
                    tags.add(sourceTags.getString(i));
                }
                setTags(tags);
            }
        }
    }

    private void readPageViews(JsonObject json, String key) {
        setPageViews(json.optInt(key, pageViews));
    }

    public EntityDataSource<Thing, DataSourceItem> getItems() {
        if (itemsSource == null) {
            itemsSource = new EntityDataSource<Thing, DataSourceItem>(this, "PVSET_DS_ITEMS");
        }
        return itemsSource;
    }

    public boolean isFeatured() {
        return featured;
    }

    public int getFavoriteCount() {
        return favoriteCount;
    }

    /**
     * The `LIKE` event is posted only on a real change, so rereading the same count from JSON does
     * not notify listeners again.
     */
    public void setFavoriteCount(int favoriteCount) {
        if (favoriteCount != this.favoriteCount) {
            this.favoriteCount = favoriteCount;
            de.greenrobot.event.EventBus.getDefault().post(new ActionEvent(this, ActivityType.LIKE));
        }
    }

    public boolean isLiked() {
        return liked;
    }

    /**
     * Like `setFavoriteCount`, this posts the `LIKE` event only when the value differs.
     */
    public void setLiked(boolean liked) {
        if (this.liked != liked) {
            this.liked = liked;
            de.greenrobot.event.EventBus.getDefault().post(new ActionEvent(this, ActivityType.LIKE));
        }
    }

    public void setAge(int age) {
        if (this.age != age) {
            this.age = age;
        }
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        if (this.createdOn == null || !this.createdOn.equals(createdOn)) {
            this.createdOn = createdOn;
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        if (this.description == null || !this.description.equals(description)) {
            this.description = description;
        }
    }

    public String getCategory() {
        return category;
    }

    public boolean getHasWonContest() {
        return hasWonContest;
    }

    public void setCategory(String category) {
        if (this.category == null || !this.category.equals(category)) {
            this.category = category;
        }
    }

    public void setPageViews(int pageViews) {
        if (this.pageViews != pageViews) {
            this.pageViews = pageViews;
        }
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        if (this.commentCount != commentCount) {
            this.commentCount = commentCount;
        }
    }

    public User getCreator() {
        return creator;
    }

    public void setCreator(User creator) {
        this.creator = creator;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        if (this.id == null || !this.id.equals(id)) {
            this.id = id;
        }
    }

    /**
     * Loads the saved draft on every call. The result is true for the unsynced marker, or when the
     * saved draft's non-null id equals this set's id.
     */
    public boolean isOwnDraft() {
        SetModel savedSet = PVCreateActivity.loadSavedSet();
        return ("UNSYNCED_DRAFT_ID".equals(id)) ||
                savedSet != null && savedSet.getId() != null && savedSet.getId().equals(this.id);
    }

    /**
     * Writes the marker directly, bypassing `setId`.
     */
    public void markAsUnsyncedDraft() {
        this.id = "UNSYNCED_DRAFT_ID";
    }

    public String getBasedOnTid() {
        return basedOnTid;
    }

    public void setBasedOnTid(String basedOnTid) {
        if (this.basedOnTid == null || !this.basedOnTid.equals(basedOnTid)) {
            this.basedOnTid = basedOnTid;
        }
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public void setTags(ArrayList<String> tags) {
        if (this.tags == null || !this.tags.equals(tags)) {
            this.tags = tags;
        }
    }

    /**
     * Reuses the weakly held source while it is alive. If the viewer is the set's creator, a
     * reused source is reset with a null list. Otherwise it is returned as is. A new source
     * queries `set.fans` with the entity id.
     */
    public EntityDataSource<User, DataSourceItem> getFansSource() {
        EntityDataSource<User, DataSourceItem> source = null;
        if (fansSource != null && fansSource.get() != null) {
            source = fansSource.get();
        }
        if (source == null) {
            JsonObject params = new JsonObject();
            params.with("id", getEntityId());

            source = new EntityDataSource<>("set.fans", params);
            fansSource = new WeakReference<EntityDataSource<User, DataSourceItem>>(source);
        } else if (AccountSession.isCurrentUser(creator)) {
            source.resetWith((List<User>) null);
        }

        return source;
    }

    /**
     * Follows the same reuse-or-create pattern as `getFansSource`, with the stream endpoint
     * template and the entity id.
     */
    public EntityDataSource<Entity, DataSourceItem> getStreamSource() {
        EntityDataSource<Entity, DataSourceItem> source = null;
        if (streamSource != null && streamSource.get() != null) {
            source = streamSource.get();
        }
        if (source == null) {
            JsonObject params = new JsonObject();
            params.with("id", getEntityId());

            source = new EntityDataSource<>("1.0/set/%s/stream", params);
            streamSource = new WeakReference<EntityDataSource<Entity, DataSourceItem>>(source);
        } else if (AccountSession.isCurrentUser(creator)) {
            source.resetWith((List<Entity>) null);
        }

        return source;
    }

    /**
     * Same pattern again, but the request also asks for `detail_level` "list".
     */
    public EntityDataSource<Entity, DataSourceItem> getGroupStreamSource() {
        EntityDataSource<Entity, DataSourceItem> source = null;
        if (groupStreamSource != null && groupStreamSource.get() != null) {
            source = groupStreamSource.get();
        }
        if (source == null) {
            JsonObject params = new JsonObject();
            params.with("id", getEntityId());
            params.with("detail_level", "list");

            source = new EntityDataSource<>("1.0/set/%s/group/stream", params);
            groupStreamSource = new WeakReference<EntityDataSource<Entity, DataSourceItem>>(source);
        } else if (AccountSession.isCurrentUser(creator)) {
            source.resetWith((List<Entity>) null);
        }

        return source;
    }

    /**
     * The set is editable when its creator is unknown (null or an empty entity id) or equals the
     * given user. For example, a set read without any creator fields is editable by anyone.
     */
    public boolean isEditableBy(User memberContext) {
        return (creator == null || TextUtils.isEmpty(creator.getEntityId()) || creator.equals(memberContext));
    }

    /**
     * Only `PVSET_DS_ITEMS` is recognised, and it starts a server load before returning the items
     * source. Any other name returns null.
     */
    @Override
    public EntityDataSource<? extends Entity, DataSourceItem> findEntities(String name) {
        EntityDataSource<Thing, DataSourceItem> dataSource = null;
        if (name.equals("PVSET_DS_ITEMS")) {
            load(null);
            dataSource = getItems();
        }
        return dataSource;
    }

    public void load(Response.Listener<Entity> listener) {
        load(listener, null);
    }

    /**
     * The listener is registered with `addListener` before the fetch. Success marks the model
     * loaded and notifies every registered listener. A failure is logged and passed only to the
     * error listener, which may be null.
     */
    public void load(final Response.Listener<Entity> listener, final Response.ErrorListener errorListener) {
        addListener(listener);

        Map<String, Object> params = new HashMap<>();
        params.put("id", getEntityId());

        ModelRequest.fetch(this, "1.1/set/%s", params,
                new Response.Listener<SetModel>() {
                    @Override
                    public void onResponse(SetModel setModel) {
                        loaded = true;
                        notifyListeners();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Logger.errorCaller(String.format("Error populating set with id: %s", getEntityId()));
                        if (errorListener != null) {
                            errorListener.onErrorResponse(volleyError);
                        }
                    }
                }
        );
    }

    /**
     * Analytics are recorded before the login check, so they are tracked even if login fails. The
     * new state is computed from `liked` when login succeeds.
     */
    public void toggleLike(PVActionBarActivity activity, String sourceScreen) {
        AnalyticsTracker.trackLikeView(this, sourceScreen);

        if (liked) {
            AnalyticsTracker.trackEngagement("unlikeset", getEntityId());
        } else {
            AnalyticsTracker.trackEngagement("likeset", getEntityId());
        }
        AccountSession.requireLogin(activity, new PVActionBarActivity.LoginCallback() {
            @Override
            public void onLoginSuccess() {
                updateLike(!liked);
            }

            @Override
            public void onLoginFailure() {
                // no action
            }
        });
    }

    /**
     * Changes the local flag and count at once and posts one `LIKE` event. The count is changed
     * directly, not through `setFavoriteCount`, so only one event fires. Neither request callback
     * touches the local values. Nothing happens if the state already matches or nobody is logged
     * in.
     */
    private void updateLike(boolean isLiked) {
        if (liked != isLiked && AccountSession.isLoggedIn()) {
            liked = isLiked;
            String apiMethod;
            if (isLiked) {
                favoriteCount++;
                apiMethod = "favorite.add_set";
            } else {
                favoriteCount--;
                apiMethod = "favorite.delete_set";
            }
            Map<String, Object> params = new HashMap<>();
            params.put("id", getEntityId());
            JsonObjectRequest.send(apiMethod,
                    params,
                    new Response.Listener<JsonObject>() {
                        @Override
                        public void onResponse(JsonObject response) {
                            // no action
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // no action
                        }
                    }
            );
            de.greenrobot.event.EventBus.getDefault().post(new ActionEvent(this, ActivityType.LIKE));
        }
    }

    /**
     * Increments the count, places the comment in the comments source (creating it if needed) and
     * posts a `COMMENT` event.
     */
    public void addComment(Comment comment) {
        commentCount++;
        getCommentsSource().replaceItem(comment);
        de.greenrobot.event.EventBus.getDefault().post(new ActionEvent(this, ActivityType.COMMENT));
    }

    public EntityDataSource<Comment, DataSourceItem> getCommentsSource() {
        EntityDataSource<Comment, DataSourceItem> source = null;
        if (commentsSource != null && commentsSource.get() != null) {
            source = commentsSource.get();
        }
        // A new source lists comments with the entity id as `object_id` and the class
        // "collection".
        if (source == null) {
            JsonObject params = new JsonObject();
            params.with("object_id", getEntityId());
            params.with("cls", "collection");

            source = new EntityDataSource<Comment, DataSourceItem>("comment.list", params);
            commentsSource = new WeakReference<EntityDataSource<Comment, DataSourceItem>>(source);
        } else if (AccountSession.isCurrentUser(creator)) {
        }
        return source;
    }

    @Override
    protected String readEntityId(JsonObject json) {
        return parseCollectionId(json);
    }

    /**
     * The id fallback order is `collection_id`, `cid`, `id`, then `did`. Draft ids get a "draft"
     * prefix, so {"did":"42"} gives "draft42". If every key is empty, the unprefixed `did` value
     * is returned.
     */
    public static String parseCollectionId(JsonObject setJson) {
        String cid = setJson.getString("collection_id");
        if (TextUtils.isEmpty(cid)) {
            cid = setJson.getString("cid");
            if (TextUtils.isEmpty(cid)) {
                cid = setJson.getString("id");
                if (TextUtils.isEmpty(cid)) {
                    cid = setJson.getString("did");
                    if (!TextUtils.isEmpty(cid)) {
                        cid = "draft" + cid;
                    }
                }
            }
        }
        return cid;
    }

    /**
     * Fields are set directly, so no event is posted.
     */
    @Override
    public void reset() {
        id = "";
        liked = false;
    }

    /**
     * Also resets the strongly held items source, which the base unload would otherwise leave
     * populated.
     */
    @Override
    public void unload() {
        super.unload();
        getItems().reset();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof SetModel)) {
            return false;
        }

        SetModel rhs = (SetModel)o;
        // Ids differing in emptiness fail at once. A non-null id must then equal the other id, and
        // `Entity.equals` has the final say.
        if (TextUtils.isEmpty(id) != TextUtils.isEmpty(rhs.id)) {
            return false;
        } else if (id != null && !id.equals(rhs.id)) {
            return false;
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        int prime = 31;
        // Mixes the `Entity` hash with the id hash, so sets equal by `equals` share a hash.
        return super.hashCode() * prime + (id != null ? id.hashCode() : 0);
    }

    @Override
    public String toString() {
        return String.format("%s %d %s %s", getClass().getSimpleName(), hashCode(), getEntityId(), getLabel());
    }

    /**
     * Builds an `img-set` action URL from the spec uuid, the collection id, a jpg output and the
     * size name of the image spec.
     */
    @Override
    public URL buildImageUrl(ImageSpec spec) {
        Map<String, Object> params = new HashMap<>();
        params.put("spec_uuid", getSpecUuid());
        params.put("cid", getEntityId());
        params.put(".out", "jpg");
        params.put("size", spec.getName());
        return UrlBuilder.buildActionUrl("img-set", params);
    }

    public String getSpecUuid() {
        return specUuid;
    }

    private void setSpecUuid(String specUuid) {
        if (this.specUuid == null || !this.specUuid.equals(specUuid)) {
            this.specUuid = specUuid;
        }
    }

    @Override
    public void requestServiceUrl(String service, final StringCallback callback) {
        // A null service is sent as an empty string.
        if (service == null) {
            service = "";
        }
        Map<String, Object> params = new HashMap<>();
        params.put("id", getEntityId());
        params.put("service", service);

        // The callback receives the response's `url` field, or null after an error.
        JsonObjectRequest.query("set.embed_url", params,
              new Response.Listener<JsonObject>() {
                  @Override
                  public void onResponse(JsonObject response) {
                      String url = response.getString("url");
                      callback.onResult(url);
                  }
              },
              new Response.ErrorListener() {
                  @Override
                  public void onErrorResponse(VolleyError volleyError) {
                      Logger.errorCaller("error getting set embed url "
                              + volleyError.getLocalizedMessage());
                      callback.onResult(null);
                  }
              }
        );
    }
}
