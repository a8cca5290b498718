/*
 * Keeps onboarding hint flags and counters in static in-memory maps keyed by the hint key, instead
 * of what OnboardingHint would otherwise use. Instances with the same key share values, and all
 * values are lost when the process ends.
 */
package com.norlarix.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FlagPreference extends com.appenguin.onboarding.OnboardingHint {

	/**
	 * Created on the first setFlag and shared by every instance.
	 */
	private static Map<String, Boolean> enabledFlags;
	private static boolean flagDefault = false;
	private static Map<String, Integer> counters;
	private final String key;
	
	public FlagPreference(Context context, String key) {
		super(context, key);
		this.key = key;
	}
	
	@Override
	public boolean getDefaultFlag() {
		// Always false, since flagDefault is never changed here.
		return flagDefault;
	}

	@Override
	public boolean getFlag() {
		// A key that was never set reads as false.
		if (enabledFlags != null && enabledFlags.containsKey(key)) {
			return enabledFlags.get(key);
		}
		return false;
	}

	@Override
	public void setFlag(boolean b) {
		if (enabledFlags == null) {
			enabledFlags = new HashMap<String, Boolean>();
		}
		enabledFlags.put(key, b);
	}

	@Override
	protected int getCounter() {
		// A key with no counter reads as 0.
		if(counters != null && counters.containsKey(key)){
			return counters.get(key);
		}
		return 0;
	}

	@Override
	protected void increaseCounter(int count) {
		if (counters == null) {
			counters = new HashMap<String, Integer>();
		}
		// Stores one more than the count passed in, so passing the value from getCounter() advances the
		// counter by one.
		counters.put(key, count + 1);
	}

}
