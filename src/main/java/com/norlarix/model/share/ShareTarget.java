/*
 * Builds and sorts the list of ways an entity can be shared on this device. A static block fixes
 * the built-in targets, a priority table, and maps from app packages to target names. loadTargets
 * queries the package manager for send and SMS handlers, wraps known apps, adds Instagram,
 * Pinterest and the built-ins, and records some of them in a name cache. targetsFor reruns that
 * load on each call, keeps the targets whose canShare accepts the entity, removes equal duplicates
 * through a set and orders the rest by priority. Subclasses supply the share url, the accepted
 * types and the share action, with buildShareUrl available to build the url.
 */
package com.norlarix.model.share;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.model.Collection2;
import com.norlarix.model.Contest;
import com.norlarix.model.Entity;
import com.norlarix.model.Group;
import com.norlarix.model.SetModel;
import com.norlarix.model.Thing;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.Logger;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.UrlBuilder;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An abstract class representing a sharing target
 *
 */
public abstract class ShareTarget {

    /**
     * The list from the last loadTargets run; it is null until the first run, and getCachedTarget
     * checks that to decide whether to load.
     */
    private static List<ShareTarget> sharedTargets;
    /**
     * The key used for priority, for lookups and for the url's service parameter; together with
     * label and iconResId it defines equality.
     */
    protected final String name;

    protected final String label;

    /**
     * Resource id for Icon
     */
    protected final int iconResId;
    /**
     * Names that isKnownPlatform accepts.
     */
    private static final Set<String> platformPackages;
    /**
     * Maps a lowercased name to its target. loadTargets fills it for names in lowercaseShareNames,
     * and getCachedTarget adds SMS. It is never cleared, so an entry stays until a later run
     * stores the same key.
     */
    private static final Map<String, ShareTarget> cachedTargets;
    /**
     * Lowercased names whose targets loadTargets records in the cache.
     */
    private static final Set<String> lowercaseShareNames;

    /**
     * Known share targets that are hardcoded, keyed by name
     */
    private static final Map<String, ShareTarget> targetsByName;
    /**
     * Static map to assign a "priority" to the various hardcoded targets
     * Priority used for sorting
     */
    private static final Map<String, Integer> targetPriority;
    /**
     * Maps app package names to share target names
     */
    private static final Map<String, String> packageToTargetName;

