/*
 * Turns JSON objects into model objects, report records and cache keys. Each method reads the same
 * fields: "type", "object_class" (falling back to "class" when absent) and "class" itself, then
 * picks a type by testing string values in a fixed order where the first match wins. createModel
 * builds the Entity, createRecord builds a DataSourceItem for only a few set-like and thing-like
 * classes, and buildKey and toKeyString render a JSON string holding "object_class" and "id".
 * ModelCache calls buildKey before createModel and stores the new Entity under that key, or
 * refreshes the cached one from the same JSON.
 */
package com.norlarix.model;

import android.text.TextUtils;

import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.ScheduleEntry;
import com.norlarix.data.cache.ScheduleMeta;
import com.norlarix.data.cache.SponsorEntry;
import com.norlarix.model.contacts.UserAddressBookEntry;
import com.norlarix.utils.Logger;
import com.norlarix.utils.json.JsonObject;

public class ModelFactory {

    /**
     * Held only for getInstance; every other method is static and needs no instance.
     */
    private static ModelFactory instance = new ModelFactory();

    private ModelFactory() {
    }

    /**
     * Returns null for null input or an unrecognised class, which ModelCache then leaves out of
     * its cache.
     */
    public static Entity createModel(JsonObject jsonObject) {
        Entity model = null;
        if (jsonObject != null) {
            final String dataType = jsonObject.optString("type");
            // dataClass prefers "object_class" and falls back to "class", while objectClass below
            // is always the raw "class" value, so the two can differ.
            final String dataClass = jsonObject.optString("object_class", jsonObject.optString("class"));
            final String objectClass = jsonObject.optString("class");
            // Checked first, so the raw "class" can override "object_class":
            // {"class":"collection"} gives Collection2, but
            // {"object_class":"collection","class":"x"} fails here and becomes a SetModel in the
            // next branch.
            if ("lookbook".equals(dataClass) || "collection".equals(objectClass)) {
                model = new Collection2(jsonObject);
            } else if ("d".equals(dataType) || "c".equals(dataType) || "set".equals(dataClass) || "collection".equals(dataClass)
                    || "contest_entry".equals(dataClass)) {
                // A "type" of "d" or "c" makes a SetModel whatever the class fields say, as long
                // as the lookbook test above did not match.
                model = new SetModel(jsonObject);
            } else if ("group-set".equals(dataClass)) {
                model = new GroupSetLink(jsonObject);
            } else if ("contest_featured_item".equals(dataClass)) {
                model = new ContestItem(jsonObject);
            } else if ("editoritem".equals(dataClass) || "thing".equals(dataClass)) {
                // "editoritem" and "thing" both build a Thing, matching buildKey, which files both
                // under "thing".
                model = new Thing(jsonObject);
            } else if ("comment".equals(dataClass)) {
                model = new Comment(jsonObject);
            } else if ("message".equals(dataClass)) {
                model = new Message(jsonObject);
            } else if ("activity".equals(dataClass)) {
                model = new PVActivity(jsonObject);
            } else if ("event".equals(dataClass)) {
                model = new EventItem(jsonObject);
            } else if ("user".equals(dataClass)) {
                model = new User(jsonObject);
            } else if ("contest-entry".equals(dataClass)) {
                model = new ContestRanking(jsonObject);
            } else if ("contest".equals(dataClass)) {
                model = new Contest(jsonObject);
            } else if ("group".equals(dataClass)) {
                model = new Group(jsonObject);
            } else if ("group-announcement".equals(dataClass)) {
                model = new GroupAnnouncement(jsonObject);
            } else if ("group-member".equals(dataClass)) {
                model = new GroupMember(jsonObject);
            } else if ("set-membership".equals(dataClass)) {
                model = new GroupModel(jsonObject);
            } else if ("inspiration_contest".equals(dataClass)) {
                model = new PVInspirationContest(jsonObject);
            } else if ("inspiration_thing".equals(dataClass)) {
                model = new PVInspirationThing(jsonObject);
            } else if ("inspiration_editorial".equals(dataClass)) {
                model = new PVInspirationEditorial(jsonObject);
            } else if ("onboarding-topic".equals(dataClass)) {
                model = new PVOnboardingTopic(jsonObject);
            } else if ("mask_spec".equals(dataClass)) {
                model = new ImageMask(jsonObject);
            } else if ("domain".equals(dataClass)) {
                model = new Policy(jsonObject);
            } else if ("splash-trend-shop-search".equals(dataClass)) {
                model = new TrendModel(jsonObject);
            } else if ("category".equals(dataClass)) {
                model = new Category(jsonObject);
            } else if ("camera_upload".equals(dataClass)) {
                model = new ImageModel(jsonObject);
            } else if ("USER_ADDRESS_BOOK_ENTRY".equals(dataClass)) {
                model = new UserAddressBookEntry(jsonObject);
            }
            if (model == null)
            {
                // Only the unmatched case reaches here with model still null, and it is logged at
                // error level; null input skips the log.
                Logger.error("%s does not map to any known type", jsonObject);
            }
        }
        return model;
    }

