/*
 * Turns one event record from a JSON feed into an entity with plain fields and links to other
 * cached models. readFields first reads the event id, then logs and stops when that id is not in
 * the eventNames table. Otherwise it fills in a label and takes one of three paths. Ids 7 and 60
 * build only a Group from their own key names. Every other id loads the scalar fields and resolves
 * set, lookbook, user, thing, contest and object models through ModelCache. Each linked model
 * replaces the held one only when it does not compare equal, and equals compares most of these
 * fields before deferring to Entity.equals.
 */
package com.norlarix.model;

import android.text.TextUtils;

import com.norlarix.utils.AccountSession;
import com.norlarix.utils.Logger;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.imagecache.ImageSpec;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import java.net.URL;
import java.util.HashMap;

public class EventItem extends Entity {

  /**
   * Numeric event type that keys into eventNames and chooses the parsing path in readFields; it
   * stays 0 when the JSON has no event_id, and 0 is not in the table.
   */
  private int eventId;
  private String service;
  private User user;
  private int rank;
  private int entryRank;
  private int amount;
  private String text;
  private Group group;
  private SetModel set;
  private Collection2 lookbook;
  private Thing thing;
  private Contest contest;
  private String message;
  private String comment;
  private int age;
  private boolean promoted;
  private String source;
  private String displayUrl;
  private String url;
  /**
   * Value of obj_type, which decides what kind of model readFields resolves into object.
   */
  private String objType;
  private Entity object;
  
  
  private int run;
  private int max;

  public EventItem(JsonObject json) {
    super(json);
  }

  // age
  private void setAge(int age) {
    // Assigns only on a change, which leaves the field the same as a plain assignment would; the
    // other setters follow this pattern.
    if (this.age != age) {
      this.age = age;
    }
  }  
  public SetModel getSet() {
    return set;
  }

  public boolean hasSet(){
    // A set counts only when it has a non-empty entity id, so a model built from blank ids reads
    // as absent; hasLookbook, hasThing and hasUser apply the same test.
    return set != null && !TextUtils.isEmpty(set.getEntityId());
  }
  
  // lookbook
  public Collection2 getLookbook() {
    return lookbook;
  }
  public boolean hasLookbook(){
    return lookbook != null && !TextUtils.isEmpty(lookbook.getEntityId());
  }

  public Thing getThing() {
    return thing;
  }
  
  public boolean hasThing(){
    return thing != null && !TextUtils.isEmpty(thing.getEntityId());
  }

  public Contest getContest() {
    return contest;
  }

  // COMMENT
  public String getComment() {
    return comment;
  }

  private void setComment(String comment) {
    // A null current value always takes the new one, and a null new value replaces any non-null
    // one because equals returns false for null.
    if ((this.comment == null) || !this.comment.equals(comment)) {
      this.comment = comment;
    }
  }
    
  // amount
  public int getAmount() {
    return amount;
  }

  private void setAmount(int amount) {
    if (this.amount != amount) {
      this.amount = amount;
    }
  }
  
  // Rank
  public int getRank() {
    return rank;
  }

  private void setRank(int rank) {
    if (this.rank != rank) {
      this.rank = rank;
    }
  }
    
  // entryRank
  public int getEntryRank() {
    return entryRank;
  }

  private void setEntryRank(int entryRank) {
    if (this.entryRank != entryRank) {
      this.entryRank = entryRank;
    }
  }
  
  
  // message
  public String getMessage() {
    return message;
  }

  private void setMessage(String message) {
    if ((this.message == null) || !this.message.equals(message)) {
      this.message = message;
    }
  }
  
  // promoted
  public boolean isPromoted(){
    return promoted;
  }
  
  private void setPromoted(boolean promoted){
    if (this.promoted != promoted) {
      this.promoted = promoted;
    }
  }
  
  // source
  public String getSource() {
    return source;
  }

  private void setSource(String source) {
    if ((this.source == null) || !this.source.equals(source)) {
      this.source = source;
    }
  }
  
  // display url
  public String getDisplayUrl() {
    return displayUrl;
  }

  private void setDisplayUrl(String displayUrl) {
    if ((this.displayUrl == null) || !this.displayUrl.equals(displayUrl)) {
      this.displayUrl = displayUrl;
    }
  }
  
  // url
  private void setUrl(String url) {
    if ((this.url == null) || !this.url.equals(url)) {
      this.url = url;
    }
  }
  
