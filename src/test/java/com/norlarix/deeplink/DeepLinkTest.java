/*
 * Checks deep-link routing end to end. open() resolves a VIEW/BROWSABLE intent through the package
 * manager to confirm PVDeepLinkActivity receives it, runs that activity and returns the intent it
 * starts next. assertDetail then reads the entity back from ModelCache and compares its id. A
 * second test checks the same rules one level down, in UrlBuilder.parseDeepLink's
 * action-and-params map and in UrlRouter.handleUrl's boolean result. routed and assertDetail are
 * public so other tests can route a tapped notification's intent and check the detail screen it
 * opens.
 */
package com.norlarix.deeplink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.norlarix.AppHost;
import com.norlarix.StandIn;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVCollectionDetailStreamActivity;
import com.norlarix.app.baseUI.activity.PVEntityVerticalStreamActivity;
import com.norlarix.app.baseUI.activity.PVSetDetailStreamActivity;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.baseUI.activity.PVThingDetailStreamActivity;
import com.norlarix.app.baseUI.fragment.PVUserFragment;
import com.norlarix.app.contest.PVContestDetailStreamActivity;
import com.norlarix.app.deeplink.PVDeepLinkActivity;
import com.norlarix.app.group.PVGroupDetailStreamActivity;
import com.norlarix.app.profile.PVActivityActivity;
import com.norlarix.app.profile.PVMessageActivity;
import com.norlarix.app.profile.PVUserProfileActivity;
import com.norlarix.app.shop.PVShopActivity;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.model.ModelCache;
import com.norlarix.utils.UrlBuilder;
import com.norlarix.utils.UrlRouter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Links handed to PVDeepLinkActivity by the manifest's VIEW filters (the app's own
 * norlarix: scheme, http and https on its norlarix.net hosts) open their screens through UrlRouter.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    /**
     * Appending an action and query forms a link such as APP + "set?id=201", which parses to
     * action "set" with params {id=201}.
     */
    private static final String APP = "norlarix://www.norlarix.net/android/";
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void eachLinkOpensItsScreenAndAnUnknownOneOpensHome() {
        // The three schemes share one path layout, so the same action routes alike whether the
        // link uses the app scheme, http or https.
        assertDetail(PVSetDetailStreamActivity.class, "201", open(APP + "set?id=201"));
        assertDetail(PVThingDetailStreamActivity.class, "101", open("http://www.norlarix.net/android/thing?id=101"));
        assertDetail(PVCollectionDetailStreamActivity.class, "301", open("https://www.norlarix.net/android/collection?id=301"));
        assertDetail(PVContestDetailStreamActivity.class, "701", open(APP + "contest?id=701"));
        // A group is shown by the home screen it opens.
        Intent home = open(APP + "group.show?id=601");
        // group.show opens home first. The group's detail is only reached by running that home
        // intent and taking the screen it starts next.
        assertEquals(PVTopPicksActivity.class.getName(), home.getComponent().getClassName());
        assertDetail(PVGroupDetailStreamActivity.class, "601", next(Robolectric.buildActivity(PVTopPicksActivity.class, home).setup().get()));
        // group.announcements goes straight to PVSubActionActivity instead of through home.
        assertEquals(PVSubActionActivity.class.getName(), open(APP + "group.announcements?id=601").getComponent().getClassName());
        // A bare user subdomain opens a sub-action screen hosting PVUserFragment. The user travels
        // as a ModelCache key, whose entity here has id "2".
        Intent user = open("http://ben.norlarix.net/");
        assertEquals(PVUserFragment.class.getName(), user.getStringExtra("SUB_ACTION_FRAGMENT"));
        assertEquals("2", ModelCache.getInstance().getByKey(user.getStringExtra("SUB_ACTION_USER_PROFILE_USER")).getEntityId());

        assertEquals(PVTopPicksActivity.class.getName(), open(APP + "home").getComponent().getClassName());
        assertEquals(PVShopActivity.class.getName(), open(APP + "shop").getComponent().getClassName());
        assertEquals(PVActivityActivity.class.getName(), open(APP + "activity").getComponent().getClassName());
        assertEquals(PVMessageActivity.class.getName(), open(APP + "mailbox").getComponent().getClassName());
        assertEquals(PVUserProfileActivity.class.getName(), open(APP + "login").getComponent().getClassName());
        Intent register = open(APP + "register");
        // A default of false means a missing extra fails the assertion instead of passing.
        assertTrue(register.getBooleanExtra("SHOW_REGISTER", false));
        Intent search = open(APP + "set.search?query=linen");
        assertEquals(PVEntityVerticalStreamActivity.class.getName(), search.getComponent().getClassName());

        // An unknown action still lands on home at the activity level, even though
        // UrlRouter.handleUrl reports false for the same link.
        assertEquals(PVTopPicksActivity.class.getName(), open(APP + "unknown.action").getComponent().getClassName());
    }

    /**
     * Rules: the link forms UrlRouter maps. The action is the second path segment, the parameters the
     * query; a bare host is the start page and a user's subdomain their profile. Only hosts under
     * norlarix.net pass (the other top-level domain isNorlarixLink accepts is a hidden "" in the code), so
     * the web host of the manifest's first filter and the one-segment web URLs of shared links route nowhere.
     */
    @Test
    public void linkFormsMapToActionsOrRouteNowhere() throws Exception {
        assertEquals(link("set", "id", "201"), UrlBuilder.parseDeepLink("https://www.norlarix.net/android/set?id=201"));
        assertEquals(link("set", "id", "201"), UrlBuilder.parseDeepLink(APP + "set?id=201"));
        assertEquals(link("splash"), UrlBuilder.parseDeepLink("http://www.norlarix.net/"));
        assertEquals(link("splash"), UrlBuilder.parseDeepLink("http://norlarix.net/"));
        // A subdomain other than www becomes a profile action whose name param is the subdomain.
        assertEquals(link("profile", "name", "ben"), UrlBuilder.parseDeepLink("http://ben.norlarix.net/"));
        // A path with only one segment, or with "android" anywhere but first, is rejected with
        // null.
        assertNull(UrlBuilder.parseDeepLink("http://www.norlarix.net/set?id=201"));
        assertNull(UrlBuilder.parseDeepLink("http://www.norlarix.net/a/android/set?id=201"));
        assertNull(UrlBuilder.parseDeepLink("http://www.norlarix.com/android/set?id=201"));
        assertNull(UrlBuilder.parseDeepLink("http://www.fashionsite.example/android/set?id=201"));

        PVActionBarActivity screen = Robolectric.buildActivity(PVActionBarActivity.class).setup().get();
        // handleUrl returns true when it routed the link. It returns false for a foreign host and
        // for an action it has no route for.
        assertTrue(UrlRouter.handleUrl(APP + "home", screen, false));
        assertTrue(UrlRouter.handleUrl(APP + "group.announcements?id=601", screen, false));
        assertFalse(UrlRouter.handleUrl("http://www.fashionsite.example/android/home", screen, false));
        assertFalse(UrlRouter.handleUrl(APP + "unknown.action", screen, false));
    }

    /** The screen the link opens: the manifest picks PVDeepLinkActivity for it, which routes it. */
    private static Intent open(String link) {
        Context app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // setPackage limits resolution to this app, so another installed handler cannot be picked.
        // The link is used as the assertion message, so a failure names the link that resolved
        // elsewhere.
        ResolveInfo target = app.getPackageManager().resolveActivity(new Intent(view).setPackage(app.getPackageName()), 0);
        assertEquals(link, PVDeepLinkActivity.class.getName(), target.activityInfo.name);
        return routed(view);
    }

    /** The screen PVDeepLinkActivity starts for the intent (a link opened, a notification tapped). */
    public static Intent routed(Intent intent) {
        // setup() runs the activity's create, start and resume steps, which is when
        // PVDeepLinkActivity routes its intent.
        return next(Robolectric.buildActivity(PVDeepLinkActivity.class, intent).setup().get());
    }

    private static Intent next(Activity activity) {
        // Routing may wait on network loads, so this polls for up to 10 s. peekNextStartedActivity
        // does not consume the intent, so the getNextStartedActivity call that follows still
        // returns it; after a timeout it returns null and the caller's getComponent fails.
        AppHost.settle(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The intent opens the screen's detail of the entity with the id. */
    public static void assertDetail(Class<?> screen, String id, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The intent carries a cache key rather than the entity. Resolving the key through
        // ModelCache checks which entity was stored for the screen.
        assertEquals(id, ModelCache.getInstance().getByKey(intent.getStringExtra("DETAIL_ENTITY_KEY")).getEntityId());
    }

    private static Map<String, Object> link(String action, String... params) {
        // Map.equals compares entries, so these HashMaps equal whatever Map type parseDeepLink
        // returns with the same contents.
        Map<String, Object> query = new HashMap<>(), out = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            query.put(params[i], params[i + 1]);
        }
        out.put("action", action);
        out.put("params", query);
        return out;
    }
}
