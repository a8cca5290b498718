/*
 * Bridges java.net cookie handling to the Android WebView cookie store, so code that takes a
 * java.net CookieManager shares one set of cookies with WebViews. get turns the WebView cookie
 * string for a URI into a single Cookie header, and put copies Set-Cookie and Set-Cookie2 values
 * into the WebView store; there is no separate CookieStore. The constructor creates, starts and
 * syncs CookieSyncManager, and reads and writes sync it again. The extra methods expire cookies by
 * writing past-dated values across a fixed list of domains, then prune the expired ones.
 */
package com.norlarix.utils;

import android.text.TextUtils;
import android.webkit.CookieSyncManager;

import com.norlarix.AppConfig;
import com.norlarix.app.PVApplication;
import com.norlarix.model.experiment.Experiment;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class NorlarixCookieManager extends CookieManager {

    /**
     * Created from the application context; sync flushes WebView cookies to storage.
     */
    private final CookieSyncManager syncManager;

    private final android.webkit.CookieManager webCookieManager;

    public NorlarixCookieManager() {
        this(null, null);
    }

    public NorlarixCookieManager(CookieStore store, CookiePolicy policy) {
        // Cookies are held by the WebView manager, not by a java.net store.
        super(null, policy);
        syncManager = CookieSyncManager.createInstance(PVApplication.getInstance());
        syncManager.startSync();
        syncManager.sync();
        webCookieManager = android.webkit.CookieManager.getInstance();
        // The shared WebView cookie manager is set to accept cookies.
        webCookieManager.setAcceptCookie(true);
    }

    @Override
    public synchronized Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
        // Synced before every lookup, and the public methods are synchronized so that get, put and
        // the removals do not interleave.
        syncManager.sync();
        // sanity check on inputs
        if (uri == null) {
            throw new IllegalArgumentException("Argument is null");
        }

        String url = uri.toString();
        // The WebView manager returns every cookie for the URL as one "a=1; b=2" string, which is
        // sent unchanged in a single Cookie header.
        String cookie = webCookieManager.getCookie(url);

        // cookie could be null
        if (TextUtils.isEmpty(cookie)) {
            // A null or empty string gives an empty header map, so no Cookie header is added.
            return Collections.emptyMap();
        } else {
            return Collections.singletonMap("Cookie", Collections
                    .singletonList(cookie));
        }
    }

    @Override
    public synchronized void put(URI uri, Map<String, List<String>> headers) throws IOException {
        // Missing input is ignored rather than rejected, unlike get.
        if (uri == null || headers == null)
            return;

        String url = uri.toString();

        // Only Set-Cookie and Set-Cookie2 headers are stored, matched without regard to case, and
        // each value is set separately on the request URL. java.net header maps can carry a null
        // key for the status line, so null keys are skipped.
        for (String headerKey : headers.keySet()) {
            if (headerKey == null )
                continue;

            if (headerKey.equalsIgnoreCase("Set-Cookie2")
                    || headerKey.equalsIgnoreCase("Set-Cookie")) {
                for (String headerValue : headers.get(headerKey)) {
                    webCookieManager.setCookie(url, headerValue);
                }
            }
        }
        syncManager.sync();
    }

    @Override
    public CookieStore getCookieStore() {
        // Callers asking for a CookieStore get UnsupportedOperationException, because all state
        // lives in the WebView manager.
        throw new UnsupportedOperationException();
    }

    /**
     * Empty names are ignored. Syncs run before and after the removal so that the expirations are
     * flushed.
     */
    public synchronized void removeCookieByName(String name) {
        if (!TextUtils.isEmpty(name)) {
            syncManager.sync();
            removeCookieFromDomains(name);
            syncManager.startSync();
            syncManager.sync();
        }
    }

    private void removeCookieFromDomains(String name) {
        syncManager.sync();
        URI uri = null;
        try {
            // The app's base HTTP URL from UrlBuilder is tried first; a null URL or bad URI syntax
            // simply skips it.
            URL url1 = UrlBuilder.buildHttpUrl("");
            if (url1 != null) {
                uri = url1.toURI();
            }
        } catch (URISyntaxException e) {
        }
        if (uri != null) {
            removeCookieFromDomain(uri.toString(), name);
        }

        // The same name is then expired under the configured cookie domain and a fixed set of host
        // forms, with and without a leading dot and the https scheme.
        removeCookieFromDomain(AppConfig.getCookieDomain(), name);
        removeCookieFromDomain("fashionsite.example", name);
        removeCookieFromDomain(".fashionsite.example", name);
        removeCookieFromDomain("https://fashionsite.example", name);
        removeCookieFromDomain("https://.fashionsite.example", name);
        removeCookieFromDomain("fashioncdn.example", name);
        removeCookieFromDomain(".fashioncdn.example", name);
        removeCookieFromDomain("https://fashioncdn.example", name);
        removeCookieFromDomain("https://.fashioncdn.example", name);
        removeCookieFromDomain("https://.twitter.com", name);
    }

    private void removeCookieFromDomain(String domain, String name) {
        // getCookie returns null when the domain has no cookies. Each piece is split on "=", and a
        // piece whose name matches is overwritten with an empty value and a past expiry, which
        // removeExpiredCookie then drops. For example, "a=1; sid=x" with name "sid" rewrites only
        // sid.
        String cookiesString = webCookieManager.getCookie(domain);
        if (cookiesString != null) {
            String[] cookies = cookiesString.split(";");
            for (String cookie : cookies) {
                String cookiePair[] = cookie.split("=");
                if (cookiePair.length > 0) {
                    String cookieName = cookiePair[0].trim();
                    if (!TextUtils.isEmpty(name) && name.equals(cookieName)) {
                        String value = cookieName + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;";
                        webCookieManager.setCookie(domain, value);
                    }
                }
            }
            webCookieManager.removeExpiredCookie();
        }
    }

    /**
     * Expires every cookie on the listed domains except the two names kept in clearDomainCookies,
     * then restarts the sync manager and syncs.
     */
    public synchronized void clearAllCookies() {
        syncManager.sync();
        URI uri = null;
        try {
            URL url = UrlBuilder.buildHttpUrl("");
            if (url != null) {
                uri = url.toURI();
            }
        } catch (URISyntaxException e) {
        }
        if (uri != null) {
            clearDomainCookies(uri.toString());
        }
        clearDomainCookies(AppConfig.getCookieDomain());
        clearDomainCookies("fashionsite.example");
        clearDomainCookies(".fashionsite.example");
        clearDomainCookies("https://fashionsite.example");
        clearDomainCookies("https://.fashionsite.example");
        clearDomainCookies("fashioncdn.example");
        clearDomainCookies(".fashioncdn.example");
        clearDomainCookies("https://fashioncdn.example");
        clearDomainCookies("https://.fashioncdn.example");
        clearDomainCookies("https://.twitter.com");

        syncManager.startSync();
        syncManager.sync();
    }

    public synchronized void setConversionCookie(String name, String value) {
        // The expiry is 30 days from now, formatted in GMT in the weekday, day, month, year style
        // that cookies use; Locale.US keeps the day and month names in English.
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.add(Calendar.DATE, 30);
        SimpleDateFormat format = new SimpleDateFormat("ccc, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String expires = format.format(cal.getTime());
        // The cookie is set under the cookie domain with a leading dot and /conversion appended,
        // and the name gets an oc_ prefix. For name "x" and value "y" the cookie is "oc_x=y;
        // Expires=...".
        String domain = "." + AppConfig.getCookieDomain() + "/conversion";
        String cookieKey = "oc_" + name;

        webCookieManager.removeExpiredCookie();
        String cookieValue = String.format("%s=%s; Expires=%s", cookieKey, value, expires);
        webCookieManager.setCookie(domain, cookieValue);
    }

    private void clearDomainCookies(String domain) {
        String cookiesString = webCookieManager.getCookie(domain);
        if (cookiesString != null) {
            String[] cookies = cookiesString.split(";");
            for (String cookie : cookies) {
                String cookiePair[] = cookie.split("=");
                if (cookiePair.length > 0) {
                    String cookieName = cookiePair[0].trim();
                    // Keeps the cookie named se and the current experiment cookie, if Experiment
                    // names one; every other cookie gets an empty value and a past expiry.
                    if (!"se".equals(cookieName)
                            && (TextUtils.isEmpty(Experiment.getCookieName()) || !Experiment
                                    .getCookieName().equals(cookieName))) {
                        String value = cookieName + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;";
                        webCookieManager.setCookie(domain, value);
                    }
                }
            }
            webCookieManager.removeExpiredCookie();
        }
    }

}
