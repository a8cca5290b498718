/*
 * Keeps a process-wide, name-sorted registry of experiments and the bucket selected for each.
 * Class loading seeds the registry from the selections stored in preferences, and fetchExperiments
 * replaces it with the server's response. Every full update writes the selections back to
 * preferences. A change of selection posts an ExperimentsChangedEvent and saves. saveCookie merges
 * one experiment's selection into a cookie whose name the server supplies, held by the shared
 * cookie manager for the base URL, and isBucketSelected answers lookups against the registry.
 */
package com.norlarix.model.experiment;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.AppConfig;
import com.norlarix.app.PVApplication;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.utils.DeviceInfo;
import com.norlarix.utils.Logger;
import com.norlarix.utils.NetworkSetup;
import com.norlarix.utils.NorlarixCookieManager;
import com.norlarix.utils.UrlBuilder;
import com.norlarix.utils.analytics.UserAttributes;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonException;
import com.norlarix.utils.json.JsonObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Allows control of values for experiments (get/set). The selected values
 * are stored locally and loaded from the server.
 */
public class Experiment {
    /**
     * Name of the cookie and also the key under which the server response carries the experiments;
     * replaced from "exp_cookie_name" on each successful fetch.
     */
    private static String cookieName = "exps";
    /**
     * Keyed by experiment name; the TreeMap keeps names in sorted order, which getExperiments
     * preserves in its copy.
     */
    private static final SortedMap<String, Experiment> experiments = new TreeMap<String, Experiment>();
    private String name;

    private String description;
    private boolean usesSelector;
    /**
     * Rebuilt on every updateFromJson and may include a bucket made only from the selected value.
     */
    private ArrayList<ExperimentBucket> buckets;
    private ExperimentBucket selectedBucket;

    static {
        // Runs at class load, so preferences are read through the application instance before any
        // Experiment member is first used. Stored entries have the form {name: {"value": bucket}}
        // with no bucket list, so each experiment comes back with one bucket built from its saved
        // value.
        updateExperiments(loadStored());
    }

    private Experiment(String name) {
        this.name = name;
    }

    private static void save() {
        // Writes only experiments with both a name and a non-empty selected bucket name, as {name:
        // {"value": bucket}}, the same shape loadStored and updateFromJson read back.
        JsonObject values = new JsonObject();
        if (experiments != null) {
            for (Experiment experiment : experiments.values()) {
                String bucketName = experiment.selectedBucket == null ? null : experiment.selectedBucket.getName();
                if (!TextUtils.isEmpty(bucketName) && !TextUtils.isEmpty(experiment.name)) {
                    JsonObject value = new JsonObject().putString("value", bucketName);
                    values.putJsonObject(experiment.name, value);
                    // Selections for names prefixed "MOBILE::" or "A:" are also set as analytics
                    // user properties, e.g. "A:onboarding" with bucket "b" sets property
                    // "A:onboarding" to "b".
                    if (experiment.name.startsWith("MOBILE::") || experiment.name.startsWith("A:")) {
                        UserAttributes.setUserProperty(experiment.name, experiment.selectedBucket.getName());
                    }
                }
            }
        }

        // If serialization fails the empty string is stored, which loadStored treats as no stored
        // experiments.
        String jsonString = "";
        try {
            jsonString = JsonObject.toJsonString(values);
        } catch (JsonException e) {
            Logger.errorCaller(e);
        }

        DeviceInfo.putStringPref("USER_EXPERIMENTS", jsonString, PVApplication.getInstance());
    }

    public String getName() {
        return name;
    }

    private static JsonObject loadStored() {
        JsonObject stored = new JsonObject();
        // Returns an empty object when nothing is stored or the stored text fails to parse, so the
        // static initializer always gets a non-null object.
        String jsonString = DeviceInfo.getStringPref("USER_EXPERIMENTS", PVApplication.getInstance());

        if (!TextUtils.isEmpty(jsonString)) {
            try {
                stored = new JsonObject(jsonString);
            } catch (JsonException e) {
                Logger.errorCaller(e);
            }
        }

        return stored;
    }

