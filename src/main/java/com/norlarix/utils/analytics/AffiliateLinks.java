/*
 * Chooses the URL a user is sent to when leaving the app for a thing and, for cpa linkouts, tags
 * the linkout with the list context as a query parameter whose name is picked by matching the
 * URL's host or path. buildOutboundUrl decides which URL applies and calls appendAffiliateParam
 * only on its cpa branch. AnalyticsTracker.trackOutboundLink uses the result for both its beacon
 * and its analytics event.
 */
package com.norlarix.utils.analytics;

import android.text.TextUtils;

import com.norlarix.model.Thing;
import com.norlarix.utils.UrlBuilder;

import java.net.URL;

import org.apache.http.message.BasicNameValuePair;

public class AffiliateLinks {
    /**
     * The order sets priority: the redirect URL, then the cpc linkout, then the cpa linkout tagged
     * with lc; every other case falls back to the thing's url.
     */
    public static URL buildOutboundUrl(Thing thing, String lc) {
        // A null attrs means the thing carries no revenue data, so the plain thing URL is used.
        Thing.RevenueAttributes attrs = thing.getRevenueAttributes();
        if (attrs == null) {
            return thing.getUrl();
        } else if (attrs.getRedirectUrl() != null) {
            return attrs.getRedirectUrl();
        } else if (attrs.getLinkoutUrl() == null) {
            return thing.getUrl();
        } else if ("cpc".equals(attrs.getType())) {
            return attrs.getLinkoutUrl();
        } else if ("cpa".equals(attrs.getType()) && !TextUtils.isEmpty(lc)) {
            return appendAffiliateParam(attrs.getLinkoutUrl(), lc);
        } else {
            return thing.getUrl();
        }
    }

    /**
     * Adds analytics to outboundUrl for affiliate networks that can process values.
     */
    public static URL appendAffiliateParam(URL outboundUrl, String lc) {
        if (outboundUrl == null) {
            return null;
        }

        // getHost returns an empty string for URLs without an authority, such as a file URL, and
        // then nothing is appended.
        String host = outboundUrl.getHost().toLowerCase();
        if (TextUtils.isEmpty(host)) {
            return outboundUrl;
        }
        
        String path = outboundUrl.getPath();

        // Branches are tested in order and the first match wins. Host checks use the lower-cased
        // host, while path checks are case-sensitive. A URL matching no branch leaves param null
        // and is returned unchanged.
        String param = null;
        if(host.contains("linksynergy")){
        	param = "u1";
        } else if (path.contains("click-2687457-")) {
            param = "sid";
        } else if ("gan.doubleclick.net".equals(host) || "clickserve.cc-dt.com".equals(host)) {
            param = "mid";
        } else if (host.contains("awin1")) {
            param = "clickref";
        } else if ("www.shareasale.com".equals(host)) {
            param = "afftrack";
        } else if ("go.redirectingat.com".equals(host)) {
            param = "xcust";
        } else if (path.startsWith("/t/")) {
            param = "sid";
        } else if("rover.ebay.com".equals(host)) {
        	param = "customid";
        } else if ("www.avantlink.com".equals(host)) {
        	param = "ctc";
        } else if ("tracker.tradedoubler.com".equals(host)) {
        	param = "epi";
        } else if (host.endsWith(".zanox.com")) {
        	param = "zpar0";
        } else if ("track.webgains.com".equals(host)) {
        	param = "clickref";
        }
        
        if (!TextUtils.isEmpty(param)) {
            return UrlBuilder.appendQueryParam(outboundUrl, new BasicNameValuePair(param, lc));
        }

        return outboundUrl;
    }
}
