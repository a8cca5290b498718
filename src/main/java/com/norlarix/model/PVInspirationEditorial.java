/*
 * Inspiration whose associated item may be any Entity. equals accepts only other editorial
 * inspirations, and the class string is used in suggestions requests and parcels.
 */
package com.norlarix.model;

import com.norlarix.utils.json.JsonObject;

public class PVInspirationEditorial extends PVInspiration<Entity> {

    public PVInspirationEditorial(JsonObject json) {
        super(json);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof PVInspirationEditorial)) {
            return false;
        } else {
            return super.equals(o);
        }
    }

    @Override
    public String getObjectClass() {
        return "inspiration_editorial";
    }
}
