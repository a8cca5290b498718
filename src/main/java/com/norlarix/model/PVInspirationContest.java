/*
 * Inspiration whose associated item is a Contest. equals accepts only other contest inspirations,
 * and the class string is used in suggestions requests and parcels.
 */
package com.norlarix.model;

import com.norlarix.utils.json.JsonObject;

public class PVInspirationContest extends PVInspiration<Contest> {

    public PVInspirationContest(JsonObject json) {
        super(json);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof PVInspirationContest)) {
            return false;
        } else {
            return super.equals(o);
        }
    }

    @Override
    public String getObjectClass() {
        return "inspiration_contest";
    }
}
