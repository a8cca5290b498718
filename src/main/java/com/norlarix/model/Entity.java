package com.norlarix.model;

import android.text.TextUtils;

import com.android.volley.Response;
import com.norlarix.R;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.Logger;
import com.norlarix.utils.UrlBuilder;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.imagecache.ImageLoader;
import com.norlarix.utils.imagecache.ImageSpec;
import com.norlarix.utils.json.JsonObject;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Model data for an entity: a set, item, user, etc.
 */
public abstract class Entity {

    /**
     * Enum of available activity types.
     */
    public static enum ActivityType { LIKE, COMMENT, BUDDY_ICON, FOLLOW, JOIN };

    protected String entityId;

    protected String label;

    /**
     * true once the data for this object has been loaded
     */
    protected boolean loaded;

    /**
     * responseListeners for when data has been loaded
     */
    protected final Set<Response.Listener<Entity>> listeners = new HashSet<Response.Listener<Entity>>();

    public Entity() {
        this.entityId = "";
        this.label = "";
        this.loaded = false;
        initialize();
    }

    public Entity(JsonObject json) {
        this.entityId = "";
        this.label = "";
        this.loaded = false;
        // Subclass field initializers run only after this constructor returns and would overwrite
        // what readFields just set. Defaults for fields read from json therefore belong in
        // initialize(), which runs first.
        initialize();
        // readFields runs here, inside the superclass constructor, before any subclass constructor
        // body.
        readFields(json);
    }

    /**
     * Hook for subclasses to set up default field values before reading json.
     */
    protected void initialize() {
    }

    public void readFields(JsonObject json) {
        String readEntityId = readEntityId(json);
        // Once an entity has a non-empty id, a different id in later json is logged and ignored,
        // so a reused instance never changes identity.
        if (!TextUtils.isEmpty(entityId) && !entityId.equals(readEntityId)) {
            Logger.errorCaller("can not change entity id from a valid value " + entityId
                    + " from the user " + readEntityId);
        } else if (TextUtils.isEmpty(entityId) && !TextUtils.isEmpty(readEntityId)) {
            entityId = readEntityId;
            if ("0".equals(entityId)) {
                entityId = "";
            }
        }
    }

    /**
     * reset the Entity to an un-populated state with the same id.
     */
    public abstract void reset();

    /**
     * unload the data
     */
    public void unload() {
        loaded = false;
    }

    @Override
    public boolean equals(Object o) {
        // reflective
        if (o == this) {
            return true;
        }
        // type check identity
        if (!(o instanceof Entity)) {
            return false;
        }
        // state check index value
        Entity other = (Entity) o;
        // Two entities with empty ids compare equal, whatever their other fields hold.
        return (TextUtils.isEmpty(entityId) ? TextUtils.isEmpty(other.entityId) : entityId.equals(
                other.entityId));
    }

    @Override
    public int hashCode() {
        // Without an id this falls back to identity hashing, so id-less instances usually hash
        // apart.
        return (TextUtils.isEmpty(entityId) ? super.hashCode() : entityId.hashCode());
    }

    /**
     * get a string representation of the entity, used primarily for debugging
     * @return string representation
     */
    @Override
    public String toString() {
        return String.format("%s entityId: %s", this.getClass(), entityId);
    }

    public void addListener(Response.Listener<Entity> listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    protected void notifyListeners() {
        // take a copy of the listeners so we aren't holding the lock when we start notifying.
        final Set<Response.Listener<Entity>> listenersCpy;
        synchronized (listeners) {
            // The set is cleared while the lock is held, so each registered listener fires at most
            // once per notification. Callers must re-register to hear about later loads. Callbacks
            // run outside the lock, so a listener may safely call addListener.
            listenersCpy = new HashSet<Response.Listener<Entity>>(listeners);
            listeners.clear();
        }
        for (Response.Listener<Entity> l : listenersCpy) {
            // Null listeners can be added to the set, so they are skipped here.
            if (l != null) l.onResponse(this);
        }
    }

    /**
     * get the label
     * @return string representing the label of this model
     */
    public String getLabel() {
        return label;
    }

    /**
     * set the label
     * @param label the label of this model
     */
    protected void setLabel(String label) {
        if (this.label == null || !this.label.equals(label)) {
            this.label = label;
        }
    }

    /**
     * Update the labels from json, this is useful when an entity has more
     * than one label.
     * @param json model data represented as a JSON objects
     * @param fieldName name of the field to update, this is the field in JSON, NOT the class level label
     */
    protected void readLabel(JsonObject json, String fieldName) {
        if (json.opt(fieldName) != null) {
            // Unlike setLabel, this always overwrites the label when the field is present.
            this.label = ViewUtils2.normalizeHearts(json.getString(fieldName));
        }
    }

    /**
     * get the flag indicating if this model is loaded from the api
     * @return flag indicating if this model is loaded from the api
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Helper to build an http URL for the given service of this entity.
     */
    public String buildHttpUrl(String path) {
        return buildServiceUrl("http", path);
    }

    /**
     * Builds a message to be shared along with a static or dynamic link to an entity
     */
    public String getShareMessage(boolean forNorlarix) {
        String title = "";
        if (this instanceof SetModel) {
            title = ViewUtils.getQuantityString(R.plurals.set, 1);
        } else if (this instanceof Collection2) {
            title = ViewUtils.getQuantityString(R.plurals.collection, 1);
        } else if (this instanceof Thing) {
            title = ViewUtils.getQuantityString(R.plurals.pv_item, 1);
        }

        String msg = ViewUtils.getString(forNorlarix ?
                R.string.share_entity_on_norlarix_msg : R.string.share_entity_msg);
        return String.format(msg, title);
    }

    /**
     * Helper to build a service URL for this entity with the given scheme.
     * Returns null for entities other than sets and items.
     */
    public String buildServiceUrl(String scheme, String service) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("id", getEntityId());
        params.put(".svc", service);
        // The embedder parameter is sent only for a logged-in user.
        if (AccountSession.isLoggedIn()) {
            params.put(".embedder", AccountSession.getCurrentUser().getEntityId());
        }

        String url = null;
        // Only sets and items get a URL; for any other entity this returns null.
        if (this instanceof SetModel) {
            url = UrlBuilder.buildUrlWithHost("set", params, scheme).toString();
        } else if (this instanceof Thing) {
            url = UrlBuilder.buildUrlWithHost("thing", params, scheme).toString();
        }

        return url;
    }

    /**
     * a unique identifier for this object in the service
     * @return string representing the unique identifier of this object in the service
     */
    public String getEntityId() {
        return entityId;
    }

    /**
     * Reads the entity id from the passed in json.
     */
    protected abstract String readEntityId(JsonObject json);

    /**
     * get the image size for the requested size
     * @param size the size of the image to return
     * @return the image spec for the requested size.
     */
    public ImageSpec getImageSize(int size) {
        return ImageLoader.findSizeAtLeast(size);
    }

    public com.google.common.collect.ImmutableList<ImageSpec> getImageSizes() {
        return ImageLoader.sortedSizes;
    }

    public void requestServiceUrl(String serviceName, StringCallback cb) {
        // The default reports no URL; callers must handle a null result.
        cb.onResult(null);
    }

    public abstract URL buildImageUrl(ImageSpec size);

    /**
     * Asynchronous processing callback for strings
     */
    public static interface StringCallback {
        void onResult(String str);
    }

}