    /**
     * Updates the internal, static set of experiments from the given data.
     * Experiments not listed in the JsonObject are removed, and the result is saved.
     *
     * @param experiments key-value pairs of experiment data, where the key is the name of the experiment, value is another JsonObject containing experiment details
     */
    private static void updateExperiments(JsonObject experiments) {
        // A null argument, such as a response without the experiments key, leaves the registry and
        // preferences untouched.
        if (experiments != null) {
            // Starts with every current name and strikes off each one present in the new data;
            // names left over are removed after the loop. Keys that are empty or whose values are
            // not objects are not struck off, so those experiments are removed too.
            HashSet<String> deleteable = new HashSet<String>();
            if (Experiment.experiments != null && Experiment.experiments.keySet() != null) {
                deleteable.addAll(Experiment.experiments.keySet());
            }

            Experiment experiment;
            for (String key : experiments.keySet()) {
                if (!TextUtils.isEmpty(key)) {
                    JsonObject theExperiment = experiments.getJsonObject(key);
                    if (theExperiment != null) {
                        // An existing Experiment object is reused and updated in place, so
                        // references already held by callers see the new buckets and selection.
                        experiment = Experiment.experiments.get(key);
                        if (experiment == null) {
                            experiment = new Experiment(key);
                        }
                        experiment.updateFromJson(theExperiment);
                        Experiment.experiments.put(key, experiment);
                        deleteable.remove(key);
                    }
                }
            }

            for (String oldKey : deleteable) {
                Experiment.experiments.remove(oldKey);
            }

            // setSelectedBucket may already have saved during the loop, but a new experiment is
            // put into the map only after its update, so this final save is what records the
            // complete set.
            save();
        }
    }

    private void readDescription(JsonObject json, String key) {
        setDescription(json.getStringOrDefault(key, ""));
    }

    public void setDescription(String description) {
        if (this.description == null || !this.description.equals(description)) {
            this.description = description;
        }
    }

    private void readUsesSelector(JsonObject json, String key) {
        setUsesSelector(json.getBooleanOrDefault(key, false));
    }

    private void setUsesSelector(boolean usesSelector) {
        if (this.usesSelector != usesSelector) {
            this.usesSelector = usesSelector;
        }
    }

    public String getDescription() {
        return this.description;
    }

    public void updateFromJson(JsonObject json) {
        // Clearing the selection first makes the closing setSelectedBucket call see a change
        // whenever a value is selected, so each update with a selection posts an event and saves.
        selectedBucket = null;
        ArrayList<ExperimentBucket> newBuckets = new ArrayList<ExperimentBucket>();

        Object oBuckets = null;
        if (json.containsKey("buckets")) {
            oBuckets = json.getObject("buckets");
        }

        // The "buckets" entry may be an array or a single object; a single object is wrapped in an
        // array, and anything else yields no buckets.
        JsonArray buckets;
        if (oBuckets instanceof JsonArray) {
            buckets = (JsonArray) oBuckets;
        } else if (oBuckets instanceof JsonObject) {
            buckets = new JsonArray();
            buckets.add(oBuckets);
        } else {
            buckets = new JsonArray();
        }

        String selectedValue = json.getString("value");
        ExperimentBucket select = null;
        for (Object bucketObj : buckets) {
            // Array elements that are not objects are skipped without adding a bucket.
            ExperimentBucket bucket = new ExperimentBucket();
            if (bucketObj instanceof JsonObject) {
                bucket.updateFromJson((JsonObject) bucketObj);
                newBuckets.add(bucket);
                if (bucket.getName() != null && bucket.getName().equals(selectedValue)) {
                    select = bucket;
                }
            }
        }

        // Keep a selected value that has no matching bucket.
        if (!TextUtils.isEmpty(selectedValue) && select == null) {
            // Example: value "b" with buckets only for "a" gives buckets [a, b] with b selected.
            select = new ExperimentBucket(selectedValue);
            newBuckets.add(select);
        }

        // Drop the "default" buckets when a non-default bucket is selected.
        if (select != null && !select.isDefault()) {
            // With buckets [__DEFAULT, a, b] and value "a" the list becomes [a, b]; with value
            // "__DEFAULT" the default bucket stays.
            Iterator<ExperimentBucket> iter = newBuckets.iterator();
            while (iter.hasNext()){
                if (iter.next().isDefault()) {
                    iter.remove();
                }
            }
        }

        this.buckets = newBuckets;
        // A missing "desc" becomes the empty string and a missing "uses_selector" becomes false.
        readDescription(json, "desc");
        readUsesSelector(json, "uses_selector");
        setSelectedBucket(select);
    }

