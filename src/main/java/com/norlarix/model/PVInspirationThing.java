/*
 * Inspiration whose associated item is a Thing. equals accepts only other thing inspirations, and
 * the class string is used in suggestions requests and parcels.
 */
package com.norlarix.model;

import com.norlarix.utils.json.JsonObject;

public class PVInspirationThing extends PVInspiration<Thing> {

    public PVInspirationThing(JsonObject json) {
        super(json);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof PVInspirationThing)) {
            return false;
        } else {
            return super.equals(o);
        }
    }

    @Override
    public String getObjectClass() {
        return "inspiration_thing";
    }
}