    /**
     * Mirrors createModel's class tests but yields a record for set-like, lookbook and thing
     * classes only; every other class returns null.
     */
    public static DataSourceItem createRecord(JsonObject jsonObject) {
        DataSourceItem record = null;
        if (jsonObject != null) {
            final String dataType = jsonObject.optString("type");
            final String dataClass = jsonObject.optString("object_class", jsonObject.optString("class"));
            final String objectClass = jsonObject.optString("class");
            // Same lookbook test as createModel, so any JSON that becomes a Collection2 yields a
            // ScheduleMeta record.
            if ("lookbook".equals(dataClass) || "collection".equals(objectClass)) {
                record = new ScheduleMeta(jsonObject);
            } else if ("d".equals(dataType) || "c".equals(dataType) || "set".equals(dataClass) || "collection".equals(dataClass)
                    || "contest_entry".equals(dataClass)) {
                // Same set test as createModel, so JSON that becomes a SetModel yields a
                // ScheduleEntry.
                record = new ScheduleEntry(jsonObject);
            } else if ("editoritem".equals(dataClass)) {
                // Editor items have no record and are not reported
                return record;
            } else if ("thing".equals(dataClass)) {
                // Only "thing" gets a SponsorEntry; "editoritem", which also makes a Thing,
                // returns above with no record.
                record = new SponsorEntry(jsonObject);
            } else if ("lookbook".equals(dataClass)) {
                record = new ScheduleMeta(jsonObject);
            } else if ("comment".equals(dataClass)) {
                record = null;
            } else if ("message".equals(dataClass)) {
                record = null;
            } else if ("activity".equals(dataClass)) {
                record = null;
            } else if ("user".equals(dataClass)) {
                record = null;
            } else if ("contest".equals(dataClass)) {
                record = null;
            } else if ("group".equals(dataClass)) {
                record = null;
            } else if ("group-announcement".equals(dataClass)) {
                record = null;
            } else if ("group-member".equals(dataClass)) {
                record = null;
            } else if ("inspiration_contest".equals(dataClass)) {
                record = null;
            } else if ("inspiration_thing".equals(dataClass)) {
                record = null;
            } else if ("inspiration_editorial".equals(dataClass)) {
                record = null;
            } else if ("mask_spec".equals(dataClass)) {
                record = null;
            } else if ("domain".equals(dataClass)) {
                record = null;
            } else if ("splash-trend-shop-search".equals(dataClass)) {
                record = null;
            } else if ("category".equals(dataClass)) {
                record = null;
            } else if ("camera_upload".equals(dataClass)) {
                record = null;
            } else {
                record = null;
            }
            if (record == null)
            {
                // Logged at debug rather than error, since most known classes land here by design
                // with no record.
                Logger.debug("%s does not map to any known type", jsonObject);
            }
        }
        return record;
    }

    /**
     * The key is the JSON text of {"object_class", "id"} with both values normalised, so JSON from
     * different sources for one object maps to one cache entry in ModelCache.
     */
    public static String buildKey(JsonObject jsonObject) 
    {
        String key = null;
        if (jsonObject != null) 
        {
            JsonObject jsonObjectourceKey = new JsonObject();
            String dataType = jsonObject.optString("type");
            // The names are the reverse of createModel: here dataClass is the raw "class" and
            // objectClass the one that falls back, but each test reads the same source field as
            // there.
            String dataClass = jsonObject.optString("class");
            String objectClass = jsonObject.optString("object_class", jsonObject.optString("class"));
            String id = jsonObject.optString("id");
            // Classes without a special case below are keyed by their raw id
            if ("lookbook".equals(objectClass) || "collection".equals(dataClass)) {
                // Renamed to the canonical class so that "collection" under "class" and "lookbook"
                // share keys, and the id comes from Collection2 rather than the raw "id" field.
                objectClass = "lookbook";
                id = Collection2.idOf(jsonObject);
            } else if ("d".equals(dataType) || "c".equals(dataType) || "set".equals(objectClass)
                    || "collection".equals(objectClass) || "contest_entry".equals(objectClass)) {
                // Every set-like variant is filed under "set", so for example "contest_entry" and
                // "collection" (as object_class) JSON for the same id hit the same cache entry.
                objectClass = "set";
                id = SetModel.parseCollectionId(jsonObject);
            } else if ("editoritem".equals(objectClass) || "thing".equals(objectClass)) {
                objectClass = "thing";
                id = Thing.parseId(jsonObject);
            } else if ("message".equals(objectClass)) {
                // Messages get no key, and ModelCache never caches an entity whose key is empty.
                return null;
            } else if ("user".equals(objectClass)) {
                // The class name stays "user"; only the id is taken from User's own parsing rather
                // than the raw field.
                id = User.extractUserId(jsonObject);
            } else if ("onboarding-topic".equals(objectClass)) {
                id = PVOnboardingTopic.parseTitle(jsonObject);
            } else if ("splash-trend-shop-search".equals(objectClass)) {
                id = TrendModel.getIdFromJson(jsonObject);
            } else if ("category".equals(objectClass)) {
                id = Category.idOf(jsonObject);
            } else if ("domain".equals(objectClass)) {
                id = Policy.nameOf(jsonObject);
            } else if ("camera_upload".equals(objectClass)) {
                id = ImageModel.extractImageUri(jsonObject);
            }
            // A class with no special case above keeps its class string and raw "id" field.
            if (!TextUtils.isEmpty(id)) {
                jsonObjectourceKey.put("object_class", objectClass);
                jsonObjectourceKey.put("id", id);
                key = jsonObjectourceKey.toString();
            } else {
                // With no usable id, the null or empty id itself is returned, which ModelCache
                // treats as uncacheable.
                key = id;
            }
        }
        return key;
    }

