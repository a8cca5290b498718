/*
 * Models a named policy whose entity id is the "name" key, with isBlocked checking the "policy"
 * text for "blocked" in any letter case.
 */
package com.norlarix.model;

import com.norlarix.utils.imagecache.ImageSpec;
import com.norlarix.utils.json.JsonObject;

import java.net.URL;

public class Policy extends Entity {

    /**
     * Represents the policy action, e.g. "blocked".
     */
    private String policy;

    public Policy(JsonObject json) {
        super(json);
    }

    @Override
    public void readFields(JsonObject json) {
        super.readFields(json);
        String tmpStr = json.getString("policy");
        // A null from getString keeps the previous policy value.
        this.policy = tmpStr == null ? policy : tmpStr;
    }

    @Override
    protected String readEntityId(JsonObject json) {
        // Reads the name with getStringValue, while nameOf uses getString.
        return json.getStringValue("name");
    }

    @Override
    public void reset() {
    }

    public static String nameOf(JsonObject json) {
        return json.getString("name");
    }

    @Override
    public URL buildImageUrl(ImageSpec spec) {
        return null;
    }

    public String getPolicy() {
        return policy;
    }

    public boolean isBlocked() {
        // Case-insensitive, so "Blocked" and "BLOCKED" both count.
        return "blocked".equalsIgnoreCase(getPolicy());
    }
}
