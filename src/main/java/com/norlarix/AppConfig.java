/*
 * Resolves which hosts the app talks to and how it names itself, from developer settings that init
 * reads into static fields. Every getter reads those fields. With a custom host set, the API, web
 * and cookie getters all answer from that one URI and the image host lists are empty; with none
 * set, the fixed production names apply. Until init runs, the getters give the production values
 * and the plain "android" / "Norlarix" identity.
 */
package com.norlarix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.norlarix.utils.DeviceInfo;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Server hosts and client identity. The developer settings may name a custom host (custom_dev,
 * else dev_config; "" means production), e.g. "http://127.0.0.1:8080", which then serves the API,
 * the web pages, the images and the cookies. mode_config, when set, is the platform sent as
 * X-UXTYPE.
 */
public class AppConfig {

    /**
     * Editor category group shown on shop tab 1, 2 and 3.
     */
    private static final String[] SHOP_TAB_GROUPS = {null, "Women", "Men", "Home"};

    /**
     * Null means production, and only init sets it. A value parsed from a bare "host:port" has no
     * scheme.
     */
    private static URI customHost;
    private static String platform = "android";
    private static String userAgent = "Norlarix";

    /**
     * Reads the developer settings; PVApplication.resetSession calls it again after they change.
     */
    public static void init(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String host = pref.getString(context.getString(R.string.custom_dev), "").trim();
        if (host.isEmpty()) {
            host = pref.getString(context.getString(R.string.dev_config), "").trim();
        }
        // A leading "//" makes a bare host:port parse as the authority.
        customHost = host.isEmpty() ? null : URI.create(host.contains("://") ? host : "//" + host);
        platform = pref.getString(context.getString(R.string.mode_config), "");
        if (platform.isEmpty()) {
            platform = "android";
        }
        // Joins the version code and the OS release, e.g. "Norlarix/123 (Android 7.0)"; it is
        // rebuilt on each init.
        userAgent = "Norlarix/" + DeviceInfo.getAppVersionCode() + " (Android " + Build.VERSION.RELEASE + ")";
    }

    public static boolean hasCustomHost() {
        return customHost != null;
    }

    public static String getApiHost() {
        return customHost != null ? customHost.getAuthority() : "api.fashionsite.example";
    }

    public static String getWebHost() {
        return customHost != null ? customHost.getAuthority() : "www.fashionsite.example";
    }

    /**
     * Hosts that render actions; with none (custom host) UrlBuilder uses the web host.
     */
    public static List<String> getImgHosts() {
        return customHost != null ? Collections.<String>emptyList()
                : Arrays.asList("img1.fashionsite.example", "img2.fashionsite.example");
    }

    public static List<String> getCdnImgHosts() {
        return customHost != null ? Collections.<String>emptyList()
                : Arrays.asList("img1.fashioncdn.example", "img2.fashioncdn.example");
    }

    public static String getCookieDomain() {
        return customHost != null ? customHost.getHost() : "fashionsite.example";
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static String getPlatform() {
        return platform;
    }

    public static Set<String> getTabsForType(int type) {
        // type indexes SHOP_TAB_GROUPS, so 1 gives {"Women"} and 0 gives a set holding only null;
        // a type outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        return Collections.singleton(SHOP_TAB_GROUPS[type]);
    }

    /**
     * Labels shown on every shop tab whatever their group: none.
     */
    public static Set<String> getNoCategories() {
        return Collections.emptySet();
    }

    /**
     * Call sites build http and https URLs alike; one on the custom host gets the scheme its
     * setting names.
     */
    public static String toCustomScheme(String url) {
        // A bare host:port setting has no scheme, so its URLs keep whatever scheme the caller
        // built.
        if (customHost == null || customHost.getScheme() == null) {
            return url;
        }
        return url.replaceFirst("^https?://(?=" + Pattern.quote(customHost.getAuthority()) + "([/?#]|$))",
                customHost.getScheme() + "://");
    }
}
