/*
 * Builds the app's request URLs and interprets incoming links and server replies. Web, image and
 * API URLs all end in buildUrl, which assembles the scheme, the host, the non-empty path segments
 * and the non-null query parameters sorted by key with Uri.Builder. Image and action URLs pick a
 * host from the configured host lists using a character-sum hash. API URLs go through
 * buildVersionedApiUrl, which fills path templates from params and hands off to buildSignedUrl,
 * where the query may be replaced by a time-based signature. In the other direction,
 * isNorlarixLink and isAppOnlyUrl filter links by host and path, parseDeepLink turns an accepted
 * link into an action and a parameter map, toVolleyError maps a JSON reply to a login redirect, no
 * error or an error message, and parseToken keeps the last token seen in a static field shared by
 * the whole process.
 */
package com.norlarix.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.norlarix.AppConfig;
import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

@SuppressWarnings({"javadoc"})
public class UrlBuilder {

    public static final Pattern emptyPattern = Pattern.compile("", Pattern.CASE_INSENSITIVE);

    // Hosts matched here are app-only for isAppOnlyUrl whatever their path; the anchors require
    // the whole host to be one of the four listed subdomains under either top-level label,
    // compared case-insensitively.
    private static final Pattern norlarixHostPattern = Pattern.compile("^(email|blog|styleinsider|help)\\.polyvore\\.(com|net)$", Pattern.CASE_INSENSITIVE);

    // Whole-host match for the short link host; isAppOnlyUrl treats such URLs as app-only, and
    // getReHostPath returns their path.
    private static final Pattern reHostPattern = Pattern.compile("^polyv\\.re$", Pattern.CASE_INSENSITIVE);

    // Not anchored at the start but bounded by a word boundary, so it matches the bare domain and
    // any subdomain of it; isAppOnlyUrl then decides by path.
    private static final Pattern norlarixDomainPattern = Pattern.compile("\\bpolyvore\\.(com|net)$", Pattern.CASE_INSENSITIVE);

    // Needs some text before a slash that comes before help, so a path like /en/help/faq matches
    // but /help alone does not, because the leading slash is already consumed before the .* part.
    private static final Pattern helpPathPattern = Pattern.compile("^/.*/help.*$", Pattern.CASE_INSENSITIVE);

    // Set only by parseToken and read by getCachedToken; it stays null until the first reply that
    // carries a token, and it is shared by every caller in the process.
    private static String cachedToken;

    // isAppOnlyUrl compares the lowercased URL path against these by exact match, so the entries
    // must be lowercase and have no trailing slash.
    private static final Set<String> mobileAppPaths = new HashSet<String>();

    // Group 5 captures the numeric id. The text before id= is matched by a free \S* group, so a
    // query name that merely ends in id, such as contest_id=, also matches.
    public static final Pattern contestUrlPattern = Pattern.compile("https?://(\\S+\\.)?polyv(\\.re|ore\\.com)/(\\S*)/contest\\.show\\?(\\S*)id=([0-9]+)(\\S*)", Pattern.CASE_INSENSITIVE);

    // Same shape as contestUrlPattern but for group.show pages; group 5 again holds the numeric
    // id.
    public static final Pattern groupUrlPattern = Pattern.compile("https?://(\\S+\\.)?polyv(\\.re|ore\\.com)/(\\S*)/group\\.show\\?(\\S*)id=([0-9]+)(\\S*)", Pattern.CASE_INSENSITIVE);

    static {
        mobileAppPaths.add("/iphone");
        mobileAppPaths.add("/ipad");
        mobileAppPaths.add("/iphonedev");
        mobileAppPaths.add("/ipaddev");
        mobileAppPaths.add("/ipadhead");
        mobileAppPaths.add("/ioshead");
        mobileAppPaths.add("/alpha");
        mobileAppPaths.add("/android");
        mobileAppPaths.add("/androidbeta");
    }

    // Resolves a relative path against the configured web host over plain http with no query; it
    // returns null under the same conditions as buildUrl.
    public static URL buildHttpUrl(String url) {
        return buildRelativeUrl(url, null, "http", "");
    }

    // The base path goes first, and buildUrl's empty-segment check drops an empty base path. The
    // url is appended as a single segment, so any slash inside it is percent-encoded by
    // Uri.Builder rather than splitting the path.
    private static URL buildRelativeUrl(String url, Map<String, Object> params, String protocol, String basePath) {
        List<String> pathSegments = new ArrayList<String>();
        pathSegments.add(basePath);
        pathSegments.add(url);
        return buildUrl(protocol, AppConfig.getWebHost(), pathSegments, params);
    }

    // Returns null after logging when the scheme or host is empty, or when the assembled string is
    // not a valid java.net.URL; it does not throw in these cases. The host is set as an encoded
    // authority, so it is used verbatim and may carry a port.
    public static URL buildUrl(String scheme, String host, List<String> pathSegments, Map<String, Object> params) {
        URL url = null;

        if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(host)) {
            Logger.errorCaller("Missing components!");
        } else {
            final Uri.Builder builder = new Uri.Builder();
            builder.scheme(scheme);
            builder.encodedAuthority(host);

            // Append the path segments first.
            if (pathSegments != null && pathSegments.size() > 0) {
                // appendPath encodes each segment on its own, so a segment must not contain
                // slashes meant as separators. Null and empty entries are skipped, which lets
                // callers put a leading empty segment without producing a double slash.
                for (int i = 0, size = pathSegments.size(); i < size; i++) {
                    final String segment = pathSegments.get(i);
                    if (!TextUtils.isEmpty(segment)) {
                        builder.appendPath(segment);
                    }
                }
            }

            // Append the sorted query parameters that are not null.
            if (null != params) {
                // Keys are copied to an array and sorted so the query order does not depend on the
                // map's iteration order, e.g. {b=2, a=1} always becomes ?a=1&b=2; null values are
                // left out entirely rather than written as text.
                String[] keyArray = new String[params.size()];
                params.keySet().toArray(keyArray);
                Arrays.sort(keyArray);
                for (String key : keyArray) {
                    final Object value = params.get(key);
                    if (null != value) {
                        builder.appendQueryParameter(key, value.toString());
                    }
                }
            }

            try {
                // The Uri.Builder output is parsed again as a java.net.URL; a failure is logged
                // and leaves url null.
                url = new URL(builder.build().toString());
            } catch (MalformedURLException ex) {
                Logger.errorCaller(ex);
            }
        }

