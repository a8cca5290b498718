package com.norlarix.utils;

import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.utils.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to fetch, validate and save a set of field values on the server.
 */
public class RemoteFieldSet {

    /**
     * Fields are known only after fetch; setters for unknown keys return false.
     */
    private final String endpoint;
    private final Map<String, FieldValue> fieldMap = new HashMap<String, FieldValue>();
    private boolean changed = false;
    private boolean needsFetch = true;

    public boolean isFetched() {
        return !needsFetch;
    }

    public interface FetchCallback {
        public void onFetched(boolean success);
    }

    public interface SaveCallback {
        public void onSaved(boolean success);
    }

    /**
     * @param endpoint the endpoint used to fetch and save the fields
     */
    public RemoteFieldSet(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * fetch json settings
     */
    public void fetch(final FetchCallback callback) {
        // An empty endpoint fails at once without a network call.
        if(TextUtils.isEmpty(endpoint)) {
            callback.onFetched(false);
        } else if(!needsFetch) {
           // Data already loaded is not fetched again.
           callback.onFetched(true);
        } else {
            Map<String, Object> parms = new HashMap<String, Object>();
            parms.put("user_id", AccountSession.getCurrentUserId());
            JsonObjectRequest.get(endpoint, parms,
                    new Response.Listener<JsonObject>() {
                        @Override
                        public void onResponse(JsonObject result) {
                            parseFields(result);
                            // An empty response leaves needsFetch set, so the next fetch call goes
                            // back to the server.
                            needsFetch = fieldMap.size() > 0 ? false : true;
                            callback.onFetched(true);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onFetched(false);
                        }
                    });
        }
    }

    private void parseFields(JsonObject resultMap) {
        // Expects the fields under "result"; each entry replaces the whole previous set.
        JsonObject settingsObject = resultMap.getJsonObject("result");
        fieldMap.clear();
        for (String key : settingsObject.keySet()) {
            FieldValue vo = new FieldValue(key, settingsObject.getJsonObject(key));
            fieldMap.put(key, vo);
        }
    }

    /**
     * POST json settings
     */
    public void save(final SaveCallback callback) {
        Map<String, Object> parms = new HashMap<String, Object>();
        for(String key : fieldMap.keySet()) {
            FieldValue fv = fieldMap.get(key);
            //Note: only fields that have a value are posted
            if(fv.getValue() != null) {
                parms.put(key, fv.getValue());
            }
        }
        JsonObjectRequest.post(endpoint, parms,
                new Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject result) {
                        parseFields(result);
                        changed = false;
                        // After a save the server response replaces local fields and the next
                        // fetch reloads them.
                        needsFetch = true;
                        if(callback != null) {
                            callback.onSaved(true);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A toast is shown only when the error was not handled elsewhere.
                        if (!ViewUtils.isNetworkError(true)) {
                            ViewUtils.showToast(error.getLocalizedMessage(), Toast.LENGTH_LONG);
                        }
                        if(callback != null) {
                            callback.onSaved(false);
                        }
                    }
                });
    }

    /**
     * Return the value, or null if the field is unknown or has no value.
     */
    public Object getValue(String key) {
        FieldValue vo = fieldMap.get(key);
        return vo != null ? vo.getValue() : null;
    }

    /**
     * Return the error string if any.
     */
    public String getError(String key) {
        FieldValue vo = fieldMap.get(key);
        return vo != null ? vo.getError() : null;
    }

    public boolean hasErrors() {
        for (FieldValue v : fieldMap.values()) {
            if(!TextUtils.isEmpty(v.getError())) return true;
        }
        return false;
    }

    /**
     * Validate all values / return boolean indicating whether all are valid.
     */
    public boolean allValid() {
        // Stops at the first invalid field, so later fields keep their previous error text.
        for (FieldValue v : fieldMap.values()) {
            if(!v.validate()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Attempts to set a new value that does not already match the old value OR
     * has not already been set.
     *
     * @param key
     * @param newValue
     * @return true if modification was successful and passed validation.
     */
    public boolean setStringValue(String key, String newValue) {
        boolean changedOk = true;
        FieldValue vo = fieldMap.get(key);
        if (vo == null) {
            changedOk = false;
        } else if ((vo.getValue() instanceof String) && newValue.equals(vo.getValue())) {
            changedOk = false;
        } else {
            vo.setValue(newValue);
            changed = true;
            // The value is kept even if validation fails; the return only reports validity.
            changedOk = vo.validate();
        }
        return changedOk;
    }

    /**
     * Attempts to set a new value that does not already match the old value OR
     * has not already been set.
     * @param key
     * @param newValue
     * @return true if the value was updated, false if the field does not exist or the value was not updated
     */
    public boolean setBooleanValue(String key, boolean newValue) {
        boolean changedOk = true;
        FieldValue vo = fieldMap.get(key);
        if (vo == null) {
            changedOk = false;
        } else {
            Object val = vo.getValue();
            // Treats null, false, "false", "" , "0" and 0 as false, and "true", positive strings
            // and positive integers as true. A non-numeric string other than "true" or "false"
            // makes Integer.parseInt throw. Setting a value that already matches returns false.
            if((val == null || val.equals(Boolean.FALSE)
                || ((val instanceof String)
                        && (((String)val).equalsIgnoreCase("false") || TextUtils.isEmpty((String)val) || (!((String)val).equalsIgnoreCase("true") && Integer.parseInt((String)val) == 0)))
                || (val instanceof Integer && (Integer)val == 0)) && !newValue) {
                changedOk = false;
            } else if(val != null && (val.equals(Boolean.TRUE)
                    || ((val instanceof String)
                            && (((String)val).equalsIgnoreCase("true") || (!((String)val).equalsIgnoreCase("false") && !TextUtils.isEmpty((String)val) && Integer.parseInt((String)val) > 0)))
                    || (val instanceof Integer) && (Integer) val > 0) && newValue) {
                changedOk = false;
            } else {
                // Stored as 1 or 0, not as a Boolean.
                vo.setBoolValue(newValue);
                changed = true;
                changedOk = true;
            }
        }
        return changedOk;
    }

    public boolean isEmpty() {
        return fieldMap.isEmpty();
    }

    public boolean isChanged() {
        return changed;
    }

    public void removeField(String key) {
        fieldMap.remove(key);
    }

}
