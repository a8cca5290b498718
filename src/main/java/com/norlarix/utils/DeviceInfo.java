/*
 * Static helpers for device, app and environment facts, reached through the PVApplication
 * singleton or a Context the caller passes in. The version name, version code and screen density
 * are looked up once and cached in static fields, with null, 0 and -1 marking "not loaded". A
 * group of pref helpers read and write the default SharedPreferences file, and each write commits
 * synchronously. The remaining methods answer one-off questions such as API level, network state,
 * screen metrics, accounts and installed packages.
 */
package com.norlarix.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;

import com.norlarix.R;
import com.norlarix.app.PVApplication;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 
 * To hold the device related data
 * 
 */
public class DeviceInfo {

	/**
	 * -1 marks density as not read yet; getDensity fills it on the first call.
	 */
	private static float density = -1;

	/**
	 * null and 0 mean not cached. If the lookup fails, the field stays unset and the next call
	 * tries again.
	 */
	private static String cachedVersionName = null;
	private static int cachedVersionCode = 0;

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Reads versionName of the app's own package on the first call and returns the cached value
	 * after that.
	 */
	public static String getAppVersionName() {
		if (cachedVersionName == null) {
			try {
				cachedVersionName = PVApplication.getInstance().getPackageManager()
						.getPackageInfo(PVApplication.getInstance().getPackageName(), 0).versionName;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return cachedVersionName;
	}

	/**
	 * Builds, for example, "device_name: <model> device_model: phone"; the model part is the
	 * constant that getDeviceModel returns.
	 */
	public static String getDeviceDescription() {
		StringBuffer deviceInfo = new StringBuffer();
		deviceInfo.append("device_name: " + getDeviceName())
				.append(" device_model: " + getDeviceModel());
		return deviceInfo.toString();
	}

	public static String getDeviceName() {
		// Kindle Fire devices report a fixed name instead of Build.MODEL.
		return ViewUtils2.isKindleFire() ? "amazon_kindle" : Build.MODEL;
	}

	public static String getDeviceModel() {
		return "phone";
	}

	public static int getAppVersionCode() {
		// Because 0 is the unset marker, a real version code of 0 would be looked up again on
		// every call.
		if (cachedVersionCode == 0) {
			try {
				cachedVersionCode = PVApplication.getInstance()
						.getPackageManager()
						.getPackageInfo(PVApplication.getInstance().getPackageName(), 0).versionCode;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return cachedVersionCode;
	}

	/* store a string value to shared preference */
	public static void putStringPref(String key, String value, Context context) {
		// commit writes synchronously and blocks the caller until the file is written; the other
		// put helpers do the same.
		Editor e = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();
		e.putString(key, value);
		e.commit();
	}

	public static void putBooleanPref(String key, boolean value, Context context) {
		Editor e = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();
		e.putBoolean(key, value);
		e.commit();
	}

	public static void putLongPref(String key, long value, Context context) {
		Editor e = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();
		e.putLong(key, value);
		e.commit();
	}

	public static String getStringPref(String key, Context context) {
		// Returns null when the key is absent.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}

	public static long getLongPref(String key, Context context, long defVal) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defVal);
	}

	public static boolean getBooleanPref(String key, Context context,
			boolean defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(
				context).getBoolean(key, defaultValue);
	}

	public static void removePref(String key, Context context) {
		// Null or empty keys are ignored and never reach the editor.
		if (TextUtils.isEmpty(key)) {
			return;
		}
		Editor e = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();
		e.remove(key);
		e.commit();
	}

    public static String getActiveNetworkTypeName() {
		ConnectivityManager connManager = (ConnectivityManager) PVApplication
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		// Returns a type name such as WIFI or MOBILE only when the active network is connected,
		// and null otherwise.
		if (info != null && info.isConnected()) {
		  return info.getTypeName();
		} else {
			return null;
		}
    }

    /**
     *
     * @param key key for the value needed to be put
     * @param values string set to be put; null or empty removes the key
     * @param context caller's context
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void putStringSetPref(String key, Set<String> values, Context context) {
        Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Removing the key instead of storing an empty set means getStringSetPref then returns
        // null, not an empty set.
        if (values == null || values.size() == 0) {
            e.remove(key);
        } else {
            e.putStringSet(key, values);
        }
        e.commit();
    }

    /**
     *
     * @param key key of the string set to be retrieved
     * @param context caller's context
     * @return String Set requested, default null
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static Set<String> getStringSetPref(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet(key, null);
    }

	/**
	 * These compare SDK_INT with a release code; the HONEYCOMB-annotated string set helpers can be
	 * guarded with isHoneycombOrLater.
	 */
	public static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isKitKatOrLater() {
	  return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isGingerbreadOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean isFroyoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

    public static boolean isLollipopOrLater() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP; }

    /**
     * Convert dp to px with current screen density.
     * 
     * @param dp
     * @return px size
     */
    public static int dpToPx(Context context, int dp) {
        // For example, 16 dp on a density-2.0 screen gives 32 px. The float result is truncated by
        // the int cast in dimensionToPx.
        return dimensionToPx(context, dp, TypedValue.COMPLEX_UNIT_DIP);
    }

    public static int dimensionToPx(Context context, int size, int defUnit) {
        return (int) TypedValue.applyDimension(defUnit, size, context.getResources()
                .getDisplayMetrics());
    }

    /**
     * Read once from the application's display metrics and cached, so later calls skip the lookup.
     */
    public static float getDensity() {
        if (density == -1) {
            density = PVApplication.getInstance().getResources().getDisplayMetrics().density;
        }
        return density;
    }

	public static int getScreenWidthDp() {
		final DisplayMetrics metrics = PVApplication.getInstance().getResources().getDisplayMetrics();
		// Width in dp, truncated: 1080 px at density 3.0 gives 360.
		return (int) (metrics.widthPixels / metrics.density);
	}

	/**
	 * return the Status bar height, if we can't get the height, will return 0
	 * @return
	 */
	public static int getStatusBarHeight() {
		int result = 0;
		// Looks up the platform's status_bar_height dimen by name; an id of 0 means it is not
		// defined, and 0 is returned.
		int resourceId = PVApplication.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = PVApplication.getInstance().getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * get the action bar's height.
	 * @return
	 */
	public static int getActionBarHeight() {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		// Resolves actionBarSize from the app theme. If the theme lacks it or it resolves to 0,
		// the support library's default material height is used.
		if (PVApplication.getInstance().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, PVApplication.getInstance().getResources().getDisplayMetrics());
		}
		if (actionBarHeight == 0) {
			actionBarHeight = PVApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material);
		}
		return  actionBarHeight;
	}


	/**
	 * return the device's country code.
	 * @return
	 */
	public static Object getCountryCode() {
		// Returns the default locale's country even though the declared type is Object.
		return Locale.getDefault().getCountry();
	}

	public static void copyToClipboard(String text) {
        ClipboardManager manager = (ClipboardManager) PVApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", text);
        // Replaces whatever is on the primary clipboard.
        manager.setPrimaryClip(clip);
	}

	public static boolean hasCamera() {
		// True if either a front or a back camera is reported.
		return PVApplication.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) || PVApplication.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	public static String getAccountEmail() {
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		AccountManager accountManager = AccountManager.get(PVApplication.getInstance());
		Account[] accounts = accountManager.getAccounts();
		String firstEmail = null;
		String userName;
		// A Google-type account whose name is an email is returned at once. Otherwise the first
		// email-shaped account name in list order is returned, or null if there is none.
		for (Account a : accounts) {
			if (emailPattern.matcher(a.name).matches()) {
				userName = a.name;
				String type = a.type;
				if (!TextUtils.isEmpty(userName)) {
					if ("com.google".equals(type)) {
						return userName;
					}
					if (firstEmail == null) {
						firstEmail = userName;
					}
				}
			}
		}
		return firstEmail;
	}

	public static boolean isPackageInstalled(String packageName) {
		boolean installed = false;
		PackageManager pm = PVApplication.getInstance().getPackageManager();
		try {
			// getApplicationInfo throws NameNotFoundException for a package that is not installed,
			// which maps to false.
			pm.getApplicationInfo(packageName, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	public static boolean isNetworkConnected() {
		ConnectivityManager cm =
				(ConnectivityManager)PVApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// No active network counts as not connected.
		return activeNetwork != null && activeNetwork.isConnected();
	}

}