        return url;
    }

    // Builds an API URL that is optionally signed. Modes 1 to 3 sign the path and parameters and
    // then use the signature as the only query parameter. Any other mode passes the copied
    // parameters straight through, and a mode outside 0 to 3 does this without any error. The path
    // is split on slashes so each piece becomes its own encoded segment; a leading slash yields an
    // empty first piece, which buildUrl skips.
    public static URL buildSignedUrl(String scheme, String host, String path, Map<String, Object> params,
            int signMode) {
        // The header map handed to signRequest is always this empty map.
        Map<String, Object> nameValuePairs = Collections.emptyMap();
        Map<String, Object> sortedParams = Collections.emptyMap();
        if (null != params && params.size() > 0) {
            // Copying into a new HashMap keeps the caller's map untouched by the removal below. A
            // null or empty params leaves the immutable empty map in place.
            sortedParams = new HashMap<String, Object>(params);
            if (signMode == 0) {
                sortedParams.remove("");
            }
        }

        // Signed modes replace all query parameters with the signature.
        final String signature;
        // Every signing mode calls signRequest the same way; the mode changes only which secret
        // getSignSecret returns.
        switch (signMode) {
        case 1:
            signature = signRequest(signMode, path, nameValuePairs, sortedParams);
            break;
        case 2:
            signature = signRequest(signMode, path, nameValuePairs, sortedParams);
            break;
        case 3:
            signature = signRequest(signMode, path, nameValuePairs, sortedParams);
            break;
        default:
            signature = null;
        }
        if (null != signature) {
            // The signature replaces every original parameter, so in signed modes the parameter
            // values reach the query only through the signature computation.
            sortedParams = Collections.singletonMap("", signature);
        } else if (signMode == 1 || signMode == 2 || signMode == 3) {
            // A missing signature in a signing mode is a hard failure here, unlike the null return
            // that buildUrl uses for its own failures.
            throw new IllegalArgumentException("Unable to generate signature from params provided");
        }

        // Splitting a path such as 1.0/user/42 yields the segments 1.0, user and 42, which
        // buildUrl appends one by one.
        return buildUrl(scheme, host, Arrays.asList(path.split("/")), sortedParams);
    }

    // Same as buildHttpUrl but with a caller-chosen protocol and query parameters, still on the
    // configured web host.
    public static URL buildUrlWithHost(String url, Map<String, Object> params, String protocol) {
        return buildRelativeUrl(url, params, protocol, "");
    }

    // Null params give null. Image actions get a CDN host and put their parameters into the path.
    // Other actions get a host from the second host list and keep a normal query. Either kind
    // falls back to the web host when its host list is empty.
    public static URL buildActionUrl(String action, Map<String, Object> params) {
        URL url = null;

        if (params == null) {
            url = null;
        } else if ("img-set".equals(action) || "img-thing".equals(action) || "img-buddy".equals(action)) {
            // For img-set the spec_uuid value is also stored under a further key in the caller's
            // own map, so the map is changed and that value takes part in the host hash below.
            if ("img-set".equals(action)) {
                params.put("", params.get("spec_uuid"));
            }

            // The host is hashed from the action and the parameter values, so the same request
            // always maps to the same host.
            String pick_host = pickServerHost(action, params, true);
            if (pick_host == null) {
                url = buildRelativeUrl(action, params, "http", "");
            } else {
                // .out is read up front because the loop leaves it out of the path pairs; it is
                // used only as the file extension.
                Object out = params.get(".out");
                // The TreeSet orders the keys alphabetically, so identical parameters always
                // produce the same path.
                SortedSet<String> keys = new TreeSet<String>(params.keySet());
                List<String> pathSegments = new ArrayList<String>();

                pathSegments.add("");
                pathSegments.add(action);
                for (String key : keys) {
                    Object val = params.get(key);
                    String value = val == null ? null : val.toString();
                    // Keys whose value is null or empty are skipped, as are spec_uuid and .out.
                    // Each remaining key and its value become two consecutive path segments.
                    if (!TextUtils.isEmpty(value) && !"spec_uuid".equals(key) && !".out".equals(key)) {
                        pathSegments.add(key);
                        pathSegments.add(val == null ? "" : val.toString());
                    }
                }
                // The extension is joined to the last segment. Example: img-thing with {size=m,
                // tid=42, .out=jpg} gives the path /img-thing/size/m/tid/42.jpg. With no pairs,
                // the action itself gets the extension, and a missing .out becomes the text null.
                pathSegments.set(pathSegments.size() - 1, pathSegments.get(pathSegments.size() - 1) + "." + out);

                // No query is added, because the image server receives everything in the path.
                url = buildUrl("http", pick_host, pathSegments, null);
            }
        } else {
            // Non-image actions use the non-CDN host list and keep their parameters in the query.
            String pick_host = pickServerHost(action, params, false);
            if (pick_host == null) {
                url = buildDefaultUrl(action, params);
            } else {
                List<String> pathSegments = new ArrayList<String>();

                // buildUrl skips the empty first segment, so the path is just /action, followed by
                // the sorted query.
                pathSegments.add("");
                pathSegments.add(action);
                url = buildUrl("http", pick_host, pathSegments, params);
            }
        }

        return url;
    }

    // A true isImageHost picks from the CDN image hosts and false picks from the other host list.
    // Example: action ab with one value 1 hashes to 97 + 98 + 49 = 244, and with three hosts 244 %
    // 3 = 1 selects the second. An empty list returns null so callers fall back to the web host.
    private static String pickServerHost(String action, Map<String, Object> params, boolean isImageHost) {
        List<String> hosts = isImageHost ? AppConfig.getCdnImgHosts() : AppConfig.getImgHosts();
        if (hosts.size() == 0) {
            return null;
        }

        int hash = hashRequest(action, params);
        return hosts.get(hash % hosts.size());
    }

    // Unlike buildUrl, this throws for a null or empty action instead of returning null. params
    // may be null, which gives a URL with no query.
    public static URL buildDefaultUrl(String action, Map<String, Object> params) {
        if (action == null) {
            throw new NullPointerException("Action cannot be null");
        } else if (action.length() == 0) {
            throw new IllegalArgumentException("Action cannot be empty string");
        }

        return buildRelativeUrl(action, params, "http", "");
    }

    // Sums the UTF-16 char values of the action followed by each parameter value in key order. The
    // keys themselves add nothing, and a null value contributes the text null. params must not be
    // null.
    private static int hashRequest(String action, Map<String, Object> params) {
        int start = 0;
        StringBuilder hashParams = new StringBuilder();
        hashParams.append(action);
        SortedSet<String> sortedSet = new TreeSet<String>(params.keySet());
        for (String it : sortedSet) {
            hashParams.append(params.get(it));
        }
        for (int i = 0; i < hashParams.length(); i++) {
            start += hashParams.charAt(i);
        }
        return start;
    }

    // Returns null when the reply counts as success, otherwise a VolleyError. The login check runs
    // first and is skipped only for the fb-connect.link action (case-insensitive), so a
    // login-required reply to any other endpoint sends the user to onboarding and yields
    // AuthFailureError. A missing status object skips both status checks and goes straight to the
    // message scan.
    public static VolleyError toVolleyError(String endpointAction, JsonObject obj) {
        VolleyError error = null;

        JsonObject status = obj.optJsonObject("status");
        if (!"fb-connect.link".equalsIgnoreCase(endpointAction) && status != null && status.optInt("login_required") == 1) {
            AccountSession.redirectToOnboarding(PVApplication.getInstance());
            error = new com.android.volley.AuthFailureError();
        } else if (status != null && status.optInt("") == 1) {
            error = null;
        } else {
            boolean foundError = false;
            // Takes the first message whose type is error and whose content is non-empty. Later
            // error messages are ignored, and error messages with empty content are passed over.
            JsonArray messages = obj.optJsonArray("message");
            if (messages != null) {
                for (int i = 0; i < messages.size(); i++) {
                    JsonObject message = messages.getJsonObject(i);
                    final String msgType = message.optString("type");
                    if (!TextUtils.isEmpty(msgType) && "error".equals(msgType)) {
                        final String msgStr = message.optString("content");
                        if (!TextUtils.isEmpty(msgStr)) {
                            error = new VolleyError(msgStr);
                            foundError = true;
                            break;
                        }
                    }
                }
            }

            if (!foundError) {
                // With no usable error message, including when the message array is absent, the
                // generic error string resource is used, so a reply that is not a success never
                // returns null.
                error = new VolleyError(PVApplication.getInstance().getResources().getString(R.string.error));
            }
        }

        return error;
    }

    // When the key is present, its string is stored in the static cache and returned. Otherwise
    // the method returns null and the token cached earlier stays as it was.
    public static String parseToken(JsonObject jsonResult) {
        String token = null;
        if (jsonResult.containsKey("")) {
            cachedToken = jsonResult.getString("");
            token = cachedToken;
        }
        return token;
    }

    // Returns the last token stored by parseToken, or null if none has been parsed yet.
    public static String getCachedToken() {
        return cachedToken;
    }

    // Returns a map holding an action string and a params map built from the query, or null when
    // the link is not accepted, is app-only, or has exactly one path segment. A link with two
    // segments uses the second as the action, e.g. /x/set?id=5 gives action set with params
    // {id=5}. A link with no path is decided by its host.
    public static Map<String, Object> parseDeepLink(String url) {
        if (isNorlarixLink(url)) {
            // A string that java.net.URL cannot parse is not rejected; it goes on to the Uri
            // parsing below, so the app-only check is simply skipped for it.
            try {
                final URL realUrl = new URL(url);
                if (isAppOnlyUrl(realUrl)) {
                    return null;
                }
            } catch (MalformedURLException e) {
                // Intended to be empty.
            }
            Uri uri = Uri.parse(url);
            List<String> pathSegments = uri.getPathSegments();
            // Only zero or two segments can pass this point, because isNorlarixLink already
            // rejected links with more than two.
            if (pathSegments.size() == 1) {
                return null;
            }
            Map<String, Object> result = new HashMap<String, Object>();
            Map<String, Object> params = new HashMap<String, Object>();
            Set<String> iids = uri.getQueryParameterNames();
            // For a name that repeats in the query, getQueryParameter keeps only its first value.
            for (String id : iids) {
                params.put(id, uri.getQueryParameter(id));
            }
            if (pathSegments.size() == 2) {
                result.put("action", pathSegments.get(1));
                result.put("params", params);
                return result;
            } else {
                // Host labels decide the action when the path is empty: two labels give splash,
                // and three or more use the label third from the end, where www also means splash
                // and anything else is a profile name. For a three-label host starting with alice,
                // the result is profile with name alice, which overwrites any name query
                // parameter.
                final String[] parts = uri.getHost().split("\\.");
                if (parts.length < 2) {
                    return null;
                } else if (parts.length == 2) {
                    result.put("action", "splash");
                    result.put("params", params);
                    return result;
                } else {
                    final String mayBeName = parts[parts.length - 3];
                    if ("www".equals(mayBeName)) {
                        result.put("action", "splash");
                        result.put("params", params);
                        return result;
                    }
                    result.put("action", "profile");
                    params.put("name", mayBeName);
                    result.put("params", params);
                    return result;
                }
            }
        }
        return null;
    }

    // Accepts only links that have a host and at most two path segments, where the last host label
    // is one of the two accepted top-level values and the label before it is norlarix, compared
    // case-sensitively. A single-label host fails the length check.
    public static boolean isNorlarixLink(String url) {
        boolean result = false;
        Uri uri = Uri.parse(url);

        if (uri.getPathSegments().size() <= 2 && !TextUtils.isEmpty(uri.getHost())) {
            final String[] parts = uri.getHost().split("\\.");
            if (parts.length >= 2
                    && ("".equals(parts[parts.length - 1]) || "net".equals(parts[parts.length - 1]))
                    && "norlarix".equals(parts[parts.length - 2])) {
                result = true;
            }
        }
        return result;
    }

    // Checks in order: the listed subdomains and the short host are app-only for any path, and
    // within the main domain a help path or an exact mobile path is app-only. The mobile check
    // lowercases the path with a fixed locale, so /Android matches but /android/ with a trailing
    // slash does not. Any other host returns false.
    public static boolean isAppOnlyUrl(URL url) {
        if (norlarixHostPattern.matcher(url.getHost()).find()) {
            return true;
        }

        if (reHostPattern.matcher(url.getHost()).find()) {
            return true;
        }

        if (norlarixDomainPattern.matcher(url.getHost()).find()) {
            if (helpPathPattern.matcher(url.getPath()).find()) {
                return true;
            }
            return mobileAppPaths.contains(url.getPath().toLowerCase(Locale.ENGLISH));
        }

        return false;
    }

    // Returns the path, with its leading slash, only for links on the short host, and an empty
    // string for any other host.
    public static String getReHostPath(String url) {
        Uri uri = Uri.parse(url);
        return reHostPattern.matcher(uri.getHost()).find() ? uri.getPath() : "";
    }

    // Rebuilds the URL from protocol, host and path plus the decoded existing query pairs, then
    // adds the new pair last. A pair with the same name is kept, so the name can appear twice. The
    // port, user info and fragment of the input are not copied into the result.
    public static URL appendQueryParam(URL url, NameValuePair nameValuePair) {
        List<NameValuePair> params = null;
        try {
            params = URLEncodedUtils.parse(url.toURI(), "UTF-8");
        } catch (URISyntaxException e) {
            Logger.errorCaller(e.getLocalizedMessage());
            // If the URL cannot be turned into a URI, the existing query is dropped and only the
            // new pair remains.
            params = new ArrayList<NameValuePair>();
        }
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(url.getProtocol());
        builder.authority(url.getHost());
        builder.path(url.getPath());
        for (NameValuePair nvp : params) {
            builder.appendQueryParameter(nvp.getName(), nvp.getValue());
        }
        builder.appendQueryParameter(nameValuePair.getName(), nameValuePair.getValue());
        try {
            // If the rebuilt string is not a valid URL, the failure is logged and the input URL is
            // returned unchanged.
            url = new URL(builder.build().toString());
        } catch (MalformedURLException ex) {
            Logger.errorCaller(ex);
        }
        return url;
    }

    // These are the action templates isApiAction accepts; each %s marks a value that
    // buildVersionedApiUrl fills from params before building the path.
    private static final Set<String> apiActions = new HashSet<String>();
    static {
        apiActions.add("1.0/announcement/latest");
        apiActions.add("1.0/clipper/clip");
        apiActions.add("1.0/collection/%s");
        apiActions.add("1.0/collection");
        apiActions.add("1.0/collection/%s/items");
        apiActions.add("1.0/collection/%s/%s/%s");
        apiActions.add("1.0/contest/%s");
        apiActions.add("1.0/contest/%s/entry/stream");
        apiActions.add("1.0/contest/promoted");
        apiActions.add("1.0/domain/name:%s");
        apiActions.add("1.0/onboarding/topics");
        apiActions.add("1.0/sale/category/stream");
        apiActions.add("1.0/sale/hero/stream");
        apiActions.add("1.0/sale/store/stream");
        apiActions.add("");
        apiActions.add("1.1/set/%s");
        apiActions.add("1.0/search/set");
        apiActions.add("1.0/set/%s/stream");
        apiActions.add("1.0/set/%s/group/stream");
        apiActions.add("1.0/shop/search");
        apiActions.add("1.0/taxonomy");
        apiActions.add("1.0/thing");
        apiActions.add("1.0/thing/%s");
        apiActions.add("1.0/thing/%s/stream");
        apiActions.add("1.0/splash_trend/shop_search/stream");
        apiActions.add("1.0/user/%s/external_service/%s");
        apiActions.add("1.0/user/%s/stream");
        apiActions.add("1.0/user/%s/contest_win");

        apiActions.add("1.0/set/%s/contest");
        apiActions.add("1.0/contest/%s/user/%s/set");
        apiActions.add("1.0/group/%s/announcement/stream");
        apiActions.add("1.0/group/%s");
        apiActions.add("1.0/user/%s/contest/stream");
        apiActions.add("1.0/user/%s/group/set/stream");
        apiActions.add("1.0/user/%s/group/stream");
        apiActions.add("1.0/user/%s");
        apiActions.add("1.0/set/%s/group");
        apiActions.add("1.0/group/%s/set/stream");
        apiActions.add("1.0/group/%s/contest/stream");
        apiActions.add("1.0/group/%s/member/stream");
        apiActions.add("1.0/group/%s/member/%s");
        apiActions.add("1.0/group/%s/application");
        apiActions.add("1.0/search/group");
        apiActions.add("1.0/group/recommended/stream");
        apiActions.add("1.0/user/%s/feed");
    }

    // Uses an exact string match, so callers must pass the unfilled template, such as 1.0/user/%s,
    // not a finished path like 1.0/user/42.
    public static boolean isApiAction(String action) {
        return apiActions.contains(action);
    }

    // Builds an unsigned plain-http API request: mode 0 leaves the parameters in the query as they
    // are.
    public static URL buildApiUrl(String action, Map<String, Object> params) {
        return buildVersionedApiUrl(action, params, "http", 0);
    }

    // Turns an action template and params into a URL on the configured API host. The mode decides
    // both which actions are handled and how buildSignedUrl signs: mode 0 handles the actions in
    // the first large branch, and other modes handle only the actions after it. Most templated
    // actions read their placeholder from params, require a non-empty String, and return null
    // otherwise; an action not handled for the given mode also returns null. A null or empty
    // action throws.
    public static URL buildVersionedApiUrl(String action, Map<String, Object> params, final String protocol,
            int mUseAuth) {
        URL url = null;
        if (action == null) {
            throw new NullPointerException("Action cannot be null");
        } else if (action.length() == 0) {
            throw new IllegalArgumentException("Action cannot be empty string");
        } else if ("1.0/collection/%s".equals(action)) {
            Object encode = params.get("");
            if (!(encode instanceof String)) {
                url = null;
            } else {
                String encodeString = ((String)encode);
                if (TextUtils.isEmpty(encodeString)) {
                    url = null;
                } else {
                    // String.format fills the single %s, so the value 7 gives 1.0/collection/7.
                    encode = String.format(action, encodeString);
                    Map<String, Object> newParams = Collections.emptyMap();
                    if (mUseAuth != 3) {
                        newParams = new HashMap<String, Object>(params);
                    }
                    url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, newParams, mUseAuth);
                }
            }
        } else if (mUseAuth == 0) {
            // In this mode 0 branch, each action either needs no path value or fills its %s from
            // params. The parameters passed on reach the query unsigned, because mode 0 produces
            // no signature.
            if ("1.0/search/set".equals(action)) {
                url = buildSignedUrl(protocol, AppConfig.getApiHost(), action, params, mUseAuth);
            } else if ("1.0/thing/%s/stream".equals(action)) {
                Object encode = params.get("");
                if (!(encode instanceof String)) {
                    url = null;
                } else {
                    String encodeString = ((String)encode);
                    if (TextUtils.isEmpty(encodeString)) {
                        url = null;
                    } else {
                        encode = String.format(action, encodeString);
                        url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, params, mUseAuth);
                    }
                }
            } else if ("1.0/contest/%s".equals(action)) {
                Object encode = params.get("");
                if (!(encode instanceof String)) {
                    url = null;
                } else {
                    String encodeString = ((String)encode);
                    if (TextUtils.isEmpty(encodeString)) {
                        url = null;
                    } else {
                        encode = String.format(action, encodeString);
                        url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, params, mUseAuth);
                    }
                }
            } else if ("1.0/user/%s".equals(action)) {
                Object encode = params.get("");
                // When the primary value is missing or empty, the name parameter is used instead
                // with a name/ prefix, so the name alice gives the path 1.0/user/name/alice, which
                // buildSignedUrl later splits into separate segments.
                if (encode == null || ((encode instanceof String) && "".equals(encode))) {
                    encode = params.get("name");
                    if (encode instanceof String && !"".equals(encode)) {
                        encode = "name/" + encode;
                    }
                }

                if (!(encode instanceof String)) {
                    url = null;
                } else {
                    String encodeString = ((String)encode);
                    if (TextUtils.isEmpty(encodeString)) {
                        url = null;
                    } else {
                        Map<String, Object> newParams = new HashMap<String, Object>(params);
                        // name is removed from the copy so it does not also appear in the query;
                        // the caller's map is left as it was.
                        newParams.remove("name");
                        encode = String.format(action, encodeString);
                        url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, newParams, mUseAuth);
                    }
                }
            } else if ("1.0/user/%s/group/stream".equals(action)) {
                Object encode = params.get("");
                if (!(encode instanceof String)) {
                    url = null;
                } else {
                    String encodeString = ((String)encode);
                    if (TextUtils.isEmpty(encodeString)) {
                        url = null;
                    } else {
                        encode = String.format(action, encodeString);
                        url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, params, mUseAuth);
                    }
                }
            } else if ("1.0/group/%s".equals(action)) {
                Object encode = params.get("");
                if (!(encode instanceof String)) {
                    url = null;
                } else {
                    String encodeString = ((String)encode);
                    if (TextUtils.isEmpty(encodeString)) {
                        url = null;
                    } else {
                        encode = String.format(action, encodeString);
                        url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, params, mUseAuth);
                    }
                }
            } else if ("1.0/user/%s/contest_win".equals(action)) {
                Object encode = params.get("");
                if (!(encode instanceof String)) {
                    url = null;
                } else {
                    String encodeString = ((String)encode);
                    if (TextUtils.isEmpty(encodeString)) {
                        url = null;
                    } else {
                        encode = String.format(action, encodeString);
                        url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, params, mUseAuth);
                    }
                }
            } else if ("1.0/set/%s/contest".equals(action)) {
                Object encode = params.get("");
                if (!(encode instanceof String)) {
                    url = null;
                } else {
                    String encodeString = ((String)encode);
                    if (TextUtils.isEmpty(encodeString)) {
                        url = null;
                    } else {
                        encode = String.format(action, encodeString);
                        url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, params, mUseAuth);
                    }
                }
            } else if ("1.0/contest/%s/user/%s/set".equals(action)) {
                Object encode = params.get("");
                if (!(encode instanceof String)) {
                    url = null;
                } else {
                    String encodeString = ((String)encode);
                    if (TextUtils.isEmpty(encodeString)) {
                        url = null;
                    } else {
                        // The second placeholder comes from userId, which is removed from a copy
                        // of params so that only the path carries it; the template is filled with
                        // the contest value first and the user value second.
                        Object userId = params.get("userId");
                        if (!(userId instanceof String)) {
                            url = null;
                        } else {
                            String userIdString = ((String)userId);
                            if (TextUtils.isEmpty(userIdString)) {
                                url = null;
                            } else {
                                Map<String, Object> newParams = new HashMap<String, Object>(params);
                                newParams.remove("userId");
                                encode = String.format(action, encodeString, userIdString);
                                url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, newParams,
                                        mUseAuth);
                            }
                        }
                    }
                }
            } else if ("1.0/user/%s/contest/stream".equals(action)) {
                Object encode = params.get("");
                if (!(encode instanceof String)) {
                    url = null;
                } else {
                    String encodeString = ((String)encode);
                    if (TextUtils.isEmpty(encodeString)) {
                        url = null;
                    } else {
                        encode = String.format(action, encodeString);
                        url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, params, mUseAuth);
                    }
                }
            } else if ("1.0/user/%s/group/set/stream".equals(action)) {
                Object encode = params.get("");
                if (!(encode instanceof String)) {
                    url = null;
                } else {
                    String encodeString = ((String)encode);
                    if (TextUtils.isEmpty(encodeString)) {
                        url = null;
                    } else {
                        encode = String.format(action, encodeString);
                        url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, params, mUseAuth);
                    }
                }
            } else if ("1.0/contest/%s/entry/stream".equals(action)) {
                Object encode = params.get("");
                if (!(encode instanceof String)) {
                    url = null;
                } else {
                    String encodeString = ((String)encode);
                    if (TextUtils.isEmpty(encodeString)) {
                        url = null;
                    } else {
                        encode = String.format(action, encodeString);
                        url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, params, mUseAuth);
                    }
                }
            } else if ("1.0/group/%s/announcement/stream".equals(action)) {
                Object encode = params.get("");
                if (!(encode instanceof String)) {
                    url = null;
                } else {
                    String encodeString = ((String)encode);
                    if (TextUtils.isEmpty(encodeString)) {
                        url = null;
                    } else {
                        encode = String.format(action, encodeString);
                        url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, params, mUseAuth);
                    }
                }
            } else if ("1.0/group/%s/set/stream".equals(action)) {
                Object encode = params.get("");
                if (!(encode instanceof String)) {
                    url = null;
                } else {
                    String encodeString = ((String)encode);
                    if (TextUtils.isEmpty(encodeString)) {
                        url = null;
                    } else {
                        encode = String.format(action, encodeString);
                        url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, params, mUseAuth);
                    }
                }
            } else if ("1.0/group/%s/contest/stream".equals(action)) {
                Object encode = params.get("");
                if (!(encode instanceof String)) {
                    url = null;
                } else {
                    String encodeString = ((String)encode);
                    if (TextUtils.isEmpty(encodeString)) {
                        url = null;
                    } else {
                        encode = String.format(action, encodeString);
                        url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, params, mUseAuth);
                    }
                }
            } else if ("1.0/group/%s/member/stream".equals(action)) {
                Object encode = params.get("");
                if (!(encode instanceof String)) {
                    url = null;
                } else {
                    String encodeString = ((String)encode);
                    if (TextUtils.isEmpty(encodeString)) {
                        url = null;
                    } else {
                        encode = String.format(action, encodeString);
                        url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, params, mUseAuth);
                    }
                }
            } else if ("1.0/domain/name:%s".equals(action)) {
                // The domain value fills the template, so shop gives 1.0/domain/name:shop. No
                // parameters are passed, so in this mode the URL has no query.
                Object encode = params.get("domain");
                if (!(encode instanceof String)) {
                    url = null;
                } else {
                    String encodeString = ((String)encode);
                    if (TextUtils.isEmpty(encodeString)) {
                        url = null;
                    } else {
                        encode = String.format(action, encodeString);
                        url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, null, mUseAuth);
                    }
                }
            } else if ("".equals(action)) {
                Object type = params.get("type");
                Object objectId = params.get("");
                if (!(type instanceof String) || !(objectId instanceof String)) {
                    url = null;
                } else {
                    String typeString = ((String)type);
                    String objectIdString = ((String)objectId);
                    if (TextUtils.isEmpty(typeString) || TextUtils.isEmpty(objectIdString)) {
                        url = null;
                    } else {
                        String encode = String.format(action, typeString, objectIdString);
                        url = buildSignedUrl(protocol, AppConfig.getApiHost(), encode, null, mUseAuth);
                    }
                }
            } else if ("1.0/onboarding/topics".equals(action)) {
                // This action sends no parameters, whatever the caller supplied.
                url = buildSignedUrl(protocol, AppConfig.getApiHost(), action, null, mUseAuth);
            } else if ("1.0/set/%s/stream".equals(action)) {
                Object encode = params.get("");
                if (!(encode instanceof String)) {
                    url = null;
                } else {
                    String encodeString = ((String)encode);
                    if (TextUtils.isEmpty(encodeString)) {
                        url = null;
                    } else {
                        encode = String.format(action, encodeString);
                        url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, params, mUseAuth);
                    }
                }
            } else if ("1.0/set/%s/group/stream".equals(action)) {
                Object encode = params.get("");
                if (!(encode instanceof String)) {
                    url = null;
                } else {
                    String encodeString = ((String)encode);
                    if (TextUtils.isEmpty(encodeString)) {
                        url = null;
                    } else {
                        encode = String.format(action, encodeString);
                        url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, params, mUseAuth);
                    }
                }
            } else if ("1.0/collection/%s/items".equals(action)) {
                Object encode = params.get("");
                if (!(encode instanceof String)) {
                    url = null;
                } else {
                    String encodeString = ((String)encode);
                    if (TextUtils.isEmpty(encodeString)) {
                        url = null;
                    } else {
                        encode = String.format(action, encodeString);
                        url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, params, mUseAuth);
                    }
                }
            } else if ("1.0/user/%s/stream".equals(action)) {
                Object encode = params.get("");
                if (!(encode instanceof String)) {
                    url = null;
                } else {
                    String encodeString = ((String)encode);
                    if (TextUtils.isEmpty(encodeString)) {
                        url = null;
                    } else {
                        encode = String.format(action, encodeString);
                        url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, params, mUseAuth);
                    }
                }
            } else if ("1.1/set/%s".equals(action)) {
                Object encode = params.get("");
                if (!(encode instanceof String)) {
                    url = null;
                } else {
                    String encodeString = ((String)encode);
                    if (TextUtils.isEmpty(encodeString)) {
                        url = null;
                    } else {
                        encode = String.format(action, encodeString);
                        // Parameters other than the path value are dropped here, unlike the set
                        // stream templates, which pass them on.
                        url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, null, mUseAuth);
                    }
                }
            } else if ("1.0/thing/%s".equals(action)) {
                Object encode = params.get("");
                if (!(encode instanceof String)) {
                    url = null;
                } else {
                    String encodeString = ((String)encode);
                    if (TextUtils.isEmpty(encodeString)) {
                        url = null;
                    } else {
                        encode = String.format(action, encodeString);
                        url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, params, mUseAuth);
                    }
                }
            } else if ("1.0/announcement/latest".equals(action)) {
                url = buildSignedUrl(protocol, AppConfig.getApiHost(), action, null, mUseAuth);
            } else if ("1.0/taxonomy".equals(action)) {
                url = buildSignedUrl(protocol, AppConfig.getApiHost(), action, params, mUseAuth);
            } else if ("1.0/shop/search".equals(action)) {
                url = buildSignedUrl(protocol, AppConfig.getApiHost(), action, params, mUseAuth);
            } else if ("1.0/splash_trend/shop_search/stream".equals(action)) {
                url = buildSignedUrl(protocol, AppConfig.getApiHost(), action, params, mUseAuth);
            } else if ("1.0/sale/store/stream".equals(action)) {
                url = buildSignedUrl(protocol, AppConfig.getApiHost(), action, null, mUseAuth);
            } else if ("1.0/sale/category/stream".equals(action)) {
                url = buildSignedUrl(protocol, AppConfig.getApiHost(), action, null, mUseAuth);
            } else if ("1.0/sale/hero/stream".equals(action)) {
                url = buildSignedUrl(protocol, AppConfig.getApiHost(), action, null, mUseAuth);
            } else if ("1.0/contest/promoted".equals(action)) {
                url = buildSignedUrl(protocol, AppConfig.getApiHost(), action, params, mUseAuth);
            } else if ("1.0/group/recommended/stream".equals(action)) {
                url = buildSignedUrl(protocol, AppConfig.getApiHost(), action, params, mUseAuth);
            } else if ("1.0/user/%s/external_service/%s".equals(action)) {
                Object encode = params.get("");
                Object serv = params.get("service");
                if (!(encode instanceof String) || !(serv instanceof String)) {
                    url = null;
                } else {
                    String encodeString = ((String)encode);
                    String servString = ((String)serv);
                    if (TextUtils.isEmpty(encodeString) || TextUtils.isEmpty(servString)) {
                        url = null;
                    } else {
                        // The service value fills the second placeholder and is removed from a
                        // copy, leaving the caller's map untouched.
                        String path = String.format(action, encodeString, servString);
                        Map<String, Object> newParams = new HashMap<String, Object>(params);
                        newParams.remove("service");
                        url = buildSignedUrl(protocol, AppConfig.getApiHost(), path, newParams, mUseAuth);
                    }
                }
            } else if ("1.0/group/%s/member/%s".equals(action)) {
                Object encode = params.get("");
                Object mem = params.get("member");
                if (!(encode instanceof String) || !(mem instanceof String)) {
                    url = null;
                } else {
                    String encodeString = ((String)encode);
                    String memString = ((String)mem);
                    if (TextUtils.isEmpty(encodeString) || TextUtils.isEmpty(memString)) {
                        url = null;
                    } else {
                        String path = String.format(action, encodeString, memString);
                        Map<String, Object> newParams = new HashMap<String, Object>(params);
                        newParams.remove("member");
                        url = buildSignedUrl(protocol, AppConfig.getApiHost(), path, newParams, mUseAuth);
                    }
                }
            } else if ("1.0/search/group".equals(action)) {
                url = buildSignedUrl(protocol, AppConfig.getApiHost(), action, params, mUseAuth);
            } else if ("1.0/user/%s/feed".equals(action)) {
                Object encode = params.get("");
                if (!(encode instanceof String)) {
                    url = null;
                } else {
                    String encodeString = ((String)encode);
                    if (TextUtils.isEmpty(encodeString)) {
                        url = null;
                    } else {
                        encode = String.format(action, encodeString);
                        url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, params, mUseAuth);
                    }
                }
            }
        } else if ("1.0/clipper/clip".equals(action)) {
            // From here on the mode is not 0. These actions pass the caller's params to
            // buildSignedUrl, which signs them in modes 1 to 3.
            url = buildSignedUrl(protocol, AppConfig.getApiHost(), action, params, mUseAuth);
        } else if ("1.0/thing".equals(action)) {
            url = buildSignedUrl(protocol, AppConfig.getApiHost(), action, params, mUseAuth);
        } else if ("1.0/user/%s/external_service/%s".equals(action)) {
            Object encode = params.get("");
            Object serv = params.get("service");
            if (!(encode instanceof String) || !(serv instanceof String)) {
                url = null;
            } else {
                String encodeString = ((String)encode);
                String servString = ((String)serv);
                if (TextUtils.isEmpty(encodeString) || TextUtils.isEmpty(servString)) {
                    url = null;
                } else {
                    String path = String.format(action, encodeString, servString);
                    // Unlike the mode 0 version, this branch removes both path values from the
                    // caller's own map before signing, so the caller sees them gone afterwards.
                    params.remove("");
                    params.remove("service");
                    url = buildSignedUrl(protocol, AppConfig.getApiHost(), path, params, mUseAuth);
                }
            }
        } else if ("1.0/group/%s/member/%s".equals(action)
                && (mUseAuth == 2 || mUseAuth == 3)) {
            Object encode = params.get("");
            Object mem = params.get("member");
            if (!(encode instanceof String) || !(mem instanceof String)) {
                url = null;
            } else {
                String encodeString = ((String)encode);
                String memString = ((String)mem);
                if (TextUtils.isEmpty(encodeString) || TextUtils.isEmpty(memString)) {
                    url = null;
                } else {
                    String path = String.format(action, encodeString, memString);
                    Map<String, Object> newParams = Collections.emptyMap();
                    // Mode 3 signs with no parameters; mode 2 keeps all of them, including the
                    // member value, in a copy.
                    if (mUseAuth != 3) {
                        newParams = new HashMap<String, Object>(params);
                    }
                    url = buildSignedUrl(protocol, AppConfig.getApiHost(), path, newParams, mUseAuth);
                }
            }
        } else if ("1.0/collection/%s/items".equals(action) && mUseAuth == 1) {
            Object encode = params.get("");
            if (!(encode instanceof String)) {
                url = null;
            } else {
                String encodeString = ((String)encode);
                if (TextUtils.isEmpty(encodeString)) {
                    url = null;
                } else {
                    encode = String.format(action, encodeString);
                    url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, params, mUseAuth);
                }
            }
        } else if ("1.0/collection".equals(action)) {
            url = buildSignedUrl(protocol, AppConfig.getApiHost(), action, params, mUseAuth);
        } else if ("1.0/collection/%s/%s/%s".equals(action)) {
            // All three values must be non-empty Strings. They fill the template in the order
            // collectionId, itemClass, itemId, so c1, set and 9 give 1.0/collection/c1/set/9.
            Object iId = params.get("itemId");
            String iIdString;
            if (!(iId instanceof String)) {
                url = null;
            } else {
                iIdString = ((String)iId);
                if (TextUtils.isEmpty(iIdString)) {
                    url = null;
                } else {
                    Object iC = params.get("itemClass");
                    String iCString;
                    if (!(iC instanceof String)) {
                        url = null;
                    } else {
                        iCString = ((String)iC);
                        if (TextUtils.isEmpty(iCString)) {
                            url = null;
                        } else {
                            Object cI = params.get("collectionId");
                            String cIString;
                            if (!(cI instanceof String)) {
                                url = null;
                            } else {
                                cIString = ((String)cI);
                                if (TextUtils.isEmpty(cIString)) {
                                    url = null;
                                } else {
                                    String encode = String.format(action, cIString, iCString, iIdString);
                                    Map<String, Object> newParams = Collections.emptyMap();
                                    // Outside mode 3 the three ids stay in the copied parameters
                                    // as well as in the path.
                                    if (mUseAuth != 3) {
                                        newParams = new HashMap<String, Object>(params);
                                    }
                                    url = buildSignedUrl(protocol, AppConfig.getApiHost(), encode, newParams, mUseAuth);
                                }
                            }
                        }
                    }
                }
            }
        } else if ("1.0/set/%s/group".equals(action) && mUseAuth == 1) {
            Object encode = params.get("");
            if (!(encode instanceof String)) {
                url = null;
            } else {
                String encodeString = ((String)encode);
                if (TextUtils.isEmpty(encodeString)) {
                    url = null;
                } else {
                    encode = String.format(action, encodeString);
                    url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, params, mUseAuth);
                }
            }
        } else if ("1.0/group/%s/application".equals(action) && mUseAuth == 1) {
            Object encode = params.get("");
            if (!(encode instanceof String)) {
                url = null;
            } else {
                String encodeString = ((String)encode);
                if (TextUtils.isEmpty(encodeString)) {
                    url = null;
                } else {
                    encode = String.format(action, encodeString);
                    url = buildSignedUrl(protocol, AppConfig.getApiHost(), (String)encode, params, mUseAuth);
                }
            }
        }
        // A null here means the action was not handled for this mode or a required value was
        // missing or empty.
        return url;
    }

    // Returns a new mutable map on each call, holding one api_config entry whose JsonObject
    // carries the ad_platform field, so callers can add their own parameters to it.
    public static Map buildApiConfigParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        JsonObject apiConfig = new JsonObject();
        params.put("api_config", apiConfig.with("ad_platform", "android-app"));
        return params;
    }

    // The signature covers the current time in whole seconds, the mode's secret, the configured
    // user agent, the path, the headers and the params, so the same request signed in different
    // seconds gets a different signature. A path that already starts with a slash is passed as it
    // is; otherwise a fixed prefix is added.
    private static String signRequest(int mode, String action, Map<String, Object> headers,
            Map<String, Object> params) {
        // The seconds come from the device clock, so the time signed is whatever that clock
        // reports.
        long epochSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        return PVApiSigner.sign(epochSeconds, getSignSecret(mode), AppConfig.getUserAgent(),
                action.startsWith("/") ? action : "" + action, headers, params);
    }

    // Modes 0 to 7 each have their own case, and any other mode uses the default branch.
    private static String getSignSecret(int mode) {
        switch (mode) {
        case 0:
            return "";
        case 1:
            return "";
        case 2:
            return "";
        case 3:
            return "";
        case 4:
            return "";
        case 5:
            return "";
        case 6:
            return "";
        case 7:
            return "";
        default:
            return "";
        }
    }
}
