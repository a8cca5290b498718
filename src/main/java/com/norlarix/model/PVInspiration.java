/*
 * Base class for inspirations: an entity pointing at an associated item of type E, with a title, a
 * related-item count and an optional list of related entities. readFields resolves the item
 * through the model cache. It also wraps the related items in an in-memory data source, which
 * findEntities returns for the key "PVINSPIRATION_DS_RELATED_ITEMS". Subclasses supply the object
 * class string used in suggestions requests and parcels. Parceling writes only ids, classes, title
 * and count, and reading rebuilds a minimal JSON object that ModelCache.getModel resolves.
 */
package com.norlarix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.utils.imagecache.ImageSpec;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import java.lang.ref.WeakReference;
import java.net.URL;

public abstract class PVInspiration<E extends Entity> extends Entity implements Parcelable, EntitySource {
    protected E item;
    /**
     * Held weakly so the suggestions source can be collected when nothing else uses it;
     * getSuggestions builds a new one when that has happened.
     */
    private WeakReference<EntityDataSource<Thing, DataSourceItem>> suggestionsRef;
    private EntityDataSource<Entity, DataSourceItem> relatedItems;
    private int relatedCount;

    public PVInspiration(JsonObject json) {
        super(json);
    }

    @Override
    public void readFields(JsonObject json) {
        super.readFields(json);
        readLabel(json, "title");
        parseItem(json, "associated_item");
        parseRelatedItems(json, "related_items");
        parseRelatedCount(json, "num_related");
    }

    private void parseItem(JsonObject json, String fieldName) {
        // The item is resolved only once and later parses keep it. A field that is present but
        // yields no object sets the item to null.
        if (item == null && json.has(fieldName)) {
            JsonObject itemJson = json.getObject(fieldName);
            if (itemJson == null) {
                setItem(null);
            } else {
                setItem((E) ModelCache.getInstance().getModel(itemJson));
            }
        }
    }

    private void parseRelatedItems(JsonObject json, String fieldName) {
        JsonArray items = json.getArray(fieldName);
        if (items != null) {
            // Every parse that finds the array replaces the whole related-items source with a
            // fresh one filled from it.
            relatedItems = new EntityDataSource<Entity, DataSourceItem>(this,
                    "PVINSPIRATION_DS_RELATED_ITEMS");
            int count = items.length();
            for (int i = 0; i < count; ++i) {
                // Each element goes through ModelFactory.createModel, so each related entry is a
                // new model rather than a model-cache lookup.
                Entity entity = ModelFactory.createModel(items.optObject(i));
                relatedItems.addItem(entity);
            }
        }

    }

    private void parseRelatedCount(JsonObject json, String fieldName) {
        if (json.has(fieldName)) {
            // Reads "num_related" directly; this matches fieldName only because readFields passes
            // that same key.
            relatedCount = json.getInt("num_related");
        }
    }

    public int getRelatedCount() {
        return relatedCount;
    }

    public void setItem(E item) {
        this.item = item;
    }

    public E getItem() {
        return item;
    }

    @Override
    public String readEntityId(JsonObject json) {
        return json.getAsString("id");
    }

    @Override
    public void reset() {
    }

    @Override
    public String toString() {
        // Gives the simple class name, hash code, id and label, for example "PVInspirationThing
        // 12345 abc My title".
        return String.format("%s %d %s %s", getClass().getSimpleName(), hashCode(), getEntityId(), getLabel());
    }

    @Override
    public URL buildImageUrl(ImageSpec spec) {
        // The inspiration borrows its associated item's image, and has none when there is no item.
        return item == null ? null : item.buildImageUrl(spec);
    }

    /**
     * Returns the remembered source while it is still reachable. Otherwise it builds a
     * "mobile.suggestions" source keyed by this inspiration's id and object class, and holds that
     * weakly.
     */
    public EntityDataSource<Thing, DataSourceItem> getSuggestions() {
        EntityDataSource<Thing, DataSourceItem> ds = null;
        if (suggestionsRef != null && suggestionsRef.get() != null) {
            ds = suggestionsRef.get();
        }
        if (ds == null) {
            JsonObject params = new JsonObject();
            params.putString("id", getEntityId());
            params.putString("object_class", getObjectClass());
            ds = new EntityDataSource<Thing, DataSourceItem>("mobile.suggestions", params);
            suggestionsRef = new WeakReference<EntityDataSource<Thing, DataSourceItem>>(ds);
        }
        return ds;
    }

    @Override
    public EntityDataSource<? extends Entity, DataSourceItem> findEntities(String dsKey) {
        // dsKey must be non-null; any key other than the related-items key returns null.
        if (dsKey.equals("PVINSPIRATION_DS_RELATED_ITEMS")) {
            return getRelatedItemsSource();
        } else {
            return null;
        }
    }

    public EntityDataSource<Entity, DataSourceItem> getRelatedItemsSource() {
        return relatedItems;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel: id, class, title and count, then a flag byte
        // and, when the flag is 1, the item's id and type.
        dest.writeString(getEntityId());
        dest.writeString(getObjectClass());
        dest.writeString(getLabel());
        dest.writeInt(getRelatedCount());

        E item = getItem();
        // Only contest, set and thing items are written; any other item, or no item, writes flag 0
        // and is absent after reading. For example, a SetModel item writes 1, its id, then "set".
        if (item instanceof Contest || item instanceof SetModel || item instanceof Thing) {
            dest.writeByte((byte) 1);
            dest.writeString(item.getEntityId());
            String itemType = "thing";
            if (item instanceof Contest) {
                itemType = "contest";
            } else if (item instanceof SetModel) {
                itemType = "set";
            }

            dest.writeString(itemType);
        } else {
            dest.writeByte((byte) 0);
        }

    }

    public static final Parcelable.Creator<PVInspiration<? extends Entity>> CREATOR = new Parcelable.Creator<PVInspiration<? extends Entity>>() {

        @Override
        public PVInspiration<? extends Entity> createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public PVInspiration<? extends Entity>[] newArray(int size) {
            return newArrayOf(size);
        }

        public PVInspiration<? extends Entity> readFromParcel(Parcel source) {
            String id = source.readString();
            String objectClass = source.readString();
            String title = source.readString();
            int relatedCount = source.readInt();
            // The rebuilt JSON uses the same field names that readFields parses, so the cached
            // model receives the title, the count and the item stub.
            JsonObject json = new JsonObject().putString("id", id)
                    .putString("object_class", objectClass)
                    .putString("title", title)
                    .putInt("num_related", relatedCount);
            if (source.readByte() == 1) {
                String itemId = source.readString();
                String itemClass = source.readString();
                json.putObject("associated_item",
                        new JsonObject().putString("id", itemId).putString(
                                "object_class", itemClass));
            }

            // The cast relies on the parceled object_class resolving to an inspiration subclass.
            return (PVInspiration<? extends Entity>) ModelCache.getInstance().getModel(json);
        }

        public PVInspiration<? extends Entity>[] newArrayOf(int size) {
            return new PVInspiration[size];
        }

    };

    public abstract String getObjectClass();

}