    static {
        // The static block reads string resources and queries the installed SMS apps through the
        // application instance, so the first use of this class does that work.
        Set<String> _platformPackages = new HashSet<String>();
        _platformPackages.add("facebook");
        _platformPackages.add("tumblr");
        _platformPackages.add("twitter");
        _platformPackages.add("blogger");
        _platformPackages.add("wordpress");
        _platformPackages.add("pinterest");
        platformPackages = Collections.unmodifiableSet(_platformPackages);

        cachedTargets = new HashMap<String, ShareTarget>();
        lowercaseShareNames = new HashSet<String>();
        lowercaseShareNames.add("whatsapp".toLowerCase());
        lowercaseShareNames.add("Messenger".toLowerCase());
        lowercaseShareNames.add("pinterest".toLowerCase());
        lowercaseShareNames.add("Instagram".toLowerCase());

        // LinkedHashMap keeps insertion order, so the built-ins are appended to the target list in
        // this order before sorting.
        Map<String, ShareTarget> tempTargets = new LinkedHashMap<String, ShareTarget>();
        tempTargets.put("twitter", new ServiceShareAction("twitter", "Twitter", R.drawable.ic_sharing_twitter));
        tempTargets.put("facebook", new FacebookShareTarget("facebook", "Facebook", R.drawable.ic_sharing_fb));
        tempTargets.put("tumblr", new ServiceShareAction("tumblr", "Tumblr", R.drawable.ic_sharing_tumblr));
        tempTargets.put("copypaste-and", new ClipboardShareTarget("copypaste-and", ViewUtils.getString(R.string.copy_to_clipboard)));
        tempTargets.put("camera_roll", new ImageDownloadAction("camera_roll", ViewUtils.getString(R.string.save_image)));
        tempTargets.put("norlarix", new ChooserShareAction("norlarix", ViewUtils.getString(R.string.share_to_pv_friends)));
        tempTargets.put("blogger", new ServiceShareAction("blogger", "Blogger", R.drawable.ic_sharing_blogger));
        tempTargets.put("wordpress", new ServiceShareAction("wordpress", "Wordpress", R.drawable.ic_sharing_wordpress));
        tempTargets.put("pinterest", pinterestTarget());
        targetsByName = Collections.unmodifiableMap(tempTargets);

        // Lower numbers sort first; names absent from this table get 999 in sortTargets, which
        // places them after every listed name.
        Map<String, Integer> tempPriority = new LinkedHashMap<String, Integer>();
        tempPriority.put("facebook", 1);
        tempPriority.put("twitter", 2);
        tempPriority.put("pinterest", 3);
        tempPriority.put("tumblr", 4);
        tempPriority.put("pinterest", 100);
        tempPriority.put("whatsapp", 101);
        tempPriority.put("wechat", 102);
        tempPriority.put("qq", 103);
        // qq and qqi share 103, so the name comparison puts qq before qqi.
        tempPriority.put("qqi", 103);
        tempPriority.put("Instagram", 104);
        tempPriority.put("Messenger", 105);
        tempPriority.put("sms_messenger", 106);
        tempPriority.put("hangout", 107);
        tempPriority.put("line", 108);
        tempPriority.put("kik", 109);
        tempPriority.put("viber", 110);
        tempPriority.put("textme", 111);
        tempPriority.put("kakaotalk", 112);
        tempPriority.put("bbm", 113);
        tempPriority.put("email", 200);
        tempPriority.put("gmail", 201);
        tempPriority.put("copypaste-and", 202);
        tempPriority.put("camera_roll", 203);
        tempPriority.put("norlarix", 204);
        tempPriority.put("blogger", 5);
        tempPriority.put("wordpress", 6);
        targetPriority = Collections.unmodifiableMap(tempPriority);

        // Maps a package name to the target name used when the app is wrapped as an
        // AppShareAction; resolveTarget skips the pinterest entry because loadTargets adds its own
        // Pinterest target.
        Map<String, String> tempMap = new LinkedHashMap<String, String>();
        tempMap.put("com.whatsapp", "whatsapp");
        tempMap.put("com.tencent.mm","wechat");
        tempMap.put("com.tencent.mobileqq", "qq");
        tempMap.put("com.tencent.mobileqqi","qqi");
        tempMap.put("com.instagram.android", "Instagram");
        tempMap.put("com.facebook.orca", "Messenger");
        tempMap.put("com.google.android.talk", "hangout");
        tempMap.put("jp.naver.line.android", "line");
        tempMap.put("kik.android", "kik");
        tempMap.put("com.viber.voip", "viber");
        tempMap.put("com.textmeinc.textme", "textme");
        tempMap.put("com.bbm", "bbm");
        tempMap.put("com.obtatia", "pinterest");
        // Every SMS handler installed when the class loads maps to sms_messenger; the map is fixed
        // after this point.
        addSmsPackages(tempMap);

        packageToTargetName = Collections.unmodifiableMap(tempMap);

        // Package names of the mail apps wrapped as EmailShareTarget, mapped to the target names
        // email and gmail.
        Map<String, String> emailMap = new LinkedHashMap<>();
        emailMap.put("com.android.email", "email");
        emailMap.put("com.google.android.gm", "gmail");
        emailPackageNames = Collections.unmodifiableMap(emailMap);
    }

    public ShareTarget(String name, String label, int iconResId) {
        this.name = name;
        this.label = label;
        this.iconResId = iconResId;

    }

    /**
     * Finds only the built-ins in targetsByName; the lookup is case-sensitive and returns null for
     * any other name.
     */
    public static ShareTarget byName(String name) {
        return targetsByName.get(name);
    }

    /**
     * An exact, case-sensitive membership test against the six platform names.
     */
    public static boolean isKnownPlatform(String name) {
        return platformPackages.contains(name);
    }

    /**
     * Queries the platform for all installed apps that could handle an ACTION_SEND intent
     *
     * @param entity Entity this action can be applied to
     * @return A list of ShareTargets [if any] that can handle sharing action
     */
    public static List<ShareTarget> targetsFor(Entity entity) {
        // The package manager is queried again on every call, and sharedTargets is rebuilt each
        // time.
        loadTargets();
        // A set drops targets that compare equal under equals, such as a second Pinterest target
        // with the same name, label and icon.
        Set<ShareTarget> targets = new HashSet<ShareTarget>();
        for (ShareTarget target : sharedTargets) {
            if (target.canShare(entity)) {
                targets.add(target);
            }
        }
        return sortTargets(targets);
    }

