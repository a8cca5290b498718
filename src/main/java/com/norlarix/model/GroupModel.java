/*
 * Reads an embedded group object and an `in_group` flag from JSON. The group object is resolved
 * through the shared `ModelCache`. `readEntityId` and `buildImageUrl` both return null, so this
 * model has no id or image of its own, and `reset` does nothing.
 */
package com.norlarix.model;

import com.norlarix.utils.imagecache.ImageSpec;
import com.norlarix.utils.json.JsonObject;

import java.net.URL;

public class GroupModel extends Entity {
    public GroupModel(JsonObject json) {
        super(json);
    }

    private Group group;
    private boolean inGroup;

    @Override
    public void readFields(JsonObject json) {
        super.readFields(json);

        readGroup(json, "group");
        readInGroup(json, "in_group");
    }

    @Override
    protected String readEntityId(JsonObject json) {
        return null;
    }

    @Override
    public void reset() {
    }

    @Override
    public URL buildImageUrl(ImageSpec spec) {
        return null;
    }

    private void readGroup(JsonObject json, String key) {
        JsonObject groupJson = json.optJsonObject(key);
        if (groupJson != null) {
            // The cached `Group` for this JSON is stored. A missing or non-object key leaves any
            // group read earlier unchanged.
            group = (Group)ModelCache.getInstance().getModel(groupJson);
        }
    }

    public void readInGroup(JsonObject json, String key) {
        // Unlike the group, this uses `getBoolean` rather than an opt variant with a default.
        inGroup = json.getBoolean(key);
    }

    public Group getGroup() {
        return group;
    }

    public boolean isInGroup() {
        return inGroup;
    }
}