  // service
  public String getService() {
    return service;
  }

  private void setService(String service) {
    if ((this.service == null) || !this.service.equals(service)) {
      this.service = service;
    }
  }
  
  // run
  public int getRun() {
    return run;
  }

  private void setRun(int run) {
    if (this.run != run) {
      this.run = run;
    }
  }  
  
  // max
  public int getMax() {
    return max;
  }

  private void setMax(int max) {
    if (this.max != max) {
      this.max = max;
    }
  }
  
  // eventID
  public int getEventId() {
    return eventId;
  }
  
  private void setEventId(int eventId){
    if (this.eventId != eventId) {
      this.eventId = eventId;
    }
  }
  
  public User getUser() {
    return user;
  }

  public boolean hasUser(){
    return user != null && !TextUtils.isEmpty(user.getEntityId());
  }
  
  public Entity getObject() {
    return object;
  }
  
  public String getObjType() {
    return objType;
  }
  
  private void setObjType(String objType) {
    if ((this.objType == null) || !this.objType.equals(objType)) {
      this.objType = objType;
    }
  }

  /**
   * Maps each supported event type to its name; isKnownEvent tests membership here, so an id
   * missing from this table makes readFields skip the whole record.
   */
  private static final HashMap<Integer, String> eventNames;
  
  static {
    eventNames = new HashMap<Integer, String>();
    eventNames.put(1, "EVENT_COLLECTION_COMMENT");
    eventNames.put(4, "EVENT_COLLECTION_FAVORITE");
    eventNames.put(13, "EVENT_LOOKBOOK_FAVORITE");
    eventNames.put(5, "EVENT_CONTACT");
    eventNames.put(14, "EVENT_COLLECTION_USAGE");
    eventNames.put(27, "EVENT_MOST_VIEWED");
    eventNames.put(28, "EVENT_VIEW_MILESTONE");
    eventNames.put(49, "EVENT_FAVORITE_MILESTONE");
    eventNames.put(29, "EVENT_FOLLOWER_MILESTONE");
    eventNames.put(30, "EVENT_CREATE_CONTINUOUS");
    eventNames.put(31, "EVENT_CLIP_CONTINUOUS");
    eventNames.put(32, "EVENT_USER_MENTION");
    eventNames.put(2, "EVENT_THING_USAGE");
    eventNames.put(22, "EVENT_THING_LOOKBOOK_USAGE");
    eventNames.put(8, "EVENT_USER_MESSAGE");
    eventNames.put(42, "EVENT_LOOKBOOK_COMMENT");
    eventNames.put(38, "EVENT_THING_FAVORITE");
    eventNames.put(39, "EVENT_COLLECTION_SHARE");
    eventNames.put(40, "EVENT_THING_SHARE");
    eventNames.put(41, "EVENT_LOOKBOOK_SHARE");
    eventNames.put(43, "EVENT_USER_SPOTLIGHT");
    eventNames.put(44, "EVENT_OBJECT_SPOTLIGHT");
    eventNames.put(45, "EVENT_TOP_SET");
    eventNames.put(46, "EVENT_EXTSVC_CONTACT");
    eventNames.put(33, "EVENT_CONTEST_CONCLUDE");
    eventNames.put(3, "EVENT_CONTEST_WIN");
    eventNames.put(7, "EVENT_GROUP_ANNOUNCEMENT");
    eventNames.put(60, "EVENT_GROUP_APPROVAL");
  }

  @Override
  protected String readEntityId(JsonObject json) {
    // The entity id comes from object_id, not event_id; an empty value is logged but still
    // returned.
    String event_id = extractObjectId(json);
    if (TextUtils.isEmpty(event_id)) {
      Logger.debugCaller("***** NO EVENT ID SET ******");
    }
    return event_id;
  }

  public static String extractObjectId(JsonObject json) {
    return json.getString("object_id");
  }