    /**
     * Loads share targets available on the current device
     */
    private static void loadTargets() {
        // Each run replaces the list with a new one, while the cache map is only added to.
        sharedTargets = new ArrayList<ShareTarget>();
        PackageManager pm = PVApplication.getInstance().getPackageManager();
        Intent tempIntent = new Intent(Intent.ACTION_SEND);
        tempIntent.setType("text/plain");
        List<ResolveInfo> activities = pm.queryIntentActivities(tempIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // SMS handlers come from an sms: VIEW query and are appended to the text/plain send
        // handlers, so one app can appear in both before resolveTarget runs.
        activities.addAll(querySmsActivities());
        for (ResolveInfo info : activities) {
            ShareTarget target = resolveTarget(info);
            if (target != null) {
                sharedTargets.add(target);
                // Only the whatsapp, messenger, pinterest and instagram names are cached, compared
                // in lowercase.
                if (lowercaseShareNames.contains(target.getName().toLowerCase())) {
                    cachedTargets.put(target.getName().toLowerCase(), target);
                }
            }
        }

        if (packageToTargetName.containsValue("Instagram")) {
            // instagramTarget returns null when the Instagram package is not installed, and
            // nothing is added in that case.
            ShareTarget instagramTarget = instagramTarget();
            if (instagramTarget != null) {
                sharedTargets.add(instagramTarget);
                if (lowercaseShareNames.contains(instagramTarget.getName().toLowerCase())) {
                    cachedTargets.put(instagramTarget.getName().toLowerCase(), instagramTarget);
                }
            }
        }

        if (packageToTargetName.containsValue("pinterest")) {
            // A new Pinterest target is created here in addition to the one among the built-ins.
            ShareTarget pinterestTarget = pinterestTarget();
            if (pinterestTarget != null) {
                sharedTargets.add(pinterestTarget);
                if (lowercaseShareNames.contains(pinterestTarget.getName().toLowerCase())) {
                    cachedTargets.put(pinterestTarget.getName().toLowerCase(), pinterestTarget);
                }
            }
        }

        // The built-ins are added on every device, whether or not their apps are installed.
        sharedTargets.addAll(targetsByName.values());
    }

    private static List<ShareTarget> sortTargets(Set<ShareTarget> targets) {
        ArrayList<ShareTarget> list = new ArrayList<ShareTarget>(targets);
        Collections.sort(list, new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return comparePriority((ShareTarget) lhs, (ShareTarget) rhs);
            }

            public int comparePriority(ShareTarget lhs, ShareTarget rhs) {
                // Names missing from the priority table default to 999.
                int priorityLeft = 1000 - 1;
                int priorityRight = 1000 - 1;

                if (targetPriority.containsKey(lhs.getName())) {
                    priorityLeft = targetPriority.get(lhs.getName());
                }
                if (targetPriority.containsKey(rhs.getName())) {
                    priorityRight = targetPriority.get(rhs.getName());
                }

                // Equal priorities fall back to name order, so the result is deterministic. For
                // example, facebook (1) precedes twitter (2), and two unlisted names sort
                // alphabetically.
                if (priorityRight == priorityLeft) {
                    return lhs.getName().compareTo(rhs.getName());
                }
                // Priorities stay between 1 and 999, so the subtraction cannot overflow.
                return priorityLeft - priorityRight;
            }
        });

