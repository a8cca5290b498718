/*
 * Models a contest read from JSON. The Entity constructor runs initialize and then readFields,
 * which fills fields from top-level keys and from the nested "rules" and "prefs" objects, and
 * resolves the creator and group through ModelCache. load registers a listener and enqueues a
 * request keyed by the entity id; on success it marks the contest loaded and notifies the
 * registered listeners. The state string drives isOpen, isClosed and isActive. allItems merges the
 * required and featured items into one data source, and the image URL comes from the example spec
 * uuid.
 */
package com.norlarix.model;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.MoreObjects;
import com.norlarix.network.ModelRequest;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.utils.Logger;
import com.norlarix.utils.UrlBuilder;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.imagecache.ImageSpec;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a contest
 */
public class Contest extends Entity {

    /** The creator of the contest */
    private User creator;

    /** Guidelines for contest */
    private String guidelines;

    /** Teaser used to advertise contest */
    private String teaser;

    /**
     * Array of required items
     */
    private List<ContestItem> requiredItems;

    /**
     * Numbers of available recommended (featured) items
     */
    private Integer requiredFeaturedCount;

    /**
     * Array of recommended (featured) items
     */
    private List<ContestItem> featuredItems;

    /**
     * Whether only new sets can be submitted or not
     */
    private boolean newSetsOnly;

    /**
     * A summary of the contest rules.
     */
    private String rulesSummary;

    /** Prize information */
    private String prize;

    /**
     * Number of user that participated this contest
     */
    private Integer participants;

    /**
     * Number of sets submitted
     */
    private Integer sets;

    /** The uuid of the spec that holds the example set for the contest. */
    private String exampleSpecUuid;
    /**
     * Minimum number of items required to submit
     */
    private Integer requiredCount;

    /** The sets that won the contest. */
    private List<SetModel> winningSets;

    /** true if the contest is promoted. */
    private boolean promoted;

    /** when the contest was created */
    private Date createdOn;

    /** when the contest ends */
    private Date end;

    /** The group associated with the contest */
    private Group group;

    /** true if this is an official contest */
    private boolean official;

    /** true if the contest has link to its rules */
    private boolean hasOfficialRules;

    /** the state of the contest (e.g. open, voting, closed) */
    private String state;

    /** Prefilled variables for creating a set of this contest */
    private String prefillTitle;

    /**
     * Like prefillTitle, read from the "prefs" object with getString and no fallback value.
     */
    private String prefillNotes;

    /** The category associated with the contest */
    private String category;

    /**
     * super(json) calls initialize and then readFields, so every field is populated before this
     * constructor returns.
     */
    public Contest(JsonObject json) {
        super(json);
    }

    /**
     * Runs from the Entity constructor before Contest's own field initializers. These fields
     * therefore have no initializers, because one would overwrite what readFields just stored. The
     * lists must exist before readFields, because readRequiredItems and readFeaturedItems call
     * clear() on them.
     */
    @Override
    protected void initialize() {
        this.requiredItems = new ArrayList<ContestItem>();
        this.featuredItems = new ArrayList<ContestItem>();
        this.winningSets = new ArrayList<SetModel>();
        // The empty defaults serve as the optString fallbacks. A contest whose JSON lacks "state"
        // keeps "" and so reports neither open, closed nor active.
        this.guidelines = "";
        this.category = "";
        this.state = "";
    }

    /**
     * Being public, readFields can be called again to refresh an existing contest. Most readers
     * fall back to the current value when a key is missing, so a partial JSON object updates only
     * the keys it contains.
     */
    @Override
    public void readFields(JsonObject json) {
        super.readFields(json);
        readLabel(json, "title");
        readExampleSpecUuid(json, "example_spec_uuid");
        readCreatedOn(json, "createdon");
        readEnd(json, "end");
        readGuidelines(json, "guidelines");
        readTeaser(json, "teaser");
        readRulesSummary(json, "rules_summary");
        readPrize(json, "prize");
        readParticipants(json, "participants");
        readSets(json, "sets");
        readPromoted(json, "promoted");
        readOfficial(json, "is_official");
        readHasOfficialRules(json, "has_official_rules");
        readCategory(json, "category");
        readState(json, "state");
        readWinningSets(json, "winning_sets");
        // The rules fields are read only when "rules" is an object. Without it, the item lists and
        // counts keep their previous values.
        JsonObject rulesJson = json.optJsonObject("rules");
        if (rulesJson != null) {
            readRequiredItems(rulesJson, "required_items");
            readFeaturedItems(rulesJson, "featured_items");
            readRequiredCount(rulesJson, "required_count");
            readRequiredFeaturedCount(rulesJson, "required_featured_count");
            readNewSetsOnly(rulesJson, "new_sets_only");
        }
        JsonObject prefsJson = json.optJsonObject("prefs");
        if (prefsJson != null) {
            readPrefillTitle(prefsJson, "prefill_title");
            readPrefillNotes(prefsJson, "prefill_notes");
        }
        // The creator is replaced only when the key is present. The cast assumes ModelCache
        // resolves that JSON to a User.
        if (json.containsKey("creator")) {
            creator = (User) ModelCache.getInstance().getModel(json.getJsonObject("creator"));
        }
        readGroup(json, "group");
    }

