/*
 * Covers the experiments tools. The first test unlocks the drawer item from the profile's Version
 * entry, clicks the FEED bucket not currently selected in the list, then forces TOPICS through an
 * experiment.set link. The second types a user id into the become field. The last checks the exps
 * cookie directly through the helpers: force sets a bucket and saves the cookie, reset reloads
 * experiments from the server and waits for its callback, selected reads a bucket name, and cookie
 * reads the header the CookieManager would send.
 */
package com.norlarix.experiment;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.PVApplication;
import com.norlarix.app.deeplink.PVDeepLinkActivity;
import com.norlarix.app.experiment.ExperimentListAdapter;
import com.norlarix.app.experiment.PVExperimentListActivity;
import com.norlarix.app.profile.PVUserProfileActivity;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.model.experiment.Experiment;
import com.norlarix.model.experiment.ExperimentBucket;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.NetworkSetup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile's Version item turns the experiments on; the drawer's EXPERIMENTS item
 * opens PVExperimentListActivity (ExperimentListFragment, experiment.select), where a bucket is
 * forced through the "exps" cookie, and its "become" field continues the session as another user; an
 * experiment.set link forces one on the server's side.
 */
@RunWith(RobolectricTestRunner.class)
public class ExperimentsTest {
    /**
     * Experiment names as the server lists them. They are looked up with Experiment.getExperiment
     * and appear verbatim in the cookie.
     */
    private static final String FEED = "MOBILE::feed_layout", TOPICS = "MOBILE::onboarding_topics";
    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void experimentsListTheirBucketsAndOneIsForcedInTheListAndOneByLink() {
        AppHost.logIn("ava", "ava-pass");
        PVUserProfileActivity profile = Robolectric.buildActivity(PVUserProfileActivity.class).setup().get();
        shadowOf(profile).clickMenuItem(R.id.action_version);
        // The drawer item is checked only after PVApplication reports isVisible, which the Version
        // click is expected to bring about.
        assertTrue(AppHost.settle(() -> PVApplication.getInstance().isVisible(), 10000));
        MenuItem item = ((NavigationView) profile.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.navigation_item_experiments);
        assertTrue(item.isVisible());
        profile.onNavigationItemSelected(item);
        Intent next = shadowOf(profile).getNextStartedActivity();
        PVExperimentListActivity screen = Robolectric.buildActivity(PVExperimentListActivity.class, next).setup().get();
        ListView rows = (ListView) screen.findViewById(R.id.experiment_list_view);
        assertTrue(AppHost.settle(() -> rows.getAdapter().getCount() > 0, 10000));
        List<String> texts = AppHost.screen(screen);
        // The screen's texts are the failure message, so a miss shows what the list actually held.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(FEED, "Feed card layout", "grid", "list", "50%")));

        // Picks whichever of grid or list is not selected, so the click always changes the bucket
        // whatever the server first assigned. For example, if grid is selected, other is list.
        String other = "grid".equals(selected(FEED)) ? "list" : "grid";
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Rows are matched through their ItemViewHolder tag's bucket name, and rows with other
            // tags are skipped. Only rows currently laid out as children are searched.
            if (row.getTag() instanceof ExperimentListAdapter.ItemViewHolder
                    && other.equals(((ExperimentListAdapter.ItemViewHolder) row.getTag()).getBucket().getName())) {
                rows.performItemClick(row, i, i);
            }
        }
        // The toast reads "Experiment updated: " + name + " = " + bucket, for example
        // "...MOBILE::feed_layout = list".
        assertEquals("Experiment updated: " + FEED + " = " + other, ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.settle(() -> other.equals(selected(FEED)), 10000)); // as experiment.select now answers

