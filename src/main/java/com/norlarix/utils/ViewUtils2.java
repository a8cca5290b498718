/*
 * Collects static helpers for text formatting, relative-time labels, raw-resource and filter
 * loading, image compression and upload, gesture checks, fragment popping and date arithmetic.
 * Elapsed-time labels run from timeSince or timeSinceMillis through formatTimeAgo, which walks
 * TimeSpan from largest to smallest and, in long form, delegates wording to formatQuantity. The
 * upload helpers write a bitmap to a temporary JPEG file, start a network request, and delete that
 * file in both the success and error listeners. The only mutable shared state is the static Random
 * used by randomInt; the day and hour helpers mutate the Calendar they are given.
 */
package com.norlarix.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.b.ReportInappropriateFragment;
import com.norlarix.app.gcd.PVAPIDUpdateService;
import com.norlarix.model.Entity;
import com.norlarix.model.ExtServiceItem;
import com.norlarix.model.Thing;
import com.norlarix.model.User;
import com.norlarix.model.filter.SearchFilter;
import com.norlarix.network.BaseApiRequest;
import com.norlarix.network.FileUploadRequest;
import com.norlarix.network.ImageUploadRequest;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.utils.imagecache.BitmapUtil;
import com.norlarix.utils.json.JsonArray;
import com.norlarix.utils.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.text.WordUtils;

public class ViewUtils2 {

    /**
     * One generator shared by every randomInt call, so successive calls draw from a single
     * sequence.
     */
    private static final Random random = new Random();
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    private static final Date epoch = new Date(0);

    /**
     * Unescapes HTML4 entities first, so entity-encoded forms are also caught; then each of three
     * code points is replaced by a single target code point. replaceAll treats its first argument
     * as a regex, which is harmless here because each pattern is one literal character.
     */
    public static String normalizeHearts(String text) {
        return StringEscapeUtils.unescapeHtml4(text)
                .replaceAll("\u2665", "\u2661")
                .replaceAll("\u2764", "\u2661")
                .replaceAll("\u9829", "\u2661");
    }

    /**
     * Whole seconds come from long integer division, so for example 59999 ms becomes 59 s, which
     * is below one minute and yields the "new" label.
     */
    public static String timeSince(Date date) {
        Calendar now = Calendar.getInstance();
        long elapsed = (now.getTimeInMillis() - date.getTime()) / 1000L;
        return formatTimeAgo(elapsed, false);
    }

    /**
     * The condition seconds > unit || floor(seconds / unit) > 0 is the same as seconds >= unit, so
     * the first unit not larger than the input wins. Example: 90000 s fails YEAR and MONTH, then
     * DAY gives floor(90000 / 86400) = 1, producing "1" plus the short day name. Inputs of zero,
     * negative, or under 60 s match no unit and fall through to the "new" string.
     */
    public static String formatTimeAgo(double seconds, boolean longForm) {
        if (seconds > 0) {
            // Start with year, month and etc...
            for (TimeSpan ts : TimeSpan.values()) {
                // Number of whole units of this time span in 'seconds'
                double elapsed = Math.floor(seconds / ts.getSeconds());
                // Use the first (largest) unit that fits
                if (seconds > ts.getSeconds() || elapsed > 0) {
                    if (!longForm) {
                        // %.0f prints the already-floored double with no decimals, e.g. 3.0
                        // becomes "3".
                        return String.format("%.0f%s", elapsed, ts.getShortName());
                    } else {
                        String tsName = ts.getName();
                        // The plural form is built by appending "s" to the localized unit name,
                        // not read from a plural resource.
                        String plural = String.format("%ss", tsName);
                        return formatQuantity((int) elapsed, tsName, plural, null, false);
                    }
                }
            }
        }

        return PVApplication.getInstance().getString(R.string.time_new);
    }