    /**
     * Builds a key from a live model rather than from JSON, using getEntityId and a class name
     * picked by instanceof.
     */
    public static String toKeyString(Entity model) {
        String key = null, dataClass = null, id = null;
        if (model != null) {
            // A model with a null or empty id gives that id back as its key, as buildKey does.
            id = model.getEntityId();
            if (!TextUtils.isEmpty(id)) {
                JsonObject sourceKey = new JsonObject();
                // Tests run top to bottom and the first instanceof match wins, so where one model
                // class extends another the more specific test has to come first.
                if (model instanceof GroupSetLink) {
                    dataClass = "group-set";
                } else if (model instanceof SetModel) {
                    // Uses the same canonical "set" and, below, "thing" and "lookbook" names that
                    // buildKey writes, so keys built either way share a class name.
                    dataClass = "set";
                } else if (model instanceof ContestItem) {
                    dataClass = "contest_featured_item";
                } else if (model instanceof Thing) {
                    dataClass = "thing";
                } else if (model instanceof Collection2) {
                    // Collection2 maps to "lookbook", the name buildKey gives any JSON it treats
                    // as a collection.
                    dataClass = "lookbook";
                } else if (model instanceof Comment) {
                    dataClass = "comment";
                } else if (model instanceof Message) {
                    dataClass = "message";
                } else if (model instanceof PVActivity) {
                    dataClass = "activity";
                } else if (model instanceof User) {
                    dataClass = "user";
                } else if (model instanceof Contest) {
                    dataClass = "contest";
                } else if (model instanceof Group) {
                    dataClass = "group";
                } else if (model instanceof GroupAnnouncement) {
                    dataClass = "group-announcement";
                } else if (model instanceof GroupMember) {
                    dataClass = "group-member";
                } else if (model instanceof GroupModel) {
                    // GroupModel maps back to "set-membership", the class createModel reads to
                    // build it.
                    dataClass = "set-membership";
                } else if (model instanceof PVInspirationThing) {
                    dataClass = "inspiration_thing";
                } else if (model instanceof PVInspirationContest) {
                    dataClass = "inspiration_contest";
                } else if (model instanceof PVInspirationEditorial) {
                    dataClass = "inspiration_editorial";
                } else if (model instanceof PVOnboardingTopic) {
                    dataClass = "onboarding-topic";
                } else if (model instanceof TrendModel) {
                    // Gives "splash-trend-shop-search", the same class buildKey uses, so the two
                    // keys for a trend agree.
                    dataClass = "splash-trend-shop-search";
                } else if (model instanceof Category) {
                    dataClass = "category";
                } else if (model instanceof Policy) {
                    dataClass = "domain";
                } else if (model instanceof ImageModel) {
                    dataClass = "camera_upload";
                } else if ("mask_spec".equals(dataClass)) {
                } else if ("contest_entry".equals(dataClass)) {
                    dataClass = "contest_entry";
                }
                // For example, a User whose getEntityId returns "42" ends up as a JSON string with
                // "object_class" "user" and "id" "42".
                sourceKey.put("object_class", dataClass);
                sourceKey.put("id", id);
                key = sourceKey.toString();
            } else {
                key = id;
            }
        }
        return key;
    }


    /**
     * Returns the instance created when the class loads; it carries no state.
     */
    public static ModelFactory getInstance() {
        return instance;
    }
}
