/*
 * Models an onboarding topic: a title that also serves as its id, a starting set, a thing whose
 * image stands for the topic, and a thing that drives suggestions. readFields resolves each nested
 * object through the model cache, filling each field only while it is still null. getSuggestions
 * builds a "mobile.suggestions" source from the suggestion thing when needed and holds it weakly.
 * Parceling writes a class marker, the title and, for each nested model, a presence byte followed
 * by its id. Reading rebuilds a minimal JSON object that the model cache resolves.
 */
package com.norlarix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.utils.imagecache.ImageSpec;
import com.norlarix.utils.json.JsonObject;

import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * The model is for new-user onboarding.
 */
public class PVOnboardingTopic extends Entity implements Parcelable {

    /**
     * Supplies the topic's image through buildImageUrl.
     */
    private Thing displayThing;
    private SetModel initialSet;
    /**
     * Its id keys the suggestions request; while it is null, getSuggestions returns null.
     */
    private Thing suggestionThing;
    /**
     * Weak, so an unused suggestions source can be collected and is rebuilt on the next call.
     */
    private WeakReference<EntityDataSource<Thing, DataSourceItem>> suggestionsRef;

    public PVOnboardingTopic(JsonObject json) {
        super(json);
    }

    // The topic title doubles as its id
    @Override
    public String getEntityId() {
        return label;
    }

    @Override
    public void readFields(JsonObject json) {
        super.readFields(json);
        readLabel(json, "title");
        parseInitialSet(json, "initial_set");
        parseDisplayThing(json, "display_thing");
        parseSuggestionThing(json, "suggestion_thing");
    }

    private void parseInitialSet(JsonObject json, String fieldName) {
        // As with the other two parsers, the field is filled only while it is null, so the first
        // value read stays. A field that is present but yields no object sets it to null.
        if (initialSet == null && json.has(fieldName)) {
            JsonObject setJson = json.getObject(fieldName);
            if (setJson == null) {
                setInitialSet(null);
            } else {
                setInitialSet((SetModel) ModelCache.getInstance().getModel(setJson));
            }
        }
    }

    private void parseDisplayThing(JsonObject json, String fieldName) {
        if (displayThing == null && json.has(fieldName)) {
            JsonObject thingJson = json.getObject(fieldName);
            if (thingJson == null) {
                setDisplayThing(null);
            } else {
                setDisplayThing((Thing) ModelCache.getInstance().getModel(thingJson));
            }
        }
    }

    private void parseSuggestionThing(JsonObject json, String fieldName) {
        if (suggestionThing == null && json.has(fieldName)) {
            JsonObject thingJson = json.getObject(fieldName);
            if (thingJson == null) {
                setSuggestionThing(null);
            } else {
                setSuggestionThing((Thing) ModelCache.getInstance().getModel(thingJson));
            }
        }
    }

    public void setDisplayThing(Thing displayThing) {
        this.displayThing = displayThing;
    }

    public void setSuggestionThing(Thing suggestionThing) {
        this.suggestionThing = suggestionThing;
    }

    public Thing getDisplayThing() {
        return displayThing;
    }

    public void setInitialSet(SetModel initialSet) {
        this.initialSet = initialSet;
    }

    public SetModel getInitialSet() {
        return initialSet;
    }

    @Override
    public String readEntityId(JsonObject json) {
        return json.getAsString("id");
    }

    /**
     * Returns null when there is no suggestion thing. Otherwise it reuses the weakly held source
     * or builds one from the thing's id and the class "inspiration_thing".
     */
    public EntityDataSource<Thing, DataSourceItem> getSuggestions() {
        EntityDataSource<Thing, DataSourceItem> ds = null;
        if (suggestionThing != null) {
            if (suggestionsRef != null && suggestionsRef.get() != null) {
                ds = suggestionsRef.get();
            }
            if (ds == null) {
                JsonObject params = new JsonObject();
                params.putString("id", suggestionThing.getEntityId());
                params.putString("object_class", "inspiration_thing");
                ds = new EntityDataSource<Thing, DataSourceItem>("mobile.suggestions", params);
                suggestionsRef = new WeakReference<EntityDataSource<Thing, DataSourceItem>>(ds);
            }
        }
        return ds;
    }

    @Override
    public void reset() {
    }

    @Override
    public String toString() {
        return String.format("%s %d %s %s", getClass().getSimpleName(), hashCode(), getEntityId(), getLabel());
    }

    @Override
    public URL buildImageUrl(ImageSpec spec) {
        // The display thing's image serves as the topic's image; there is none while it is null.
        return displayThing == null ? null : displayThing.buildImageUrl(spec);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof PVOnboardingTopic)) {
            return false;
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel: marker, title, then display thing, initial
        // set and suggestion thing, each as a flag byte followed by its id when the flag is 1.
        dest.writeString("onboarding-topic");
        // A null label is written as an empty string rather than null.
        dest.writeString(label == null ? "" : label);
        if (displayThing != null) {
            dest.writeByte((byte) 1);
            dest.writeString(displayThing.getEntityId());
        } else {
            dest.writeByte((byte) 0);
        }
        if (initialSet != null) {
            dest.writeByte((byte) 1);
            dest.writeString(initialSet.getEntityId());
        } else {
            dest.writeByte((byte) 0);
        }
        if (suggestionThing != null) {
            dest.writeByte((byte) 1);
            dest.writeString(suggestionThing.getEntityId());
        } else {
            dest.writeByte((byte) 0);
        }
    }

    public static final Parcelable.Creator<PVOnboardingTopic> CREATOR = new Parcelable.Creator<PVOnboardingTopic>() {

        @Override
        public PVOnboardingTopic createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public PVOnboardingTopic[] newArray(int size) {
            return newArrayOf(size);
        }

        public PVOnboardingTopic readFromParcel(Parcel source) {
            JsonObject json = new JsonObject();
            // The leading marker is stored under "class" in the rebuilt JSON.
            json.putString("class", source.readString());
            json.putString("title", source.readString());
            if (source.readByte() == 1) {
                String thingId = source.readString();
                // Nested models come back as stubs that carry only an id and a class, "thing" or
                // "set", for the cache to resolve.
                json.putObject("display_thing", new JsonObject().putString("id", thingId).putString("object_class", "thing"));
            }
            if (source.readByte() == 1) {
                String setId = source.readString();
                json.putObject("initial_set", new JsonObject().putString("id", setId).putString("object_class", "set"));
            }
            if (source.readByte() == 1) {
                String thingId = source.readString();
                json.putObject("suggestion_thing", new JsonObject().putString("id", thingId).putString("object_class", "thing"));
            }

            return (PVOnboardingTopic) ModelCache.getInstance().getModel(json);
        }

        public PVOnboardingTopic[] newArrayOf(int size) {
            return new PVOnboardingTopic[size];
        }

    };

    /**
     * Reads "title" with getString on its own, without building a model.
     */
    public static String parseTitle(JsonObject json) {
        return json.getString("title");
    }
}
