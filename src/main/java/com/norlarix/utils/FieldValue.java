/*
 * Holds one server-side field: its value, the last error the server reported, and optional length
 * limits checked by validate. The value is read from the "value" entry and the error from the
 * "errors" array of the field's JSON object.
 */
package com.norlarix.utils;

import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

public class FieldValue {

    private String name;
    private Object value;
    private String error;
    /**
     * A length limit of zero or less disables that check in validate.
     */
    private int maxLength;
    private int minLength;

    public FieldValue(String name, JsonObject fieldData) {
        super();
        this.name = name;
        if(fieldData != null) {
            this.value = fieldData.get("value");
            //need the last error.
            JsonArray errors = fieldData.getJsonArray("errors");
            if(errors != null && errors.size() > 0) {
                // Only the last entry of the errors array is kept; an empty array leaves the error
                // null.
                error = errors.getString(errors.size()-1);
            }
        }
    }

    public boolean validate() {
        // Only String values are length-checked; any other type passes. Example: minLength 3 and
        // value "ab" gives "Too Short" and false.
        if((value instanceof String)) {
            int len = ((String)value).length();
            if(minLength > 0 && len < minLength) {
                error = "Too Short";
                return false;
            }
            if(maxLength > 0 && len > maxLength) {
                error = "Too Long";
                return false;
            }
        }
        return true;
    }

    public String getError() {
        return error;
    }

    public Object getValue() {
        // A JSON null is returned as Java null, so callers see no value.
        return JsonObject.NULL.equals(value) ? null : value;
    }

    public void setBoolValue(boolean newValue) {
        // Stored as the integer 1 or 0, not as a Boolean.
        value = newValue ? 1 : 0;
    }

    public void setValue(Object newValue) {
        // Null is stored as JsonObject.NULL, and getValue turns it back into null.
        if(newValue == null) {
            this.value = JsonObject.NULL;            
        } else {
            this.value = newValue;
        }
    }

}