  @Override
  public void readFields(JsonObject json) {
    // Base fields are read first, and the label check below fills the label only when it is still
    // empty after that.
    super.readFields(json);
    loadEventId(json, "event_id");
    // An unknown id, including 0 when event_id is absent, is logged and leaves every other field
    // of this class unread.
    if (!isKnownEvent(eventId)) {
      Logger.errorCaller("WARNING: UNSUPPORTED EVENT TYPE " + eventId);
    } else {
      if (TextUtils.isEmpty(getLabel())) {
        // For example, id 7 gives the label "EVENT_GROUP_ANNOUNCEMENT(7)".
        setLabel(describeEvent(eventId));
      }
      
      // Assigned only on the generic path; the two group paths leave user untouched.
      User userModel;
      // group announcement
      if (getEventId() == 7){
        // For a group announcement, the group is built from the top-level id, title and cspec
        // keys, and the announcement text is the first element of the text array.
        JsonObject groupParams = new JsonObject();
       
        groupParams.putString("object_class", "group");
       
        groupParams.putString("id", json.getString("id"));
        groupParams.putString("title", json.getString("title"));
        groupParams.putString("spec_uuid", json.getString("cspec"));
        setGroup((Group)ModelFactory.createModel(groupParams));
        loadText(json, "text");
        
      // group approval
      } else if (getEventId() == 60){
        // For a group approval, the group comes from group_id, group_title and logo_spec_uuid, and
        // no text is read.
        JsonObject groupParams = new JsonObject();
       
        groupParams.putString("object_class", "group");
       
        groupParams.putString("id", json.getString("group_id"));
        groupParams.putString("title", json.getString("group_title"));
        groupParams.putString("spec_uuid", json.getString("logo_spec_uuid"));
        setGroup((Group)ModelFactory.createModel(groupParams));
      } else {
      
        loadComment(json, "comment");
        loadAmount(json, "amount");
        loadRank(json, "rank");
        loadMessage(json, "message");
        loadEntryRank(json, "entry_rank");
        
        // Set keys are tried in order: a nested collection object, then cid with cspec as its
        // spec, then a bare cspec, whose set id is id or, when id is empty, object_id. For
        // example, {cid:"9", cspec:"s"} yields {id:"9", spec_uuid:"s"}, while {cspec:"s",
        // object_id:"9"} yields {id:"9", cspec:"s"}.
        JsonObject setParams = null;
        if (json.containsKey("collection")) {
          setParams = json.getJsonObject("collection");
        } else if (!TextUtils.isEmpty(json.getString("cid"))) {
          setParams = new JsonObject();
  
          setParams.putString("id", json.getString("cid"));
          setParams.putString("spec_uuid", json.getString("cspec"));
        } else if (!TextUtils.isEmpty(json.getString("cspec"))) {
          String set_id = json.getString("id");
          if (TextUtils.isEmpty(set_id)) {
            set_id = json.getString("object_id");
          }
          setParams = new JsonObject();
  
          setParams.putString("id", set_id);
          setParams.putString("cspec", json.getString("cspec"));
        }
        if (setParams != null) {
          // Marks the params as a set for the cache; in the collection case this writes into the
          // nested JSON object itself.
          setParams.putString("object_class", "set");
          SetModel newSet = (SetModel)ModelCache.getInstance().getModel(setParams);
        
          // newSet is dereferenced here, so the cache must return a model for these params; an
          // equal model keeps the current reference.
          if (!newSet.equals(set)) {
            set = newSet;
          }
        }
  
        JsonObject lookbookParams = null;
        if (json.containsKey("lookbook")) {
          lookbookParams = json.getJsonObject("lookbook");
        }
        if (lookbookParams != null) {
          // The nested lookbook object is passed as is, with no object_class added, and a null
          // result from the cache is tolerated.
          Collection2 newCollection = (Collection2)ModelCache.getInstance().getModel(lookbookParams);
          if (newCollection != null && !newCollection.equals(lookbook)) {
            lookbook = newCollection;
          }
        }
        
        // When event 46 carries contact_user_id, the user is the contact named by that id, built
        // with no display name.
        if(eventId == 46 && json.containsKey("contact_user_id")) {
          // this is an External Source Contact event.
          JsonObject userParams = User.buildUserParams(json.getString("contact_user_id"), json.getString("user_name"), null,
            json.getString("buddyicon"));
          userModel = (User) ModelCache.getInstance().getModel(userParams);
        } else {
          // optString defaults to an empty string, so a record without user_id is compared as
          // empty against the signed-in id; a match reuses the session's own User instead of a
          // cached copy.
          if (json.optString("user_id", "").equals(AccountSession.getCurrentUserId())) {
            userModel = AccountSession.getCurrentUser();
          } else {
            JsonObject userParamsTemp = User.buildUserParams(json.getString("user_id"), json.getString("user_name"),
              json.getString("display_name"), json.getString("buddyicon"));
            userModel = (User) ModelCache.getInstance().getModel(userParamsTemp);
          }
        }
        
        // userModel is set on every branch above, but a null from the cache would fail here.
        if (!userModel.equals(user)) {
          user = userModel;
        }
        // A thing is linked only when tid is non-empty; otherwise the previous thing is kept.
        if (!TextUtils.isEmpty(json.getString("tid"))) {
          JsonObject thingParams = new JsonObject();
          thingParams.putString("id", json.getString("tid"));
          thingParams.putString("title", json.getString("ttitle"));
          thingParams.putString("object_class", "thing");
          Thing thingModel = (Thing) ModelCache.getInstance().getModel(thingParams);
          if (!thingModel.equals(thing)) {
            thing = thingModel;
          }
        }
  
        if (!TextUtils.isEmpty(json.getString("contest_id"))) {
          JsonObject contestParams = new JsonObject();
          contestParams.putString("id", json.getString("contest_id"));
          contestParams.putString("title", json.getString("contest_title"));
          contestParams.putString("example_spec_uuid", json.getString("example_spec_uuid"));
          // is_official is read as a string and passed through unchanged.
          contestParams.putString("is_official", json.getString("is_official"));
          contestParams.putString("object_class", "contest");
          Contest newContest = (Contest) ModelCache.getInstance().getModel(contestParams);
          if (!newContest.equals(contest)) {
            contest = newContest;
          }
        }
        loadAge(json, "age");
        
        loadPromoted(json, "promoted");
        loadSource(json, "source");
        loadDisplayUrl(json, "displayurl");
        loadUrl(json, "url");
        // obj_type must be loaded before the object lookup below, which tests the objType field;
        // if the key is absent, the previous objType is used.
        loadObjType(json, "obj_type");
                
        Entity newObj = null;
        // Only collection and user objects are resolved; for other types, or an empty obj_id,
        // object keeps its old value.
        if(!TextUtils.isEmpty(json.getString("obj_id"))){
          if("collection".equals(objType)){
            JsonObject collectionParams = new JsonObject();
            collectionParams.putString("id", json.getString("obj_id"));
            // A collection object is cached under the set class, the same class used for the set
            // link above.
            collectionParams.putString("object_class", "set");
            newObj = ((Entity) ModelCache.getInstance().getModel(collectionParams));
          } else if("user".equals(objType)){
            JsonObject userParams = new JsonObject();
            // A user is keyed by "user_id" rather than "id", with the "user" class, which matches
            // the key that User.buildUserParams produces.
            userParams.putString("user_id", json.getString("obj_id"));
            userParams.putString("object_class", "user");
            newObj = ((Entity) ModelCache.getInstance().getModel(userParams));
          } else {
            // ignore other types of objects
          }
        }
        
          
        if(newObj != null && !newObj.equals(object)){
          object = newObj;
        }
        
        loadService(json, "service");
        loadRun(json, "run");
        loadMax(json, "max");
      }
    }
  }