    /**
     * With a non-empty nonePrompt, an amount of 0 returns the prompt. Without one, 0 reaches the
     * default branch and reads like "0 days". Amounts 1 to 3 use localized number words; any other
     * amount, negatives included, is printed as digits followed by the plural.
     */
    public static String formatQuantity(final int amount, final String singular, final String plural, final String nonePrompt, final boolean capitalized) {
        String ret;
        if (!TextUtils.isEmpty(nonePrompt) && 0 == amount) {
            ret = nonePrompt;
        } else if (singular.equals(PVApplication.getInstance().getString(R.string.time_frequency))) {
            switch (amount) {
                case 1:
                    ret = PVApplication.getInstance().getString(R.string.once);
                    break;
                case 2:
                    ret = PVApplication.getInstance().getString(R.string.twice);
                    break;
                case 3:
                    ret = String.format("%s %s", PVApplication.getInstance().getString(R.string.three), plural);
                    break;
                default:
                    ret = String.format("%d %s", amount, plural);
                    break;
            }
        } else {
            switch (amount) {
                case 1:
                    ret = String.format("%s %s", PVApplication.getInstance().getString(R.string.one), singular);
                    break;
                case 2:
                    ret = String.format("%s %s", PVApplication.getInstance().getString(R.string.two), plural);
                    break;
                case 3:
                    ret = String.format("%s %s", PVApplication.getInstance().getString(R.string.three), plural);
                    break;
                default:
                    ret = String.format("%d %s", amount, plural);
                    break;
            }
        }
        return ret;
    }

    /**
     * Same seconds computation as timeSince, but it asks formatTimeAgo for the long, spelled-out
     * form.
     */
    public static String timeSinceMillis(long timeInMilli, String postfixTime) {
        Calendar now = Calendar.getInstance();
        long elapsed = (now.getTimeInMillis() - timeInMilli) / 1000L;
        return formatTimeAgo(elapsed, true);
    }

