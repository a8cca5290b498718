/*
 * Drives the share-in flow without a real browser. share() resolves an ACTION_SEND text/plain
 * intent to PVExternalShareActivity and starts it. runPage plays the web view's part: it fires
 * onPageFinished, then calls the PVHtmlExtractor registered as NorlarixOut with images and a
 * title. clipper() waits for the dialog fragment and returns its window's view. The tests cover
 * the image grid, save notifications and saved product, a once-only announcement, a blocked
 * domain, and how the link is picked from the shared text.
 */
package com.norlarix.external_share;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.baseUI.activity.PVThingDetailStreamActivity;
import com.norlarix.app.deeplink.PVDeepLinkActivity;
import com.norlarix.app.external_share.PVExternalShareActivity;
import com.norlarix.deeplink.DeepLinkTest;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.stubserver.StandInLog;
import com.norlarix.utils.PVHtmlExtractor;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.json.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A web page shared as text from another app (ACTION_SEND text/plain, which the
 * manifest gives PVExternalShareActivity) is clipped: the hidden web view loads it, PVHtmlExtractor's
 * script reports its images, ClipperDialogFragment offers them and the picked one is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoAppTest {
    private static final String PAGE = "https://shop.example/maison-lin/wrap-dress";
    @Rule
    public final StandIn standIn = new StandIn();

    private String web;

    @Before
    public void setUp() throws Exception {
        // The StandIn rule's server address, from which the reported image URLs are built before
        // each test signs in.
        web = "http://127.0.0.1:" + standIn.server().port();
        AppHost.logIn("ava", "ava-pass");
    }

    @Test
    public void aSharedPageIsClippedAndTheProductSavedWithProgressNotifications() {
        PVExternalShareActivity screen = share("Look at this dress " + PAGE + " via Browser");
        // Two images are reported but the grid holds one, so the clipper drops the sprite-icons
        // image.
        runPage(screen, "Linen Wrap Dress", web + "/img-thing?tid=101&size=l&.out=jpg", web + "/img/sprite-icons.png");
        View clipper = clipper(screen);
        assertEquals(1, ((GridView) clipper.findViewById(R.id.share_img_grid)).getAdapter().getCount());

        clipper.findViewById(R.id.save_btn).performClick();
        // Saving finishes the screen at once, while the save itself carries on and reports through
        // notifications.
        assertTrue(screen.isFinishing());
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both the started and the success states are read from notification id 5000, so one
        // notification is updated in place.
        assertEquals(screen.getString(R.string.clipper_notification_started), title(shadowOf(notifications).getNotification(5000)));
        String success = screen.getString(R.string.clipper_notification_success);
        // The title switches to success asynchronously, so it is polled for up to 10 s.
        assertTrue(AppHost.settle(() -> success.equals(title(shadowOf(notifications).getNotification(5000))), 10000));
        Notification done = shadowOf(notifications).getNotification(5000);
        assertEquals("Linen Wrap Dress", shadowOf(done).getContentText());
        // The saved intent of the notification's PendingIntent is what a tap would send, addressed
        // to PVDeepLinkActivity.
        Intent tap = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(PVDeepLinkActivity.class.getName(), tap.getComponent().getClassName());

        // The product is the user's now: it comes back in their things, with the page as its link.
        JsonObject[] mine = new JsonObject[1];
        // The error callback ignores failures and leaves mine[0] null, which then fails at
        // getJsonObject.
        JsonObjectRequest.get("mystuff.things", null, response -> mine[0] = response, error -> { });
        AppHost.settle(() -> mine[0] != null, 10000);
        // The first of the user's things is taken to be the product just clipped.
        Map<String, Object> clipped = mine[0].getJsonObject("result").getJsonArray("items").getJsonObject(0);
        assertEquals("Linen Wrap Dress", clipped.get("title"));
        assertEquals("shop.example/maison-lin/wrap-dress", clipped.get("displayurl"));
        // Tapping the notification opens the clipped product.
        DeepLinkTest.assertDetail(PVThingDetailStreamActivity.class, (String) clipped.get("id"), DeepLinkTest.routed(tap));
    }

    /** The clipper shows the latest announcement once, with its link to the terms in the web view. */
    @Test
    public void theLatestAnnouncementShowsOnceInTheClipper() {
        PVExternalShareActivity screen = share(PAGE);
        runPage(screen, "Linen Wrap Dress", web + "/img-thing?tid=101&size=l&.out=jpg");
        clipper(screen);
        // The announcement is a support-library AlertDialog that appears after the clipper opens,
        // so it is polled for separately.
        assertTrue(AppHost.settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000));
        AlertDialog announcement = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Our terms of service change on the 1st.",
                ((TextView) announcement.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens a screen whose URL extra is the announcement's link.
        announcement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.settle(() -> shadowOf(screen).peekNextStartedActivity() != null, 2000));
        assertEquals("https://terms.example/tos", shadowOf(screen).getNextStartedActivity().getStringExtra("URL"));

        // Clearing the shadow's latest dialog keeps the first announcement from satisfying the
        // check on the second share.
        ShadowDialog.reset();
        PVExternalShareActivity again = share(PAGE);
        runPage(again, "Linen Wrap Dress", web + "/img-thing?tid=101&size=l&.out=jpg");
        clipper(again);
        // The condition never holds, so this waits the full second for any announcement to appear
        // before asserting that none did.
        AppHost.settle(() -> false, 1000);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    /** A page on a site whose domain policy blocks clipping is refused in the dialog, with no save button. */
    @Test
    public void aPageOfABlockedSiteIsRefused() {
        PVExternalShareActivity screen = share("https://www.replica-bags.example/bag");
        runPage(screen, "Bag", web + "/img-thing?tid=101&size=l&.out=jpg");
        View clipper = clipper(screen);
        assertTrue(AppHost.texts(clipper).contains("Sorry, images from www.replica-bags.example cannot be clipped."));
        // INVISIBLE rather than GONE keeps the container's space in the layout while hiding the
        // save button.
        assertEquals(View.INVISIBLE, clipper.findViewById(R.id.save_btn_container).getVisibility());
    }

    /**
     * Rules: the page clipped is the first link in the text that has a path, else the first link;
     * text with no link is refused with a clipper-failure beacon, and the screen loads nothing.
     */
    @Test
    public void theFirstLinkWithAPathIsClippedAndTextWithoutALinkIsRefused() {
        assertEquals(PAGE, loaded(share("Home https://shop.example then " + PAGE + " and https://other.example/x")));
        // Neither link has a path, so the first one is taken.
        assertEquals("https://a.example", loaded(share("https://a.example or https://b.example")));

        PVExternalShareActivity refused = share("Nothing to clip here");
        assertNull(loaded(refused));
        assertFalse(refused.isFinishing());
        // flushPending sends queued analytics at once. The StandIn log is then polled for a
        // clipper-failure beacon with reason no-url-in-intent.
        AnalyticsTracker.flushPending();
        assertTrue(AppHost.settle(() -> StandInLog.beacons(standIn.server()).stream()
                .anyMatch(b -> "clipper-failure".equals(b.get("type")) && "no-url-in-intent".equals(b.get("reason"))), 5000));
    }

    /** The share screen the manifest picks for text shared from another app. */
    private static PVExternalShareActivity share(String text) {
        Context app = RuntimeEnvironment.getApplication();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // As in DeepLinkTest, setPackage confines resolution to this app before the matched
        // activity's name is checked.
        ResolveInfo target = app.getPackageManager().resolveActivity(new Intent(send).setPackage(app.getPackageName()), 0);
        assertEquals(PVExternalShareActivity.class.getName(), target.activityInfo.name);
        return Robolectric.buildActivity(PVExternalShareActivity.class, send).setup().get();
    }

    private static String loaded(PVExternalShareActivity screen) {
        // Returns null when the hidden web view was never asked to load anything.
        return shadowOf((WebView) screen.findViewById(R.id.hidden_web_view)).getLastLoadedUrl();
    }

    /** The browser's part: the page finishes loading, then the extractor's script reports the images and the page. */
    private static void runPage(PVExternalShareActivity screen, String title, String... images) {
        WebView page = (WebView) screen.findViewById(R.id.hidden_web_view);
        String url = shadowOf(page).getLastLoadedUrl();
        // The shadow web view loads nothing by itself, so the page-finished callback is invoked by
        // hand with the URL the activity asked for.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        // After the page finishes, the activity's next load is a javascript: URL, which is how the
        // extractor script is started.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:"));
        PVHtmlExtractor script = (PVHtmlExtractor) shadowOf(page).getJavascriptInterface("NorlarixOut");
        for (String image : images) {
            script.report(image, 300, 400, 600, 800);
        }
        // finish passes the title, URL and page HTML, which ends extraction and lets the clipper
        // dialog open.
        script.finish(title, url, "<html><title>" + title + "</title></html>");
    }

    private static View clipper(PVExternalShareActivity screen) {
        // The fragment is added asynchronously, so it is polled for by tag before its dialog's
        // window is read.
        AppHost.settle(() -> screen.findFragmentByTag("PVClipperDialogFragment") != null, 10000);
        return ((DialogFragment) screen.findFragmentByTag("PVClipperDialogFragment")).getDialog().getWindow().getDecorView();
    }

    private static String title(Notification notification) {
        // Null-safe so settle can poll before the notification exists. String.valueOf turns the
        // CharSequence title into a String for equals.
        return notification == null ? null : String.valueOf(shadowOf(notification).getContentTitle());
    }
}