        return list;
    }

    /**
     * Returns the activities that can view an sms: uri.
     */
    private static List<ResolveInfo> querySmsActivities() {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setData(Uri.parse("sms:"));
        PackageManager pm = PVApplication.getInstance().getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(smsIntent, PackageManager.MATCH_DEFAULT_ONLY);

        return activities;
    }

    /**
     * Returns a share target that is wrapping around a resolveinfo loaded from the platform
     */
    private static ShareTarget resolveTarget(ResolveInfo resolveInfo) {
        // The target name here is the app's visible label, not its package name.
        String name = PVApplication.getInstance().getPackageManager().getApplicationLabel(resolveInfo.activityInfo.applicationInfo).toString();
        String packageName = resolveInfo.activityInfo.packageName;
        // A label that lowercases to a built-in name, such as Twitter, is skipped because
        // loadTargets adds the built-in anyway.
        if (targetsByName.containsKey(name.toLowerCase())) {
            // do not add; a known target is added by default
            return null;
        } else if (emailPackageNames.containsKey(packageName) && !ViewUtils2.isKindleFire()) {
            // Mail apps are not wrapped when ViewUtils2 reports a Kindle Fire.
            return new EmailShareTarget(emailPackageNames.get(packageName), name, resolveInfo);
        } else if (packageToTargetName.containsKey(packageName) && !packageToTargetName.get(packageName).equals("pinterest")) {
            // Pinterest is mapped but not wrapped here, because loadTargets adds its own Pinterest
            // target.
            return new AppShareAction(packageToTargetName.get(packageName), name, resolveInfo);
        } else {
            // do not add; don't know about this target
            return null;
        }
    }

    public String getName() {
        return name;
    }


    private static ShareTarget instagramTarget() {
        PackageManager pm = PVApplication.getInstance().getPackageManager();
        try {
            // Flag 0 requests no extra info. A missing package throws NameNotFoundException, which
            // is logged, and the method then returns null.
            ApplicationInfo applicationInfo = pm.getApplicationInfo("com.instagram.android", 0);
            return new InstagramShareTarget("Instagram", "Instagram", applicationInfo);

        } catch (PackageManager.NameNotFoundException e) {

            Logger.debug("no instagram installed");
        }
        return null;
    }

    private static ShareTarget pinterestTarget() {
        // Each call returns a new instance; equals lets targetsFor treat such copies as one.
        return new PinterestShareAction("pinterest", "Pinterest", R.drawable.ic_sharing_pinterest);
    }

    private static void addSmsPackages(Map<String, String> tempMap) {
        List<ResolveInfo> resolveInfoList = querySmsActivities();
        for (ResolveInfo resolveInfo : resolveInfoList) {
            // Each SMS package becomes its own key, and several packages can share the
            // sms_messenger target name.
            tempMap.put(resolveInfo.activityInfo.packageName, "sms_messenger");
        }
    }

    /**
     * Only the first call loads targets, unless targetsFor already did. The SMS entry is registered
     * on the first call. After that, results reflect
     * the last loadTargets run, including those triggered by targetsFor. The name must not be
     * null.
     */
    public static ShareTarget getCachedTarget(String name) {
        if (sharedTargets == null) {
            loadTargets();
        }
        // The SMS entry is a TextShareAction stored under the lowercased key and added only if
        // absent, so it survives reloads and a lookup by 'SMS' or 'sms' finds it.
        if (!cachedTargets.containsKey("SMS".toLowerCase())) {
            cachedTargets.put("SMS".toLowerCase(), new TextShareAction("SMS", "SMS"));
        }
        // Lookups ignore case, and a name not in the cache returns null.
        return cachedTargets.get(name.toLowerCase());
    }

    /**
     * Names are matched ignoring case. An unselected or unknown name gets the page background, and
     * an unknown name also leaves the image unchanged.
     */
    public static void applyShareIcon(String name, boolean isSelected, ImageView iconView) {
        int backgroundColor = ViewUtils.getColor(R.color.page_bg);
        if (name.equalsIgnoreCase("Instagram")) {
            iconView.setImageDrawable(ViewUtils.getDrawable(R.drawable.btn_publish_share_instagram));

            if (isSelected) {
                backgroundColor = ViewUtils.getColor(R.color.instagram_color);
            }
        } else if (name.equalsIgnoreCase("pinterest")) {
            iconView.setImageDrawable(ViewUtils.getDrawable(R.drawable.btn_publish_share_pinterest));

            if (isSelected) {
                backgroundColor = ViewUtils.getColor(R.color.pinterest_color);
            }
        } else if (name.equalsIgnoreCase("facebook")) {
            iconView.setImageDrawable(ViewUtils.getDrawable(R.drawable.btn_publish_share_facebook));

            if (isSelected) {
                backgroundColor = ViewUtils.getColor(R.color.facebook_color);
            }
        } else if (name.equalsIgnoreCase("twitter")) {
            iconView.setImageDrawable(ViewUtils.getDrawable(R.drawable.btn_publish_share_twitter));

            if (isSelected) {
                backgroundColor = ViewUtils.getColor(R.color.twitter_color);
            }
        } else if (name.equalsIgnoreCase("blogger")) {
            iconView.setImageDrawable(ViewUtils.getDrawable(R.drawable.btn_publish_share_blogger));

            if (isSelected) {
                backgroundColor = ViewUtils.getColor(R.color.blogger_color);
            }
        } else if (name.equalsIgnoreCase("sms_messenger")) {
            iconView.setImageDrawable(ViewUtils.getDrawable(R.drawable.btn_publish_share_messenger));

            if (isSelected) {
                backgroundColor = ViewUtils.getColor(R.color.mesenger_color);
            }
        } else if (name.equalsIgnoreCase("Messenger")) {
            iconView.setImageDrawable(ViewUtils.getDrawable(R.drawable.btn_publish_share_fbmessenger));

            if (isSelected) {
                backgroundColor = ViewUtils.getColor(R.color.facebook_color);
            }
        } else if (name.equalsIgnoreCase("wordpress")) {
            iconView.setImageDrawable(ViewUtils.getDrawable(R.drawable.btn_publish_share_wordpress));

            if (isSelected) {
                backgroundColor = ViewUtils.getColor(R.color.wordpress_color);
            }
        } else if (name.equalsIgnoreCase("tumblr")) {
            iconView.setImageDrawable(ViewUtils.getDrawable(R.drawable.btn_publish_share_tumblr));

            if (isSelected) {
                backgroundColor = ViewUtils.getColor(R.color.tumblr_color);
            }
        } else if (name.equalsIgnoreCase("hangout")) {
            iconView.setImageDrawable(ViewUtils.getDrawable(R.drawable.btn_publish_share_hangout));

            if (isSelected) {
                backgroundColor = ViewUtils.getColor(R.color.hangout_color);
            }
        } else if (name.equalsIgnoreCase("whatsapp")) {
            iconView.setImageDrawable(ViewUtils.getDrawable(R.drawable.btn_publish_share_whatsapp));

            if (isSelected) {
                backgroundColor = ViewUtils.getColor(R.color.whatsapp_color);
            }
        } else if (name.equalsIgnoreCase("SMS")) {
            // SMS reuses the email button and the email color.
            iconView.setImageDrawable(ViewUtils.getDrawable(R.drawable.btn_publish_share_email));

            if (isSelected) {
                backgroundColor = ViewUtils.getColor(R.color.email_color);
            }
        }
        iconView.setBackgroundColor(backgroundColor);

    }

    public String getLabel() {
        return label;
    }

    /**
     * An icon id of 0 means no resource icon, so this returns null unless a subclass overrides it.
     */
    public Drawable getIcon() {
        if (iconResId != 0) {
            return PVApplication.getInstance().getResources().getDrawable(iconResId);
        }
        return null;
    }

    /**
     * Example: a Thing shared through twitter by a logged-in user gets the path thing, with its
     * id, .svc=twitter and .embedder set to the user id, built with the given scheme.
     */
    protected String buildShareUrl(Entity entity, String scheme) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("id", entity.getEntityId());
        parameters.put(".svc", this.name);
        if (AccountSession.isLoggedIn()) {
            parameters.put(".embedder", AccountSession.getCurrentUserId());
        }

        String path;
        // SetModel is tested before Thing, so the first matching type decides the path.
        if (entity instanceof SetModel) {
            path = "set";
        } else if (entity instanceof Thing) {
            path = "thing";
        } else if (entity instanceof Collection2) {
            path = "collection";
        } else if (entity instanceof Contest) {
            path = "contest.show";
        } else if (entity instanceof Group) {
            path = "group.show";
        } else {
            Logger.error("Entity type cannot be shared. Need to implement %s", entity);
            // Unsupported entity types are logged and yield null, so canShare must limit each
            // target to these five types.
            return null;
        }
        URL url = UrlBuilder.buildUrlWithHost(path, parameters, scheme);
        return url.toString();
    }
    /**
     * Maps a package name to a mail target name; it is assigned in the static block above.
     */
    private static final Map<String, String> emailPackageNames;

    /**
     * Gets the appropriate share url for the entity
     */
    public abstract String getShareUrl(Entity entity);

    /**
     * Checks whether the current entity type can be shared
     */
    public abstract boolean canShare(Entity entity);

    /**
     * Executes the appropriate share command
     */
    public abstract void share(PVActionBarActivity baseActivity, Entity entity);

    /**
     * Equality uses the name, label and icon id, so two instances built the same way are equal;
     * hashCode uses the same three fields to match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShareTarget)) return false;

        ShareTarget that = (ShareTarget) o;

        return ((iconResId == that.iconResId)
                && (name.equals(that.name)) && (label.equals(that.label)));
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + iconResId;
        result = 31 * result + name.hashCode();
        result = 31 * result + label.hashCode();
        return result;
    }
}