  /**
   * Every load helper follows this rule: the field changes only when the key is present, so a key
   * missing from the JSON leaves the earlier value.
   */
  private void loadEventId(JsonObject json, String fieldname) {
    if (json.opt(fieldname) != null) {
      setEventId(json.getInt(fieldname));
    }
  }

  public static boolean isKnownEvent(int eventId) {
    return eventNames.containsKey(eventId);
  }
  
  /**
   * Formats name and id, for example 60 gives "EVENT_GROUP_APPROVAL(60)"; an id not in the table
   * prints its name as null, which readFields avoids by checking isKnownEvent first.
   */
  public static String describeEvent(int eventId) {
    return String.format("%s(%d)", eventNames.get(eventId), eventId);
  }

  private void loadComment(JsonObject json, String fieldname) {
    if (json.opt(fieldname) != null) {
      // Comment text goes through ViewUtils2.normalizeHearts before storage, and message is
      // handled the same way.
      setComment(ViewUtils2.normalizeHearts(json.getString(fieldname)));
    }
  }

  /**
   * Only the first array element is used: a JSON null clears text, a string sets it, and any other
   * type, or an empty or missing array, leaves text unchanged.
   */
  private void loadText(JsonObject json, String fieldname) {
    JsonArray arr = json.getJsonArray(fieldname);
    if (arr != null && arr.size() > 0) {
      Object o = arr.get(0);
      if (o == null || o.equals(JsonObject.NULL_VALUE)) {
        setText(null);
      } else if (o instanceof String) {
        setText((String)o);
      }
    }
  }
  
