// Stand-in for Yahoo YI13N (EventParams): the name/value parameters of an analytics event.
package com.yahoo.uda.yi13n;

import java.util.HashMap;
import java.util.Map;

public class EventParams {
    private final Map<String, Object> params = new HashMap<>();

    public void put(String key, Object value) {
        params.put(key, value);
    }
}