    /**
     * Returns null when filtersKey is absent from the JSON. Any exception is logged and whatever
     * was collected before it is returned, which is an empty map if parsing the resource itself
     * failed. Kept entries are grouped under their group_name.
     */
    public static MultiValueMap<String, SearchFilter> loadSearchFilters(int jsonRawResId, String filtersKey, Set<String> requiredGroups, Set<String> requiredLabels) {
        MultiValueMap<String, SearchFilter> output = new MultiValueMap<>();
        try {
            JsonObject generalQueryInfoJson = new JsonObject(readRawResource(jsonRawResId));
            JsonArray filtersJson = generalQueryInfoJson.getJsonArray(filtersKey);
            if (filtersJson == null) {
                output = null;
            } else {
                final int len = filtersJson.length();
                for (int i = 0; i < len; i++) {
                    JsonObject filterObj = filtersJson.getJsonObject(i);
                    boolean disabled = filterObj.optBoolean("disabled", false);
                    if (!disabled) {
                        String groupName = filterObj.optString("group_name");
                        String label = filterObj.optString("label");
                        // A filter is kept when either its group or its label is required, so an
                        // empty set for one argument still lets the other select.
                        if (requiredGroups.contains(groupName) || requiredLabels.contains(label)) {
                            SearchFilter searchFilter = new SearchFilter(filterObj);
                            // The "Text" label forces the text type even if the JSON specified
                            // another. Otherwise, only an unset (None) type is defaulted to
                            // Category.
                            if (searchFilter.getLabel().equals("Text")) {
                                searchFilter.setFilterType(SearchFilter.SearchFilterType.PVSearchFilterTypeText);
                            } else if (searchFilter.getFilterType() == SearchFilter.SearchFilterType.PVSearchFilterTypeNone) {
                                searchFilter.setFilterType(SearchFilter.SearchFilterType.PVSearchFilterTypeCategory);
                            }
                            searchFilter.setNoRefinements(!filterObj.getBoolean("noRefinements"));
                            output.add(groupName, searchFilter);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Reads the stream one byte at a time into memory until read() returns -1, then decodes the
     * bytes as UTF-8. If an IOException occurs, the bytes read so far are still decoded and
     * returned.
     */
    public static String readRawResource(int rawResourceId) {
        InputStream inputStream = PVApplication.getInstance().getResources().openRawResource(rawResourceId);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        int i;
        try {
            i = inputStream.read();
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }

            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String json = null;
        try {
            json = byteArrayOutputStream.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return json;
    }

    /**
     * Two nulls count as equal, a single null never equals anything, and otherwise the call defers
     * to a.equals(b).
     */
    public static boolean equalsNullSafe(Object a, Object b) {
        if (a == null && b == null)
            return true;
        if (a == null || b == null)
            return false;
        return a.equals(b);
    }

    /**
     * List.equals compares elements pairwise in order, so lists holding the same elements in a
     * different order are not equal.
     */
    public static <E> boolean listsEqual(List<E> a, List<E> b) {
        if (a == null && b == null)
            return true;
        if (a == null || b == null)
            return false;
        return a.equals(b);
    }

    /**
     * Only 1, 2 and 3 get special suffixes; every other value uses "th", e.g. 4 gives "4th".
     */
    public static String toOrdinal(int num) {
        if (num == 1) {
            return "1st";
        } else if (num == 2) {
            return "2nd";
        } else if (num == 3) {
            return "3rd";
        }
        return String.format("%dth", num);
    }

    /**
     * Null or empty input is returned unchanged. Otherwise the text is trimmed and the first
     * letter of each whitespace-separated word is upper-cased, with the remaining letters left as
     * they were.
     */
    public static String capitalizeTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            title = WordUtils.capitalize(title.trim());
        }
        return title;
    }

    public static void syncPushIds(Context context, boolean forceUpdate) {
        String currentApid = com.urbanairship.UAirship.shared().getPushManager().getChannelId();
        String currentGcmid = com.urbanairship.UAirship.shared().getPushManager().getGcmId();
        // A forced update sends empty ids to the service and skips the stored preferences.
        if (forceUpdate) {
            Intent apidRegIntent = new Intent(context, PVAPIDUpdateService.class);
            apidRegIntent.putExtra("apid", "");
            apidRegIntent.putExtra("gcmid", "");
            context.startService(apidRegIntent);
        } else {
            // Without force, nothing happens until the push library reports both ids. Then both
            // are saved to preferences before the service is started with them.
            if (!TextUtils.isEmpty(currentApid) && !TextUtils.isEmpty(currentGcmid)) {
                DeviceInfo.putStringPref("apid", currentApid, PVApplication.getInstance());
                DeviceInfo.putStringPref("gcmid", currentGcmid, PVApplication.getInstance());

                Intent apidRegIntent = new Intent(context, PVAPIDUpdateService.class);
                apidRegIntent.putExtra("apid", currentApid);
                apidRegIntent.putExtra("gcmid", currentGcmid);
                context.startService(apidRegIntent);
            }
        }
    }

    /**
     * Returns false when there is no current user, the bitmap is null, the temp file cannot be
     * created, saving fails, or the image stays over the size limit. True only means the request
     * was started; the result arrives later through callback.
     */
    public static boolean compressAndUpload(Bitmap bitmap, final ImageUploadCallback callback) {
        User user = AccountSession.getCurrentUser();
        if (user == null) {
            return false;
        }

        if (bitmap != null) {
            final File tempFile;
            try {
                tempFile = File.createTempFile("temp", "jpg");
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            // Re-encodes the image into the same temp file at quality 80, 70 and 60. Any of these
            // succeeds once the file is at most 1048576 bytes (1 MiB). If the quality-60 file is
            // still too large, the loop gives up: it deletes the file and returns false.
            int quality = 80;
            File compressed;
            while (true) {
                compressed = BitmapUtil.saveBitmapToFile(tempFile, bitmap, quality);
                if (compressed == null) {
                    return false;
                }

                Logger.debug("compressed file size at quality %d: %d", quality, compressed.length());

                // The quality is lowered before the size check, so the third pass (quality 60)
                // leaves it at 50. That fails the quality > 50 test and ends the loop either way.
                quality -= 10;

                if (!(compressed.length() > 1048576 && quality > 50)) {
                    if (compressed.length() <= 1048576) {
                        break;
                    }

                    if (!compressed.delete()) {
                        Logger.error("File could not be deleted: %s", compressed.getAbsolutePath());
                    }

                    return false;
                }
            }

            final File uploadFile = compressed;
            HashMap<String, Object> params = new HashMap<>();
            params.put("title", "User upload");
            params.put("source", "android_upload");
            // The url parameter is built from the current user's label plus a fixed host suffix.
            params.put("url", (user.getLabel() + ".norlarix.com"));
            FileUploadRequest.create(
                    "1.0/thing", uploadFile, "file", params,
                    new Response.Listener<JsonObject>() {
                        @Override
                        public void onResponse(JsonObject response) {
                            uploadFile.delete();

                            // Only the first parsed model is passed on, cast to Thing. A null or
                            // empty result is reported as a VolleyError carrying "no result".
                            List thingList = BaseApiRequest.parseModels(response);
                            if (thingList != null && thingList.size() > 0) {
                                callback.onSuccess((Thing) thingList.get(0));
                            } else {
                                callback.onError(new VolleyError("no result"));
                            }
                        }

                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            uploadFile.delete();
                            callback.onError(error);
                        }
                    });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns silently, without calling listener, if the URI cannot be opened, no temp file can be
     * made, or saving the bitmap at quality 85 returns null.
     */
    public static void uploadBuddyIcon(Context context, Uri uri, final Response.Listener<JsonObject> listener) {
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri));
        } catch (FileNotFoundException e) {
            return;
        }

        File tempFile;
        try {
            tempFile = File.createTempFile("temp", "jpg");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        final File compressed = BitmapUtil.saveBitmapToFile(tempFile, bitmap, 85);

        if (compressed != null) {
            HashMap<String, Object> params = new HashMap<>();
            ImageUploadRequest.create(
                    "profile.upload_buddyicon", compressed, "buddyicon", params,
                    new Response.Listener<JsonObject>() {
                        @Override
                        public void onResponse(JsonObject response) {
                            compressed.delete();
                            ViewUtils.showToast(R.string.buddyicon_updated);
                            listener.onResponse(response);
                        }
                    }, new Response.ErrorListener() {
                        // Upload errors are only logged and the temp file removed; listener is not
                        // called in this case.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.error("Failed to upload buddyicon " + error.toString());
                            compressed.delete();
                        }
                    });
        }
    }

    /**
     * For each upload that compressAndUpload has started, its listeners call onSuccess with the
     * first returned Thing, or onError for a network error or an empty result.
     */
    public interface ImageUploadCallback {
        public void onSuccess(Thing thing);

        public void onError(VolleyError error);
    }

    /**
     * A gesture passes only if it moves right and up (velocityX > 0 and velocityY < 0 in screen
     * coordinates), covers more than 70 px between the two events, reaches a speed above 1850, and
     * lies within 0.3 rad of the up-right diagonal.
     */
    public static boolean isFlingGesture(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // atan2 takes x first here, so angles are measured from the +y axis. For the exact
        // up-right diagonal (vx = v, vy = −v), atan2 gives 3π/4, and 3π/4 − π + π/4 = 0.
        final double theta = GeometryUtils.normalizeAngle(Math.atan2(velocityX, velocityY) - Math.PI + Math.PI / 4.0);

        final double ANGLE_THRESHOLD = 0.3;
        final double DISTANCE_THRESHOLD = 70.0;
        final double VELOCITY_THRESHOLD = 1850.0;

        boolean distanceTolerance = (Math.sqrt(Math.pow(e1.getX() - e2.getX(), 2.0) +
                Math.pow(e1.getY() - e2.getY(), 2.0)) > DISTANCE_THRESHOLD);

        return (velocityX > 0.0f && velocityY < 0.0f) &&
                (distanceTolerance) &&
                (-ANGLE_THRESHOLD < theta) &&
                (theta < ANGLE_THRESHOLD) &&
                (Math.hypot(velocityX, velocityY) > VELOCITY_THRESHOLD);
    }

    /**
     * Returns "" when the slug is valid and an error message otherwise. A null or empty slug
     * becomes "" and so reports "Too short".
     */
    public static String validateSlug(String slug, boolean testingValidation) {
        if (TextUtils.isEmpty(slug)) {
            slug = "";
        }

        String error = "";

        if (slug.length() < 4) {
            error = "Too short";
        } else if (slug.length() > 32) {
            error = "Too long";
        } else if (!slug.matches("^[a-z](-?[a-z0-9])*$")) {
            error = "Only lowercase letters, numbers & dashes are allowed. Must start and end with a letter.";
        }

        return error;
    }

    /**
     * Pops through the fragment's own manager when it has one, falling back to the activity's
     * support manager. It returns true whenever a pop was requested, even though popBackStack runs
     * asynchronously.
     */
    public static boolean popFragment(FragmentActivity activity, Fragment fragment) {
        boolean ret = false;
        if (canPopFragment(activity, fragment)) {
            if (fragment != null && fragment.getFragmentManager() != null) {
                fragment.getFragmentManager().popBackStack();
            } else {
                activity.getSupportFragmentManager().popBackStack();
            }

            ret = true;
        }

        return ret;
    }

    /**
     * Popping is allowed only in a PVActionBarActivity whose canCommitFragments() is true and that is not
     * finishing. A null fragment counts as poppable.
     */
    public static boolean canPopFragment(FragmentActivity activity, Fragment fragment) {
        if (!(activity instanceof PVActionBarActivity)) {
            return false;
        }

        PVActionBarActivity actionBarActivity = (PVActionBarActivity) activity;
        if (!actionBarActivity.canCommitFragments()) {
            return false;
        }

        if (activity.isFinishing()) {
            return false;
        }

        if (fragment == null) {
            return true;
        }

        return !fragment.isDetached() && !fragment.isRemoving();
    }

    /**
     * True only when the manufacturer string matches exactly and the model is either the listed
     * full name or starts with "KF".
     */
    public static boolean isKindleFire() {
        return Build.MANUFACTURER.equals("Amazon") &&
                (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF"));
    }

    /**
     * Removes every character listed in the bracket class wherever it occurs, including spaces,
     * then trims what is left. Null input returns null.
     */
    public static String stripPunctuation(String s) {
        if (s == null) {
            return null;
        }

        String regEx = "[`~!@#$%^&*()+=|{}':;',\"//[//]. <>/?~\uff01@#$%\u2026\u2026&*\uff08\uff09\u2014\u2014+|{}\u2018\uff1b\uff1a\u201d\u201c\u2019\uff0c\u3001\uff1f]";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(s);

        return matcher.replaceAll("").trim();
    }

    /**
     * Both bounds are inclusive: (3, 5) calls nextInt(3), which yields 0 to 2, and shifting by 3
     * gives 3 to 5. If rangeMax < rangeMin, the bound is not positive and nextInt throws.
     */
    public static int randomInt(int rangeMin, int rangeMax) {
        return random.nextInt(rangeMax - rangeMin + 1) + rangeMin;
    }

    /**
     * Splits on runs of CR, LF and ';', keeping each delimiter character as its own token. For
     * example, "a;b\r\nc" gives ["a", ";", "b", "\r", "\n", "c"]. Null input yields an empty
     * array.
     */
    public static String[] splitLines(String input) {
        if (input == null) {
            input = "";
        }

        String[] result = null;

        Pattern p;
        try {
            p = Pattern.compile("[\\r\\n;]+");
        } catch (PatternSyntaxException e) {
            return result;
        }

        LinkedList<String> list = new LinkedList<>();
        Matcher m = p.matcher(input);
        int lastEnd = 0;
        while (m.find()) {
            addIfNotEmpty(list, input.substring(lastEnd, m.start()));

            String s = m.group();
            // each delimiter character becomes its own token
            for (int i = 0; i < s.length(); i++) {
                addIfNotEmpty(list, s.charAt(i) + "");
            }
            lastEnd = m.end();
        }
        // Adds the tail after the last delimiter, or the whole input when no delimiter was found.
        addIfNotEmpty(list, input.substring(lastEnd));

        result = new String[list.size()];
        result = list.toArray(result);

        return result;
    }

    private static void addIfNotEmpty(List<String> list, String s) {
        if (!"".equals(s)) {
            list.add(s);
        }
    }

    /**
     * Both branches show the hint immediately (showAfter(0)). Debuggable builds build it through
     * FlagPreference instead of the library's hint class.
     */
    public static com.appenguin.onboarding.OnboardingHint buildOnboarding(String key) {
        PVApplication app = PVApplication.getInstance();
        return PVApplication.isDebuggable() ? new FlagPreference(app, key).showAfter(0).build() : new com.appenguin.onboarding.OnboardingHint(app, key).showAfter(0).build();
    }

    /**
     * Appends "montage" to the input and returns the MD5 digest of the UTF-8 bytes as 32 lowercase
     * hex characters. Null input throws NullPointerException.
     */
    public static String hashMontageKey(String input) {
        Preconditions.checkNotNull(input);
        return com.google.common.hash.Hashing.md5()
                .hashString(String.format("%smontage", input), Charsets.UTF_8).toString();
    }

    public static void showReportDialog(FragmentActivity activity, Entity entity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        ReportInappropriateFragment reportInappropriateFragment = ReportInappropriateFragment.newInstance(entity);
        reportInappropriateFragment.show(manager, "PVReportInappropriateDialogFragment");
    }

    /**
     * A null service is ignored. Otherwise exactly one of the two keys is sent, holding the
     * service value, and null is passed for both trailing request arguments.
     */
    public static void setPostingOptIn(ExtServiceItem extService, boolean optin) {
        if (extService != null) {
            Map<String, Object> args = new HashMap<>();
            if (optin) {
                args.put("optin_posting", extService.getService());
            } else {
                args.put("disable_posting", extService.getService());
            }

            JsonObjectRequest.send("account.sharing", args, null, null);
        }
    }

    /**
     * Mutates and returns the same Calendar instance, so the caller's object is changed as well.
     */
    public static Calendar truncateToHour(Calendar calendar) {
        Preconditions.checkNotNull(calendar);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        return calendar;
    }

    public static Calendar truncateToDay(Calendar calendar) {
        Preconditions.checkNotNull(calendar);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        // Setting HOUR_OF_DAY to 0 moves the value to midnight in the calendar's own time zone.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        return calendar;
    }

    /**
     * Measures from today's local midnight, and TimeUnit.convert truncates toward zero. A target
     * at 18:00 tomorrow (42 h away) gives 1; a target at 18:00 yesterday (−6 h) gives 0.
     */
    public static long daysUntil(Date target) {
        Preconditions.checkNotNull(target);
        Date today = ViewUtils2.truncateToDay(Calendar.getInstance()).getTime();
        long diff = target.getTime() - today.getTime();
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }

    /**
     * Measures from the start of the current hour, so a target 30 minutes past the next hour gives
     * 1.
     */
    public static long hoursUntil(Date target) {
        Preconditions.checkNotNull(target);
        Date to = ViewUtils2.truncateToHour(Calendar.getInstance()).getTime();
        long diff = target.getTime() - to.getTime();
        return TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);
    }

    /**
     * Builds a new formatter on each call and returns null when the string cannot be parsed.
     */
    public static Date parseApiDate(String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
        Date start = null;

        try {
            start = sdf.parse(dateString);
        } catch (ParseException e) {
            Logger.error("Could not convert date from API", e.getLocalizedMessage());
        }

        return start;
    }

    /**
     * Ranks below 1 give "". The teens use "th" because they are checked via rank % 100, so 11,
     * 12, 13 and 111 all get "th", while 21, 22 and 23 get st, nd and rd.
     */
    public static String ordinalRank(int rank) {
        if (rank < 1) {
            return "";
        } else if (rank % 10 == 1) {
            if ((rank % 100) == 11) {
                return ViewUtils.formatString(R.string.th_rank, rank);
            } else {
                return ViewUtils.formatString(R.string.st_rank, rank);
            }
        } else if (rank % 10 == 2) {
            if ((rank % 100) == 12) {
                return ViewUtils.formatString(R.string.th_rank, rank);
            } else {
                return ViewUtils.formatString(R.string.nd_rank, rank);
            }
        } else if (rank % 10 == 3) {
            if ((rank % 100) == 13) {
                return ViewUtils.formatString(R.string.th_rank, rank);
            } else {
                return ViewUtils.formatString(R.string.rd_rank, rank);
            }
        } else {
            return ViewUtils.formatString(R.string.th_rank, rank);
        }
    }

    /**
     * formatTimeAgo depends on declaration order from largest to smallest. The seconds are 365
     * days for a year and 365/12 days (2628000 s) for a month. The display strings are resolved
     * once, when the enum class is initialized.
     */
    enum TimeSpan {
        YEAR(ViewUtils.getString(R.string.short_year), ViewUtils.getString(R.string.year), 31536000),
        MONTH(ViewUtils.getString(R.string.short_month), ViewUtils.getString(R.string.month), 2628000),
        DAY(ViewUtils.getString(R.string.short_day), ViewUtils.getString(R.string.day), 86400),
        HOUR(ViewUtils.getString(R.string.short_hour), ViewUtils.getString(R.string.hour), 3600),
        MINUTE(ViewUtils.getString(R.string.short_minute), ViewUtils.getString(R.string.minute), 60);

        private final String shortName;
        private final String name;
        private final long seconds;

        TimeSpan(String shortName, String name, long seconds) {
            this.shortName = shortName;
            this.name = name;
            this.seconds = seconds;
        }

        public String getShortName() {
            return shortName;
        }

        public String getName() {
            return name;
        }

        public long getSeconds() {
            return seconds;
        }
    }
}
