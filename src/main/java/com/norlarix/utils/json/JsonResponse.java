package com.norlarix.utils.json;

import java.util.Map;

/**
 * A JSON object received as an API response.
 */
public class JsonResponse extends JsonObject {

    public JsonResponse() {
    }

    public JsonResponse(String json) {
        super(json);
    }

    public JsonResponse(Map<String, ?> map) {
        super(map);
    }
}