        // The experiment.set link forces TOPICS to "on" on the server's side. The screen then
        // opens home with a snackbar message confirming it.
        PVDeepLinkActivity link = Robolectric.buildActivity(PVDeepLinkActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("norlarix://www.norlarix.net/android/experiment.set?name=" + TOPICS + "&value=on"))).setup().get();
        assertTrue(AppHost.settle(() -> shadowOf(link).peekNextStartedActivity() != null, 10000));
        Intent home = shadowOf(link).getNextStartedActivity();
        assertEquals(PVTopPicksActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Experiment set to on", home.getStringExtra("SNACKBAR_MESSAGE"));
        assertTrue(AppHost.settle(() -> "on".equals(selected(TOPICS)), 10000));
        // The FEED bucket forced earlier is still selected, so the link adds TOPICS without
        // dropping the other forcing.
        assertEquals(other, selected(FEED));
    }

    @Test
    public void becomeContinuesTheSessionAsTheUserWithTheId() {
        AppHost.logIn("ava", "ava-pass");
        PVExperimentListActivity screen = Robolectric.buildActivity(PVExperimentListActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.become_user)).setText("3");
        screen.findViewById(R.id.become_btn).performClick();
        // The switch is asynchronous, so the label is polled for up to 10 s.
        assertTrue(AppHost.settle(() -> "cleo".equals(AccountSession.getCurrentUser().getLabel()), 10000));
    }

    /**
     * Rules: every forced bucket goes into the one "exps" cookie as name&value pairs (values URL-encoded),
     * which experiment.select honours, even for a value none of the buckets has; clearing drops the forcing.
     */
    @Test
    public void forcedBucketsShareOneCookieThatClearingDrops() {
        reset();
        force(FEED, "list");
        force(TOPICS, "on air");
        // Both forced buckets share one cookie, with pairs joined by "&". The space in "on air" is
        // form-encoded as "+", giving
        // exps=MOBILE::feed_layout&list&MOBILE::onboarding_topics&on+air.
        assertEquals("exps=" + FEED + "&list&" + TOPICS + "&on+air", cookie());
        // reset reloads experiments from the server, so selected now reflects what the server
        // chose with the cookie applied.
        reset();
        assertEquals("list", selected(FEED));
        assertEquals("on air", selected(TOPICS));

        Experiment.clearCookie();
        reset();
        // Only inequality is asserted, since after clearing the server's own choice for TOPICS is
        // not fixed by this test.
        assertNotEquals("on air", selected(TOPICS));
    }

    private static String selected(String name) {
        Experiment experiment = Experiment.getExperiment(name);
        // Returns null both for an unknown experiment and for one with no selected bucket. Callers
        // compare with a literal's equals, so null never throws.
        return experiment == null || experiment.getSelectedBucket() == null ? null : experiment.getSelectedBucket().getName();
    }

    private static void reset() {
        // A one-element array lets the lambda write the flag, since a lambda can only capture
        // effectively final locals. A failed reset leaves it false, and the assertion fails after
        // 10 s.
        boolean[] done = new boolean[1];
        Experiment.resetExperiments(success -> done[0] = success);
        assertTrue(AppHost.settle(() -> done[0], 10000));
    }

    private static void force(String name, String bucket) {
        Experiment experiment = Experiment.getExperiment(name);
        // saveCookie follows every set, so the cookie read later includes each bucket forced this
        // way.
        experiment.setSelectedBucket(new ExperimentBucket(bucket));
        experiment.saveCookie();
    }

    /** The "exps" cookie the app sends with its requests, or null. */
    private String cookie() {
        try {
            // CookieManager.get returns the headers it would add for this URI, taking an empty map
            // as the existing request headers. Only the first Cookie value is split on "; " to
            // find the exps entry.
            List<String> header = NetworkSetup.getCookieManager().get(URI.create("http://127.0.0.1:" + standIn.server().port() + "/"),
                    new HashMap<>()).get("Cookie");
            for (String c : header == null ? Collections.<String>emptyList() : Arrays.asList(header.get(0).split("; "))) {
                if (c.startsWith("exps=")) {
                    return c;
                }
            }
            return null;
        } catch (IOException e) {
            // The IOException is rethrown as an AssertionError, so the helper needs no throws
            // clause and the test fails at this point.
            throw new AssertionError(e);
        }
    }
}
