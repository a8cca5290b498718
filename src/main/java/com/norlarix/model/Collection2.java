/*
 * Models a user-curated collection of things and sets parsed from JSON, and runs its network
 * actions: adding and removing items, liking, loading itself and fetching embed URLs. readFields
 * merges several alternative JSON keys into the same fields, derives the creator and the cover
 * image source, and feeds any embedded "items" into the lazily built items data source. Like state
 * and counts change locally, and changes are announced on the default EventBus as ActionEvents.
 * Comment and fan data sources are held through weak references and rebuilt once collected, while
 * the item data sources are held strongly.
 */
package com.norlarix.model;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Charsets;
import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVCollectionDetailStreamActivity;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.network.ModelRequest;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.Logger;
import com.norlarix.utils.UrlBuilder;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.imagecache.ImageSpec;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonException;
import com.norlarix.utils.json.JsonObject;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Collection2 extends Entity implements EntitySource
{
   private boolean liked;
   private int likeCount;
   private int age;
   private int thingCount;
   private int collectionCount;
   private int commentsTotal;
   private Date createdOn;
   private String description;
   private String category;
   private int pageviews;

   private String coverTid;
   private String coverSpecUuid;

   private User creator;
   private ArrayList<String> tags;

   /**
    * Created lazily by getCollectionItems once an entity id exists; buildImageUrl and getItemCount
    * both read it.
    */
   private EntityDataSource<Entity, DataSourceItem> collectionItems;
   /**
    * Weakly held, so the comments source lives only while something else holds it; getComments
    * recreates it once it is cleared, and fansRef works the same way.
    */
   private WeakReference<EntityDataSource<Comment, DataSourceItem>> commentsRef;
   private WeakReference<EntityDataSource<User, DataSourceItem>> fansRef;
   private EntityDataSource<Thing, DataSourceItem> thingItems;

   public Collection2(JsonObject json)
   {
      super(json);
   }

   public static String idOf(JsonObject json)
   {
      return json.getString("id");
   }

   /**
    * Posts the item, wrapped as {"item": {"class", "id"}, "id": collectionId}, to the items
    * endpoint. On success, an Activity context shows either a plain done message (showDoneOnly, as
    * used by undo) or an "added to" message with a View action that opens this collection. The
    * caller's listener, if any, runs afterwards whether or not a message was shown. A context that
    * is not an Activity gets no message on either path.
    */
   public void addToCollection(final Context context, final String origin, final String itemClass,
                               final String itemId, final boolean showDoneOnly, final Response.Listener<JsonObject> listener)
   {
      final String collectionId = getEntityId();
      final String label = getLabel();
      final Collection2 collection = this;

      JsonObject params1 = new JsonObject();
      params1.put("class", itemClass);
      params1.put("id", itemId);

      JsonObject params2 = new JsonObject();
      params2.put("item", params1);
      params2.put("id", collectionId);

      JsonObjectRequest.post("1.0/collection/%s/items", params2, new Response.Listener<JsonObject>()
      {
         @Override
         public void onResponse(JsonObject json)
         {
            if (context instanceof Activity)
            {
               final String doneStr = context.getString(R.string.added_to, label);

               if (showDoneOnly)
               {
                  ViewUtils.showMessage(R.string.done, Toast.LENGTH_SHORT, (Activity) context);
               }
               else
               {
                  ViewUtils.showMessage(doneStr, Toast.LENGTH_SHORT, (Activity) context, context.getString(R.string.view), new View.OnClickListener()
                  {
                     @Override
                     public void onClick(View view)
                     {
                        PVCollectionDetailStreamActivity.open(context, collection, origin);
                     }
                  });
               }
            }

            if (listener != null)
            {
               listener.onResponse(json);
            }
         }
      }, new Response.ErrorListener()
      {
         @Override
         public void onErrorResponse(VolleyError error)
         {
            if (context instanceof Activity)
            {
               String s = context.getString(R.string.generic_error);

               NetworkResponse response = error.networkResponse;

               if (response != null)
               {
                  // Only a 409 whose body is {"error": {"message": "NOT_ADDED"}} swaps in a
                  // class-specific text, for "thing" or "set"; any other status, body or class
                  // keeps the generic error.
                  if (response.statusCode == 409)
                  {
                     String json = Charsets.UTF_8.decode(ByteBuffer.wrap(response.data)).toString();

                     JsonObject root = new JsonObject(json);
                     JsonObject error_ = root.optJsonObject("error");

                     if (error_ != null)
                     {
                        if ("NOT_ADDED".equals(error_.getString("message")))
                        {
                           if ("thing".equals(itemClass))
                           {
                              s = context.getString(R.string.thing_in_collection_error, label);
                           }
                           else if ("set".equals(itemClass))
                           {
                              s = context.getString(R.string.set_in_collection_error, label);
                           }
                        }
                     }
                  }
               }

               ViewUtils.showMessage(s, Toast.LENGTH_SHORT, (Activity) context);
            }
         }
      });
   }

   /**
    * Sends a delete for the item and, on success, shows a removed message with an Undo action.
    * Undo re-adds the same item through addToCollection with showDoneOnly true, so only a short
    * done message appears, and it reports to undoListener instead of listener. Unlike
    * addToCollection, this needs an Activity and shows a message on both success and error.
    */
   public void removeFromCollection(final Activity activity, final String origin, final String itemClass,
                                    final String itemId, final Response.Listener<JsonObject> listener, final Response.Listener<JsonObject> undoListener)
   {
      final String label = getLabel();
      final Collection2 collection = this;

      JsonObject params = new JsonObject();
      params.put("itemId", itemId);
      params.put("itemClass", itemClass);
      params.put("collectionId", getEntityId());

      JsonObjectRequest.delete("1.0/collection/%s/%s/%s", params, new Response.Listener<JsonObject>()
      {
         @Override
         public void onResponse(JsonObject json)
         {
            String deleteStr = activity.getString(R.string.Removed_from_collection, label);

            ViewUtils.showMessage(deleteStr, Toast.LENGTH_SHORT, activity, activity.getString(R.string.undo), new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  collection.addToCollection(activity, origin, itemClass, itemId, true, undoListener);
               }
            });

            if (listener != null)
            {
               listener.onResponse(json);
            }
         }
      }, new Response.ErrorListener()
      {
         @Override
         public void onErrorResponse(VolleyError error)
         {
            ViewUtils.showMessage(activity.getString(R.string.generic_error), Toast.LENGTH_SHORT, activity);
         }
      });
   }

   @Override
   protected String readEntityId(JsonObject json)
   {
      return idOf(json);
   }

   /**
    * Only the liked flag is cleared; counts and all other fields keep their values.
    */
   @Override
   public void reset()
   {
      liked = false;
   }

   /**
    * Keys are read in this order, and most readers default to the current value, so when several
    * alias keys are present the last one wins: "comment_count" over "num_comments" over
    * "comments_total", "like_state" over "is_user_fav", and "like_count" over "fav_count". Thing
    * and collection counts default to 0 instead, so a payload without them resets them.
    */
   @Override
   public void readFields(JsonObject json)
   {
      super.readFields(json);

      readLabel(json, "title");
      readLiked(json, "is_user_fav");
      readLiked(json, "like_state");
      readCommentsTotal(json, "comments_total");
      readCommentsTotal(json, "num_comments");
      readCommentsTotal(json, "comment_count");
      readLikeCount(json, "fav_count");
      readLikeCount(json, "like_count");
      readAge(json, "age");
      readCreatedOn(json, "createdon_ts");
      readDescription(json, "description");
      readCategory(json, "category");
      readTags(json, "tags");
      readPageviews(json, "pageview");
      readThingCount(json, "thing_count");
      readCollectionCount(json, "collection_count");

      // A nested "creator" object is preferred. Failing that, a user JSON with object_class "user"
      // is assembled from flat keys such as "user_id" and resolved through ModelCache in the same
      // way.
      if (json.containsKey("creator"))
      {
         JsonObject creatorJson = json.getJsonObject("creator");

         creator = (User) ModelCache.getInstance().getModel(creatorJson);
      }
      else if (json.containsKey("user_id"))
      {
         JsonObject creatorJson = new JsonObject();
         try
         {
            creatorJson.putValue("object_class", "user");
            creatorJson.putValue("user_id", json.opt("user_id"));
            creatorJson.putValue("user_name", json.opt("user_name"));
            creatorJson.putValue("buddyicon", json.opt("buddyicon"));
            creatorJson.putValue("creator_likes", json.opt("creator_likes"));
            creatorJson.putValue("creator_sets", json.opt("creator_sets"));
            creatorJson.putValue("is_contact", json.opt("is_contact"));
            creatorJson.putValue("country", json.opt("country"));
            creatorJson.putValue("occupation", json.opt("occupation"));
         }
         catch (JsonException e)
         {
            // A failed put is only printed; the partly filled JSON is still passed on below.
            e.printStackTrace();
         }

         creator = (User) ModelCache.getInstance().getModel(creatorJson);
      }

      // Cover selection: a non-empty tid other than "0" wins and clears the uuid; otherwise a
      // usable uuid is kept and the tid is cleared; otherwise both are cleared. Afterwards at most
      // one of coverTid and coverSpecUuid is non-null, and buildImageUrl and hasUuidCoverOnly rely
      // on that.
      String coverTid1 = json.optString("cover_spec_tid", (String) null);
      String uuid = json.optString("cover_spec_uuid", (String) null);

      if (TextUtils.isEmpty(coverTid1) || coverTid1.equals("0"))
      {
         if (TextUtils.isEmpty(uuid) || uuid.equals("0"))
         {
            setSpecUuid(null);
            setCoverTid(null);
         }
         else
         {
            if (!uuid.equals(getSpecUuid()))
            {
               setSpecUuid(uuid);
            }

            setCoverTid(null);
         }
      }
      else
      {
         if (!coverTid1.equals(getCoverTid()))
         {
            setCoverTid(coverTid1);
         }

         setSpecUuid(null);
      }

      // Pageviews are raised to at least comments plus likes; for example, pageview 5 with 3
      // comments and 4 likes becomes 7.
      if (pageviews < (commentsTotal + likeCount))
      {
         pageviews = commentsTotal + likeCount;
      }

      // Embedded items are appended to the items source, which getCollectionItems builds only when
      // the entity id is non-empty.
      if (json.optJsonArray("items") != null)
      {
         JsonObject collection = json;

         JsonArray array = collection.optJsonArray("items");

         getCollectionItems().addEntries(array);
      }
   }

   /**
    * Chooses the image source in the same order that readFields stores it: a cover tid through
    * "img-thing", else a spec uuid through "img-set", both as jpg at the spec's size name. Failing
    * both, it uses the image of the first loaded item. It returns null when there are no items or
    * no items source.
    */
   @Override
   public URL buildImageUrl(ImageSpec spec)
   {
      URL url = null;

      if (!TextUtils.isEmpty(getCoverTid()))
      {
         HashMap<String, Object> params = new HashMap<String, Object>();

         params.put("tid", getCoverTid());
         params.put(".out", "jpg");
         params.put("size", spec.getName());

         url = UrlBuilder.buildActionUrl("img-thing", params);
      }
      else if (!TextUtils.isEmpty(getSpecUuid()))
      {
         HashMap<String, Object> params = new HashMap<String, Object>();

         params.put("spec_uuid", getSpecUuid());

         params.put(".out", "jpg");
         params.put("size", spec.getName());

         url = UrlBuilder.buildActionUrl("img-set", params);
      }
      else
      {
         if (getCollectionItems() != null && getCollectionItems().getTotalCount() != 0)
         {
            // if no cover_tid or cover_spec_uuid, use thumbnail from first thing/collection in the collection

            Entity item = getCollectionItems().get(0);

            url = item.buildImageUrl(spec);
         }
      }

      return url;
   }

   /**
    * True when the cover comes from a spec uuid and not from a thing tid.
    */
   public boolean hasUuidCoverOnly()
   {
      return TextUtils.isEmpty(getCoverTid()) && !TextUtils.isEmpty(getSpecUuid());
   }

   /**
    * Example: with 4 items loaded and 3 things plus 2 collections reported, the result is 5. With
    * no items source, it is thingCount plus collectionCount. Once loading is complete, only the
    * loaded count is used.
    */
   public int getItemCount()
   {
      int count = 0;

      if (collectionItems == null || collectionItems.canLoadMore())
      {
         // while more items may load, take the larger of the loaded and reported counts

         count = collectionItems != null ? collectionItems.getTotalCount() : 0;
         count = Math.max(thingCount + collectionCount, count);
      }
      else
      {
         count = collectionItems.getTotalCount();
      }

      return count;
   }

   private String getSpecUuid()
   {
      return coverSpecUuid;
   }

   private void setSpecUuid(String specUuid)
   {
      if (coverSpecUuid == null || !coverSpecUuid.equals(specUuid))
      {
         coverSpecUuid = specUuid;
      }
   }

   private String getCoverTid()
   {
      return coverTid;
   }

   private void setCoverTid(String coverTid)
   {
      if (this.coverTid == null || !this.coverTid.equals(coverTid))
      {
         this.coverTid = coverTid;
      }
   }

   /**
    * Identity, null and type are checked here; any other Collection2 is compared by Entity.equals.
    */
   @Override
   public boolean equals(Object o)
   {
      boolean b;

      if (this == o)
      {
         b = true;
      }
      else
      {
         if (o == null)
         {
            b = false;
         }
         else
         {
            if (o instanceof Collection2)
            {
               b = super.equals(o);
            }
            else
            {
               b = false;
            }
         }
      }

      return b;
   }

   @Override
   public String toString()
   {
      return String.format("%s %d %s %s", getClass().getSimpleName(), hashCode(), getEntityId(), getLabel());
   }

   /**
    * Asks "collection.embed_url" for this collection and service, sending a null service as an
    * empty string. The callback gets the "url" value on success, or null after the error is
    * logged.
    */
   @Override
   public void requestServiceUrl(String service, final StringCallback callback)
   {
      if (service == null)
         service = "";

      Map<String, Object> params = new HashMap<String, Object>();
      params.put("id", getEntityId());
      params.put("service", service);

      JsonObjectRequest.get("collection.embed_url", params, new Response.Listener<JsonObject>()
      {
         @Override
         public void onResponse(JsonObject json)
         {
            String url = json.getString("url");

            callback.onResult(url);
         }
      }, new Response.ErrorListener()
      {
         @Override
         public void onErrorResponse(VolleyError error)
         {
            Logger.errorCaller("error getting collection embed url " + error.getLocalizedMessage());

            callback.onResult(null);
         }
      });
   }

   private void readLiked(JsonObject json, String key)
   {
      setLiked(json.optBoolean(key, liked));
   }

   private void readCommentsTotal(JsonObject json, String key)
   {
      setCommentsTotal(json.optInt(key, commentsTotal));
   }

   private void readThingCount(JsonObject json, String key)
   {
      setThingCount(json.optInt(key, 0));
   }

   private void readCollectionCount(JsonObject json, String key)
   {
      setCollectionCount(json.optInt(key, 0));
   }

   private void readLikeCount(JsonObject json, String key)
   {
      setLikeCount(json.optInt(key, likeCount));
   }

   private void readAge(JsonObject json, String key)
   {
      setAge(json.optInt(key, age));
   }

   /**
    * The timestamp is in seconds and is multiplied by 1000 because Date takes milliseconds; for
    * example, 1500 becomes 1500000 ms.
    */
   private void readCreatedOn(JsonObject json, String key)
   {
      if (json.opt(key) != null)
      {
         setCreatedOn(new Date(json.getLong(key) * 1000L));
      }
   }

   private void readDescription(JsonObject json, String key)
   {
      if (json.opt(key) != null)
      {
         setDescription(ViewUtils2.normalizeHearts(json.getString(key)));
      }
   }

   private void readCategory(JsonObject json, String key)
   {
      setCategory(json.optString(key, category));
   }

   /**
    * Tags are replaced only when the key holds an array; a missing or non-array value leaves the
    * current tags.
    */
   public void readTags(JsonObject json, String key)
   {
      if (json.opt(key) != null)
      {
         JsonArray array = json.optJsonArray(key);

         if (array != null)
         {
            ArrayList<String> list = new ArrayList<String>(array.length());

            for (int i = 0; i < array.length(); i++)
            {
               list.add(array.getString(i));
            }

            setTags(list);
         }
      }
   }

   private void readPageviews(JsonObject json, String key)
   {
      setPageviews(json.optInt(key, pageviews));
   }

   /**
    * Built once, on the first call made with a non-empty entity id; until then it returns null.
    */
   public EntityDataSource<Entity, DataSourceItem> getCollectionItems()
   {
      if (!TextUtils.isEmpty(getEntityId()) && collectionItems == null)
      {
         JsonObject params = new JsonObject();
         params.set("id", getEntityId());

         collectionItems = new EntityDataSource<Entity, DataSourceItem>("1.0/collection/%s", params);
      }

      return collectionItems;
   }

   /**
    * Works like getCollectionItems but uses the items endpoint filtered to object_class "thing",
    * and is kept in its own field.
    */
   public EntityDataSource<Thing, DataSourceItem> getThingItems()
   {
      if (!TextUtils.isEmpty(getEntityId()) && thingItems == null)
      {
         JsonObject params = new JsonObject();
         params.set("id", getEntityId());

         JsonObject filterParams = new JsonObject();
         filterParams.set("object_class", "thing");
         params.putJson("filter", filterParams);

         thingItems = new EntityDataSource<Thing, DataSourceItem>("1.0/collection/%s/items", params);
      }

      return thingItems;
   }

   /**
    * Posts a LIKE ActionEvent only when the value actually changes, so re-reading the same state
    * does not notify subscribers; setLikeCount follows the same rule.
    */
   public void setLiked(boolean liked)
   {
      if (this.liked != liked)
      {
         this.liked = liked;

         EventBus.getDefault().post(new Events.ActionEvent(this, Entity.ActivityType.LIKE));
      }
   }

   public int getLikeCount()
   {
      return likeCount;
   }

   public void setLikeCount(int likeCount)
   {
      if (this.likeCount != likeCount)
      {
         this.likeCount = likeCount;

         EventBus.getDefault().post(new Events.ActionEvent(this, Entity.ActivityType.LIKE));
      }
   }

   public boolean isLiked()
   {
      return liked;
   }

   public void setAge(int age)
   {
      if (this.age != age)
      {
         this.age = age;
      }
   }

   public Date getCreatedOn()
   {
      return createdOn;
   }

   public void setCreatedOn(Date createdOn)
   {
      if (this.createdOn == null || !this.createdOn.equals(createdOn))
      {
         this.createdOn = createdOn;
      }
   }

   public String getDescription()
   {
      return description;
   }

   public void setDescription(String description)
   {
      if (this.description == null || !this.description.equals(description))
      {
         this.description = description;
      }
   }

   public void setCategory(String category)
   {
      if (this.category == null || !this.category.equals(category))
      {
         this.category = category;
      }
   }

   public void setPageviews(int pageviews)
   {
      if (this.pageviews != pageviews)
      {
         this.pageviews = pageviews;
      }
   }

   public int getCommentsTotal()
   {
      return commentsTotal;
   }

   public void setCommentsTotal(int commentsTotal)
   {
      if (this.commentsTotal != commentsTotal)
      {
         this.commentsTotal = commentsTotal;
      }
   }

   public void setThingCount(int thingCount)
   {
      if (this.thingCount != thingCount)
      {
         this.thingCount = thingCount;
      }
   }

   public void setCollectionCount(int collectionCount)
   {
      if (this.collectionCount != collectionCount)
      {
         this.collectionCount = collectionCount;
      }
   }

   public User getCreator()
   {
      return creator;
   }

   public void setTags(ArrayList<String> tags)
   {
      if (this.tags == null || !this.tags.equals(tags))
      {
         this.tags = tags;
      }
   }

   /**
    * Reuses the fans source while its weak reference still holds it; otherwise it builds a new
    * "collection.fans" source and remembers it weakly. When an existing source is reused and the
    * current user is the creator, resetWith(null) is called on it before it is returned.
    */
   public EntityDataSource<User, DataSourceItem> getFans()
   {
      EntityDataSource<User, DataSourceItem> ds;

      if (fansRef != null && fansRef.get() != null)
      {
         ds = fansRef.get();
      }
      else
      {
         ds = null;
      }

      if (ds == null)
      {
         JsonObject params = new JsonObject();
         params.set("id", getEntityId());

         ds = new EntityDataSource<User, DataSourceItem>("collection.fans", params);

         fansRef = new WeakReference<EntityDataSource<User, DataSourceItem>>(ds);
      }
      else
      {
         if (AccountSession.isCurrentUser(creator))
         {
            ds.resetWith(null);
         }
      }

      return ds;
   }

   /**
    * Allows editing when the creator is unknown or has no id; otherwise only a user equal to the
    * creator may edit.
    */
   public boolean isEditableBy(User user)
   {
      return creator == null || TextUtils.isEmpty(creator.getEntityId()) || creator.equals(user);
   }

   /**
    * Analytics record the state before the toggle. The toggle itself waits for login: the new
    * state is computed from liked when login succeeds, and nothing changes if login fails.
    */
   public void toggleLike(PVActionBarActivity activity, String source)
   {
      AnalyticsTracker.trackLikeView(this, source);

      if (liked)
      {
         AnalyticsTracker.trackEngagement("unlikecollection", getEntityId());
      }
      else
      {
         AnalyticsTracker.trackEngagement("likecollection", getEntityId());
      }

      AccountSession.requireLogin(activity, new PVActionBarActivity.LoginCallback()
      {
         @Override
         public void onLoginSuccess()
         {
            applyLike(!liked);
         }

         @Override
         public void onLoginFailure()
         {
         }
      });
   }

   /**
    * Updates liked and likeCount locally before the request is sent, and the response does not
    * change them; for example, liking at 10 likes sets 11 at once. Does nothing when the state
    * already matches or no user is logged in.
    */
   private void applyLike(boolean state)
   {
      if ((liked != state) && (AccountSession.isLoggedIn()))
      {
         String endPoint;

         liked = state;

         if (state)
         {
            likeCount += 1;
            endPoint = "favorite.add_collection";
         }
         else
         {
            likeCount -= 1;
            endPoint = "favorite.delete_collection";
         }

         Map<String, Object> params = new HashMap<String, Object>();
         params.put("id", getEntityId());

         JsonObjectRequest.post(endPoint, params, new Response.Listener<JsonObject>()
         {
            @Override
            public void onResponse(JsonObject response)
            {
            }
         }, new Response.ErrorListener()
         {
            @Override
            public void onErrorResponse(VolleyError error)
            {
            }
         });

         EventBus.getDefault().post(new Events.ActionEvent(this, Entity.ActivityType.LIKE));
      }
   }

   /**
    * Increments the total, places the comment in the comments source through replaceItem, and
    * posts a COMMENT event. The source is recreated first if its weak reference was cleared.
    */
   public void addComment(Comment comment)
   {
      commentsTotal += 1;

      getComments().replaceItem(comment);

      EventBus.getDefault().post(new Events.ActionEvent(this, Entity.ActivityType.COMMENT));
   }

   /**
    * Uses the same weak-reference reuse as getFans, listing comments for this id under class
    * "lookbook".
    */
   public EntityDataSource<Comment, DataSourceItem> getComments()
   {
      EntityDataSource<Comment, DataSourceItem> ds;

      if (commentsRef != null && commentsRef.get() != null)
      {
         ds = commentsRef.get();
      }
      else
      {
         ds = null;
      }

      if (ds == null)
      {
         JsonObject params = new JsonObject();
         params.set("object_id", getEntityId());
         params.set("cls", "lookbook");

         ds = new EntityDataSource<Comment, DataSourceItem>("comment.list", params);

         commentsRef = new WeakReference<EntityDataSource<Comment, DataSourceItem>>(ds);
      }
      else
      {
         if (AccountSession.isCurrentUser(creator))
         {
            // no action is taken for the creator here
         }
      }

      return ds;
   }

   /**
    * Only the "PVCOLLECTION_DS_ITEMS" key is served: it starts a refresh of this collection and
    * returns the items source. Any other key gives null.
    */
   @Override
   public EntityDataSource<? extends Entity, DataSourceItem> findEntities(String key)
   {
      EntityDataSource<Entity, DataSourceItem> ds = null;

      if (key.equals("PVCOLLECTION_DS_ITEMS"))
      {
         refresh(null);

         ds = getCollectionItems();
      }

      return ds;
   }

   public void refresh(Response.Listener<Entity> listener)
   {
      fetch(listener, null);
   }

   /**
    * Registers the listener with the entity before loading, so that notifyListeners reaches it
    * after ModelRequest has loaded this collection; loaded is set just before that notification.
    * Errors are logged and passed to errorListener when one is given.
    */
   public void fetch(final Response.Listener<Entity> listener, final Response.ErrorListener errorListener)
   {
      addListener(listener);

      Map<String, Object> params = new HashMap<String, Object>();
      params.put("id", getEntityId());

      ModelRequest.load(this, "1.0/collection/%s", params, new Response.Listener<Collection2>()
      {
         @Override
         public void onResponse(Collection2 entity)
         {
            loaded = true;

            notifyListeners();
         }
      }, new Response.ErrorListener()
      {
         @Override
         public void onErrorResponse(VolleyError error)
         {
            Logger.errorCaller(String.format("Error populating collection with id: %s", getEntityId()));

            if (errorListener != null)
            {
               errorListener.onErrorResponse(error);
            }
         }
      });
   }

   /**
    * Hands the raw JSON straight to the caller's listeners, without registering with this entity
    * or setting loaded as fetch does.
    */
   public void fetchItems(Response.Listener<JsonObject> listener, Response.ErrorListener errorListener)
   {
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("id", getEntityId());

      // Sends the request with the GET method.
      JsonObjectRequest.send(Request.Method.GET, "1.0/collection/%s", params, listener, errorListener);
   }
}