  private void setText(String text){
    this.text = text;
  }
  
  private void setGroup(Group groupModel){
    this.group = groupModel;
  }
  
  public String getText(){
    return this.text;
  }

  public Group getGroup(){
    return this.group;
  }

  private void loadAmount(JsonObject json, String fieldname) {
    if (json.opt(fieldname) != null) {
      setAmount(json.getInt(fieldname));
    }
  }

  private void loadRank(JsonObject json, String fieldname) {
    if (json.opt(fieldname) != null) {
      setRank(json.getInt(fieldname));
    }
  }

  private void loadEntryRank(JsonObject json, String fieldname) {
    if (json.opt(fieldname) != null) {
      setEntryRank(json.getInt(fieldname));
    }
  }

  private void loadMessage(JsonObject json, String fieldname) {
    if (json.opt(fieldname) != null) {
      setMessage(ViewUtils2.normalizeHearts(json.getString(fieldname)));
    }
  }
  
  private void loadAge(JsonObject json, String fieldname) {
    if (json.opt(fieldname) != null) {
      setAge(json.getInt(fieldname));
    }
  }
  
  private void loadPromoted(JsonObject json, String fieldname) {
    if (json.opt(fieldname) != null) {
      setPromoted(json.getBoolean(fieldname));
    }
  }
  
  private void loadSource(JsonObject json, String fieldname) {
    if (json.opt(fieldname) != null) {
      setSource(json.getString(fieldname));
    }
  }  
  private void loadDisplayUrl(JsonObject json, String fieldname) {
    if (json.opt(fieldname) != null) {
      setDisplayUrl((json.getString(fieldname)));
    }
  } 
  private void loadUrl(JsonObject json, String fieldname) {
    if (json.opt(fieldname) != null) {
      setUrl((json.getString(fieldname)));
    }
  }
  private void loadObjType(JsonObject json, String fieldname) {
    if (json.opt(fieldname) != null) {
      setObjType((json.getString(fieldname)));
    }
  } 
  private void loadService(JsonObject json, String fieldname) {
    if (json.opt(fieldname) != null) {
      setService((json.getString(fieldname)));
    }
  }   
  
  private void loadRun(JsonObject json, String fieldname) {
    if (json.opt(fieldname) != null) {
      setRun((json.getInt(fieldname)));
    }
  }
  
  private void loadMax(JsonObject json, String fieldname) {
    if (json.opt(fieldname) != null) {
      setMax((json.getInt(fieldname)));
    }
  }
  
  /**
   * Nothing is cleared; fields keep their values until the next readFields overwrites them.
   */
  @Override
  public void reset() {
    // nothing to do
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null)
      return false;
    if (!(o instanceof EventItem))
      return false;
    boolean ret = false;
    EventItem arg = (EventItem) o;
    // age, lookbook, contest, object, displayUrl, objType and service are not compared, so two
    // events that differ only there are equal when Entity.equals agrees.
    if ((eventId == arg.eventId) && (promoted==arg.promoted) && (rank == arg.rank) && (run == arg.run) && (max == arg.max) 
      && (amount == arg.amount) && (entryRank == arg.entryRank) && ViewUtils2.equalsNullSafe(arg.getSet(), getSet())
      && ViewUtils2.equalsNullSafe(arg.getUser(), getUser()) 
      && ViewUtils2.equalsNullSafe(arg.getThing(), getThing()) 
      && ViewUtils2.equalsNullSafe(arg.getLabel(), getLabel())
      && ViewUtils2.equalsNullSafe(arg.message, message)
      && ViewUtils2.equalsNullSafe(arg.source, source)
      && ViewUtils2.equalsNullSafe(arg.url, url)
      && ViewUtils2.equalsNullSafe(arg.comment, comment)
      && ViewUtils2.equalsNullSafe(arg.group, group)
      && ViewUtils2.equalsNullSafe(arg.text, text)
      )
    {
      // All fields checked here matched, so the base class decides the result.
      ret = super.equals(arg);
    } else {
      return false;
    }
    return ret;
  }

  @Override
  public URL buildImageUrl(ImageSpec spec) {
    // Events have no image of their own, so no URL is built for any spec.
    return null;
  }
}