    /**
     * Separates an absent key, which keeps the current group, from a present key that is not an
     * object (for example JSON null), which clears the group.
     */
    private void readGroup(JsonObject json, String fieldName) {
        if (json.containsKey(fieldName)) {
            JsonObject groupJson = json.optJsonObject(fieldName);
            if (groupJson == null) {
                group = null;
            } else {
                group = (Group) ModelCache.getInstance().getModel(json.getJsonObject(fieldName));
            }
        }
    }

    private void readExampleSpecUuid(JsonObject json, String fieldName) {
        // Passing the current value as the default keeps it when the key is absent.
        setExampleSpecUuid(json.optString(fieldName, exampleSpecUuid));
    }

    private void readCreatedOn(JsonObject json, String fieldName) {
        // The date is parsed only when the key has a non-null value, so a missing "createdon"
        // leaves createdOn as it was.
        if (json.opt(fieldName) != null) {
            setCreatedOn(ViewUtils2.parseApiDate(json.getString(fieldName)));
        }
    }

    private void readEnd(JsonObject json, String fieldName) {
        if (json.opt(fieldName) != null) {
            setEnd(ViewUtils2.parseApiDate(json.getString(fieldName)));
        }
    }

    private void readGuidelines(JsonObject json, String fieldName) {
        guidelines = json.optString(fieldName, guidelines);
    }

    private void readTeaser(JsonObject json, String fieldName) {
        setTeaser(json.optString(fieldName, teaser));
    }

    private void readRulesSummary(JsonObject json, String fieldName) {
        setRulesSummary(json.optString(fieldName, rulesSummary));
    }

    private void readPrize(JsonObject json, String fieldName) {
        setPrize(json.optString(fieldName, prize));
    }

    /**
     * -1 marks a missing key. setParticipants ignores negatives, so the old count survives, and
     * participants stays null until a non-negative value arrives.
     */
    private void readParticipants(JsonObject json, String fieldName) {
        setParticipants(json.optInt(fieldName, -1));
    }

    private void readSets(JsonObject json, String fieldName) {
        setSets(json.optInt(fieldName, -1));
    }

    private void readPromoted(JsonObject json, String fieldName) {
        // A missing key keeps the current flag; only the value 1 counts as true.
        promoted = json.optInt(fieldName, promoted ? 1 : 0) == 1;
    }

    private void readOfficial(JsonObject json, String fieldName) {
        // -1 marks a missing key and leaves the flag alone. 1 gives true, and any other
        // non-negative number (for example 0 or 2) gives false.
        int official = json.optInt(fieldName, -1);
        if (official >= 0) {
            this.official = (official == 1);
        }
    }

    private void readHasOfficialRules(JsonObject json, String fieldName) {
        // Same scheme as readOfficial: a negative value is ignored, and only 1 sets the flag to
        // true.
        int offRules = json.optInt(fieldName, -1);
        if (offRules >= 0) {
            setHasOfficialRules(offRules == 1);
        }
    }

    private void readCategory(JsonObject json, String fieldName) {
        category = json.optString(fieldName, category);
    }

    private void readState(JsonObject json, String fieldName) {
        state = json.optString(fieldName, state);
    }