    public ArrayList<ExperimentBucket> getBuckets() {
        return buckets;
    }

    private void postChangeEvent() {
        de.greenrobot.event.EventBus.getDefault().post(new Events.ExperimentsChangedEvent());
    }

    public void setSelectedBucket(ExperimentBucket bucket) {
        // Acts only on a change by ExperimentBucket.equals, which compares name and near-equal
        // probability; going from a bucket to null also counts, while null to null does nothing.
        if (selectedBucket == null && bucket != null || (selectedBucket != null && !selectedBucket.equals(bucket))) {
            selectedBucket = bucket;
            postChangeEvent();
            save();
        }
    }

    public void saveCookie() {
        // Starts from the cookies currently held for the base URL; a null map (no manager, domain
        // or URI) is replaced by an empty one.
        LinkedHashMap<String, String> cookies = readCookieMap();
        if (cookies == null) {
            cookies = new LinkedHashMap<String, String>();
        }
        // The existing experiments cookie is decoded so other experiments' selections are kept and
        // only this experiment's entry is added or overwritten.
        JsonObject aCookie = decodeCookie(cookieName, cookies);
        if (aCookie == null) {
            aCookie = new JsonObject();
        }

        if (!TextUtils.isEmpty(name) && selectedBucket != null && !TextUtils.isEmpty(selectedBucket.getName())) {
            aCookie.putString(name, selectedBucket.getName());
        }

        // Nothing is written when the cookie would hold no selections.
        if (aCookie.size() != 0) {
            String cookieString = encodeCookie(cookieName, aCookie);
            cookies.put(cookieName, cookieString);

            // The cookie is stored only when a cookie domain is configured and the base HTTP URL
            // converts to a URI.
            String cookieDomain = AppConfig.getCookieDomain();
            if (cookieDomain != null) {
                URI uri = null;
                try {
                    URL url = UrlBuilder.buildHttpUrl("");
                    if (url != null) {
                        uri = url.toURI();
                    }
                } catch (URISyntaxException e) {
                    Logger.errorCaller(e);
                }

                if (uri != null) {
                    // Removes the old cookie by name before handing the merged value to the
                    // manager as a Set-Cookie header for the base URI.
                    clearCookie();
                    List<String> cookieValues = new ArrayList<String>();
                    cookieValues.add(cookieString);
                    Map<String, List<String>> headers = Collections.singletonMap("Set-Cookie", cookieValues);

                    NorlarixCookieManager cookieManager = NetworkSetup.getCookieManager();
                    if (cookieManager != null) {
                        try {
                            cookieManager.put(uri, headers);
                        } catch (IOException e) {
                            Logger.errorCaller(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Joins keys and URL-encoded values all with '&', alternating key and value, e.g. {"A:x": "b
     * c"} with name "exps" becomes "exps=A:x&b+c". Empty keys are skipped and keys are not
     * encoded.
     */
    private String encodeCookie(String cookieName, JsonObject cookieJson) {
        StringBuffer cookieBuffer = new StringBuffer();
        for (String key : cookieJson.keySet()) {
            if (!TextUtils.isEmpty(key)) {
                String value = cookieJson.getStringOrDefault(key, "");
                if (cookieBuffer.length() > 0) {
                    cookieBuffer.append("&");
                }

                cookieBuffer.append(key).append('&');
                String encodedValue = null;
                try {
                    encodedValue = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) { }
                if (encodedValue != null) {
                    cookieBuffer.append(encodedValue);
                }
            }
        }

        return cookieName + "=" + cookieBuffer.toString();
    }

    /**
     * Reverses encodeCookie: takes the "name=value" entry for cookieName, checks the name,
     * URL-decodes the value and reads the '&'-separated pieces as key, value pairs. Example:
     * "exps=A:x&b" yields {"A:x": "b"}. Returns null when no entry or value is present.
     */
    private JsonObject decodeCookie(String cookieName, LinkedHashMap<String, String> cookies) {
        JsonObject decodedCookie = null;

        if (cookieName != null) {
            String theCookie = cookies.get(cookieName);
            if (!TextUtils.isEmpty(theCookie)) {
                String[] splitTheCookie = theCookie.split("=");
                String splitCookieName = splitTheCookie[0];
                if (!TextUtils.isEmpty(splitCookieName) && splitCookieName.equals(cookieName)) {
                    String encodedCookieValue = splitTheCookie[1];
                    if (!TextUtils.isEmpty(encodedCookieValue)) {
                        String cookieValueString = null;
                        try {
                            cookieValueString = URLDecoder.decode(encodedCookieValue, "UTF-8");
                        } catch (UnsupportedEncodingException e) { }
                        if (!TextUtils.isEmpty(cookieValueString)) {
                            String[] cookieStrings = cookieValueString.split("&");
                            // Pieces are read two at a time, so an odd trailing piece is ignored,
                            // and pairs with an empty key or value are skipped.
                            if (cookieStrings.length > 1) {
                                for (int i = 0; i < cookieStrings.length - 1; i += 2) {
                                    if (decodedCookie == null) {
                                        decodedCookie = new JsonObject();
                                    }

                                    String key = cookieStrings[i];
                                    String value = cookieStrings[i + 1];

                                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                                        decodedCookie.putString(key, value);
                                    }
                                }
                            } else if (cookieStrings.length == 1) {
                                // A single piece is parsed as JSON text instead of as a pair list.
                                decodedCookie = new JsonObject(cookieStrings[0]);
                            }
                        }
                    }
                }
            }
        }

        return decodedCookie;
    }

    /**
     * Reads the cookies the manager would send to the base URL and maps each cookie name to its
     * full "name=value" string, the form decodeCookie expects. Returns null when there is no
     * manager, cookie domain, URI or response headers.
     */
    private LinkedHashMap<String, String> readCookieMap() {
        LinkedHashMap<String, String> theCookies = null;
        NorlarixCookieManager cookieManager = NetworkSetup.getCookieManager();
        if (cookieManager != null) {
            String cookieDomain = AppConfig.getCookieDomain();
            if (cookieDomain != null) {
                URI uri = null;
                try {
                    URL url = UrlBuilder.buildHttpUrl("");
                    if (url != null) {
                        uri = url.toURI();
                    }
                } catch (URISyntaxException e) {
                    Logger.errorCaller(e);
                }

                if (uri != null) {
                    Map<String, List<String>> headers = null;
                    try {
                        headers = cookieManager.get(uri, null);
                    } catch (IOException e) {
                        Logger.errorCaller(e);
                    }

                    if (headers != null) {
                        List<String> cookies = headers.get("Cookie");
                        if (cookies != null && cookieDomain.length() >= 1) {
                            theCookies = new LinkedHashMap<String, String>();

                            // Only the first "Cookie" header entry is read, split on "; ".
                            for (String aCookie : cookies.get(0).split("; ")) {
                                if (!TextUtils.isEmpty(aCookie)) {
                                    String[] keyAndValue = aCookie.split("=");
                                    if (keyAndValue != null && keyAndValue.length != 0) {
                                        String cookieName = keyAndValue[0];
                                        if (!TextUtils.isEmpty(cookieName)) {
                                            // Cookies with nothing after their '=' are left out of
                                            // the map.
                                            String cookieValue = keyAndValue.length > 1 ? keyAndValue[1] : null;
                                            if (cookieValue != null) {
                                                theCookies.put(cookieName, cookieName + "=" + cookieValue);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return theCookies;
    }

    @Override
    public String toString() {
        return String.format("PVExperiment<%s, %s>",
               name,
               selectedBucket == null ? "" : selectedBucket.getName());
    }

    private static void setCookieName(String cookieName) {
        Experiment.cookieName = cookieName;
    }

    public static String getCookieName() {
        return cookieName;
    }

    /**
     * Returns true only when the named experiment is registered and its selected bucket's name
     * equals value. It returns false when the cookie name is null, the name is empty, or the
     * experiment is unknown.
     */
    public static boolean isBucketSelected(String experimentName, String value) {
        boolean isSelected = false;
        if (cookieName != null && !TextUtils.isEmpty(experimentName)) {
            Experiment experiment = experiments.get(experimentName);
            isSelected = experiment == null ? false : experiment.matchesSelection(experimentName, value);
        }
        return isSelected;
    }

    private boolean matchesSelection(String experimentName, String theValue) {
        return !TextUtils.isEmpty(experimentName) &&
                !TextUtils.isEmpty(theValue) &&
                experimentName.equals(name) &&
                selectedBucket != null &&
                theValue.equals(selectedBucket.getName());
    }

    public ExperimentBucket getSelectedBucket() {
        return selectedBucket;
    }

    public static SortedMap<String, Experiment> getExperiments() {
        // Returns a new sorted map, so callers can iterate or change it without touching the
        // registry, though the Experiment objects themselves are shared.
        return new TreeMap<String, Experiment>(experiments);
    }

    public static void fetchExperiments() {
        requestExperiments(null, null);
    }

    /**
     * Posts "experiment.select" with an empty body. On success the response's "exp_cookie_name"
     * becomes the cookie name and the object under that name becomes the new experiment set; the
     * optional listeners run after the update.
     */
    private static void requestExperiments(final Response.Listener<JsonObject> listener, final Response.ErrorListener errorListener) {
        JsonObjectRequest.request(
            "experiment.select",
            new JsonObject(),
            new Response.Listener<JsonObject>() {
                @Override
                public void onResponse(JsonObject data) {
                    String cookieNameKey = "exp_cookie_name";
                    String myCookieName = data.optString(cookieNameKey);
                    // Falls back to "exps" only when optString yields null.
                    setCookieName(myCookieName == null ? "exps" : myCookieName);
                    updateExperiments(data.getJsonObject(getCookieName()));

                    if (listener != null) {
                        listener.onResponse(data);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (errorListener != null) {
                        errorListener.onErrorResponse(error);
                    }
                }
            });
    }

    public static void resetExperiments(final ExperimentResultListener listener) {
        // The registry and stored selections are wiped before the request, so until it succeeds no
        // experiment is selected; on failure they stay empty.
        experiments.clear();
        DeviceInfo.removePref("USER_EXPERIMENTS", PVApplication.getInstance());
        requestExperiments(new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                if (listener != null) {
                    listener.onResult(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.onResult(false);
                }
            }
        });
    }

    public static void clearCookie() {
        NorlarixCookieManager cookieManager = NetworkSetup.getCookieManager();
        if (cookieManager != null) {
            cookieManager.removeCookieByName(getCookieName());
        }
    }

    public static Experiment getExperiment(String experimentName) {
        return experiments.get(experimentName);
    }

    /**
     * Reports whether the fetch started by resetExperiments succeeded.
     */
    public interface ExperimentResultListener {
        void onResult(boolean success);
    }
}
