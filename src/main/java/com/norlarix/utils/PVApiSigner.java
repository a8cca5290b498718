package com.norlarix.utils;

import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Maps;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static class to handle the api signature
 *
 */
public class PVApiSigner {
	private static final String TAG = "PVAPISignature";
	
	/**
	 * MAC generator for API secret signing
	 */
	private static Mac mac;
	
	/**
	 * Keys to be ignored when signing the API
	 */
	private static final ImmutableSet<String> ignoredKeys = ImmutableSet.of("action", ".sig");

	
	/**
	 * Static initialization of API signature generator
	 */
	public static void init() {
		try {
			mac = Mac.getInstance("HmacSHA256");
			SecretKeySpec secretKeySpec = new SecretKeySpec("API_SECRET_PLACEHOLDER".getBytes(Charsets.US_ASCII), "HmacSha256");
			mac.init(secretKeySpec);
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Could not retrieve an instance of HmacSha256", e);
		} catch (InvalidKeyException e) {
			Log.e(TAG, "Secret key was invalid", e);
		}
	}

	/**
	 * Returns the signed API string when given a particular set of arguments
	 * @param expiry Timestamp included in the signed string and in the result
	 * @param apiMethod The method of the request
	 * @param requestPath The path for the request
	 * @param apiKey The api key
	 * @param requestMap Map containing the request parameters
	 * @param cookieMap Map containing the cookie parameters
	 * @return The string representing the signed API
	 */
	public static String sign(long expiry, String apiMethod, String requestPath, String apiKey, final Map<String, Object> requestMap, final Map<String, Object> cookieMap) {
		// Keys listed in ignoredKeys are left out of the signed request parameters.
		final ImmutableSortedMap requestParameters = ImmutableSortedMap.copyOf(Maps.filterEntries(requestMap, PredicateUtils.and(com.google.common.base.Predicates.and(com.google.common.base.Predicates.notNull(), com.google.common.base.Predicates.not(com.google.common.base.Predicates.in(ignoredKeys))), com.google.common.base.Predicates.notNull())));
		final ImmutableSortedMap cookieParameters = ImmutableSortedMap.copyOf(Maps.filterEntries(cookieMap, PredicateUtils.and(com.google.common.base.Predicates.notNull(), com.google.common.base.Predicates.notNull())));
		final Joiner.MapJoiner joiner = Joiner.on('&').withKeyValueSeparator("=");
		
		// The signed text joins the fields with colons and each map as k=v pairs joined by &. For
		// example: "1000:GET:/p:key:a=1&b=2:c=3".
		final String requestBody = String.format(Locale.US, "%d:%s:%s:%s:%s:%s", expiry, apiMethod, requestPath, apiKey, joiner.join(requestParameters), joiner.join(cookieParameters));
		// init must have run first, or mac is null here. doFinal resets the shared Mac for the
		// next call, so concurrent calls must not overlap on it.
		mac.update(Charsets.UTF_8.encode(requestBody));
		final byte[] digest = mac.doFinal();
		// BigInteger with signum 1 reads the digest as a positive number. %064x pads it back to 64
		// hex digits, which is the full 32-byte SHA-256 output, including leading zeros.
		final String generated_signature = String.format(Locale.US, "%s:%064x:%d", "108", new BigInteger(1, digest), expiry);
        return generated_signature;
	}
}