    /**
     * The list is cleared only when the key holds an array, so an absent key keeps the previous
     * winners. Null entries are skipped, and each winner becomes a new SetModel rather than a
     * cached one.
     */
    private void readWinningSets(JsonObject json, String fieldName) {
        JsonArray winnersJson = json.optJsonArray(fieldName);
        if (winnersJson != null) {
            winningSets.clear();
            for (int i = 0; i < winnersJson.size(); i++) {
                JsonObject winnerJson = winnersJson.getJsonObject(i);
                if (winnerJson != null) {
                    winningSets.add(new SetModel(winnerJson));
                }
            }
        }
    }

    public void readRequiredItems(JsonObject json, String fieldName) {
        // Unlike readWinningSets, this clears the list before checking the array. A "rules" object
        // without "required_items" therefore empties the list.
        requiredItems.clear();
        JsonArray itemsJson = json.optJsonArray(fieldName);
        if (itemsJson != null) {
            for (int i = 0; i < itemsJson.size(); i++) {
                JsonObject itemJson = itemsJson.optJsonObject(i);
                if (itemJson != null) {
                    ContestItem item = new ContestItem(itemJson);
                    // Required items start out selected. Featured items keep the unselected state
                    // that the ContestItem constructor sets.
                    item.setSelected(true);
                    requiredItems.add(item);
                }
            }
        }
    }

    public void readFeaturedItems(JsonObject json, String fieldName) {
        featuredItems.clear();
        JsonArray itemsJson = json.optJsonArray(fieldName);
        if (itemsJson != null) {
            for (int i = 0; i < itemsJson.size(); i++) {
                JsonObject itemJson = itemsJson.optJsonObject(i);
                if (itemJson != null) {
                    featuredItems.add(new ContestItem(itemJson));
                }
            }
        }
    }

    private void readRequiredCount(JsonObject json, String fieldName) {
        // As with participants, the -1 sentinel is dropped by the setter. requiredCount stays null
        // until a count of 0 or more is read.
        setRequiredCount(json.optInt(fieldName, -1));
    }

    private void readRequiredFeaturedCount(JsonObject json, String fieldName) {
        setRequiredFeaturedCount(json.optInt(fieldName, -1));
    }

    private void readNewSetsOnly(JsonObject json, String fieldName) {
        // A missing key reads as 0, so a "rules" object without "new_sets_only" resets the flag to
        // false instead of keeping it.
        setNewSetsOnly(json.optInt(fieldName, 0) == 1);
    }

    private void readPrefillTitle(JsonObject json, String fieldName) {
        prefillTitle = json.getString(fieldName);
    }

    private void readPrefillNotes(JsonObject json, String fieldName) {
        prefillNotes = json.getString(fieldName);
    }

    /**
     * see {@link #exampleSpecUuid}
     */
    private void setExampleSpecUuid(String exampleSpecUuid) {
        // Either branch leaves the field equal to the argument, including null when the key held
        // no string.
        if (this.exampleSpecUuid == null || !this.exampleSpecUuid.equals(exampleSpecUuid)) {
            this.exampleSpecUuid = exampleSpecUuid;
        }
    }

    /** @see {@link #newSetsOnly} */
    private void setNewSetsOnly(boolean value) {
        this.newSetsOnly = value;
    }

    /**
     * Uses the contest id as the entity id
     * @return contest id
     */
    @Override
    public String readEntityId(JsonObject json) {
        // Entity.readFields stores this id only while the current id is empty, and turns "0" into
        // an empty id.
        return json.getString("id");
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Contest)) {
            return false;
        }
        // Contest equality falls back to Entity, which compares entity ids. Two contests with
        // empty ids count as equal.
        return super.equals(o);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("PVContest")
                .add("hashCode", this.hashCode())
                .add("entityId", this.getEntityId())
                .add("title", this.getLabel())
                .toString();
    }

    /**
     * Uses the example set's spec as the contest image. If no example_spec_uuid has been read, the
     * spec_uuid parameter is null.
     */
    @Override
    public URL buildImageUrl(ImageSpec size) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("spec_uuid", this.exampleSpecUuid);
        params.put(".out", "jpg");
        params.put("size", size.getName());
        return UrlBuilder.buildActionUrl("img-set", params);
    }

    public List<ContestItem> getRequiredItems() {
        // Returns the live list, not a copy, so later readFields calls clear and refill what
        // callers hold.
        return requiredItems;
    }

    public List<ContestItem> getFeaturedItems() {
        return featuredItems;
    }

    public List<SetModel> getWinningSets() {
        return winningSets;
    }

    public boolean isNewSetsOnly() {
        return newSetsOnly;
    }

    public Integer getRequiredFeaturedCount() {
        return requiredFeaturedCount;
    }

    private void setRequiredFeaturedCount(int requiredFeaturedCount) {
        // A negative value means "not sent" and keeps the previous count.
        if (requiredFeaturedCount >= 0) {
            this.requiredFeaturedCount = requiredFeaturedCount;
        }
    }

    public boolean hasOfficialRules() {
        return hasOfficialRules;
    }

    private void setHasOfficialRules(boolean hasOfficialRules) {
        this.hasOfficialRules = hasOfficialRules;
    }

    public String getPrize() {
        return prize;
    }

    private void setPrize(String prize) {
        this.prize = prize;
    }

    public Integer getRequiredCount() {
        return requiredCount;
    }

    private void setRequiredCount(int requiredCount) {
        if (requiredCount >= 0) {
            this.requiredCount = requiredCount;
        }
    }

    public Group getGroup() {
        return group;
    }

    private void setSets(int sets) {
        if (sets >= 0) {
            this.sets = sets;
        }
    }

    private void setParticipants(int participants) {
        if (participants >= 0) {
            this.participants = participants;
        }
    }

    private void setRulesSummary(String rulesSummary) {
        this.rulesSummary = rulesSummary;
    }

    public String getTeaser() {
        return teaser;
    }

    private void setTeaser(String teaser) {
        // Trims surrounding whitespace; a null teaser stays null.
        this.teaser = (teaser != null) ? teaser.trim() : teaser;
    }

    public boolean isPromoted() {
        return promoted;
    }

    public String getGuidelines() {
        return guidelines;
    }

    public User getCreator() {
        return creator;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        // only replace the end date when it differs
        if (this.end == null || !this.end.equals(end)) {
            this.end = end;
        }
    }

    public String getPrefillTitle() {
        return prefillTitle;
    }

    public String getPrefillNotes() {
        return prefillNotes;
    }

    public String getCategory() {
        return category;
    }

    public void load(Response.Listener<Entity> listener) {
        // Loads without an error handler; failures are only logged.
        load(listener, null);
    }

    public void load(Response.Listener<Entity> listener, Response.ErrorListener errorHandler) {
        // add the listener
        addListener(listener);
        // load the entity
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", this.getEntityId());
        ModelRequest.enqueue(this,
                "1.0/contest/%s",
                params,
                new Response.Listener<Contest>() {

                    @Override
                    public void onResponse(Contest object) {
                        // loaded is set before notifying, so listeners already see isLoaded()
                        // return true.
                        loaded = true;
                        notifyListeners();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The failure is always logged and then forwarded only when a handler was
                        // supplied. The registered listeners are not called.
                        Logger.errorCaller(String.format("Error populating contest with id: %s",
                                getEntityId()));
                        if (errorHandler != null) {
                            errorHandler.onErrorResponse(error);
                        }
                    }
                });
    }

    /**
     * Builds a DataSource from required and featured items
     */
    public EntityDataSource<ContestItem, DataSourceItem> allItems() {
        // Builds a new data source on each call, adding required items first and then featured
        // items, in list order.
        EntityDataSource<ContestItem, DataSourceItem> result =
                new EntityDataSource<ContestItem, DataSourceItem>("", null);
        for (ContestItem item : requiredItems) {
            result.addItem(item);
        }
        for (ContestItem item : featuredItems) {
            result.addItem(item);
        }
        return result;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    private void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    /**
     * Is an 'active' Contest: it has a state that is neither open nor closed
     * @return boolean representing if a contest is active
     */
    public boolean isActive() {
        // The empty default state is not active. "open" is not active, and neither is "voting"
        // because isClosed counts it. Any other non-empty state string counts as active.
        return !TextUtils.isEmpty(state) && !isOpen() && !isClosed();
    }

    /**
     * Is an 'open' Contest
     * @return boolean representing if a contest is open
     */
    public boolean isOpen() {
        return "open".equals(getState());
    }

    /**
     * Is a 'closed' Contest, which includes the voting state
     * @return boolean representing if a contest is closed or not
     */
    public boolean isClosed() {
        return "closed".equals(getState()) || "voting".equals(getState());
    }

    private String getState() {
        return state;
    }
}
