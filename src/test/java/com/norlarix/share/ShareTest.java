/*
 * Drives the share list that ViewUtils.share opens for a set, product or collection, and checks
 * what each target hands on: intents for installed apps, the clipboard, a downloaded and
 * watermarked image, and posts the server makes for linked services. A test first calls home,
 * which may log ava in and builds the activity that hosts the list. It then loads an entity from
 * the server, opens the list in a dialog and clicks a target by its label. Apps are faked through
 * the package manager with install. Started activities, dialogs and toasts are read back from
 * Robolectric's records. Native graphics mode lets images decode so their pixels can be compared.
 */
package com.norlarix.share;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.baseUI.widgets.OAuthDialog;
import com.norlarix.app.profile.MessageRecipientsFragment;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.model.Entity;
import com.norlarix.model.ModelCache;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.profile.Ui;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.json.JsonObject;
import com.norlarix.utils.sharing.PinterestBoardSettingsFragment;
import com.obtatia.android.pdk.PDKClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing a set, a product or a collection through ViewUtils.share's list of targets
 * (ShareEndpointAdapter over model/share), picked by label as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * The local server's base URL, used to spell out the expected share links.
     */
    private String web;
    /**
     * The activity that hosts the share list; each home call replaces it.
     */
    private PVActionBarActivity screen;

    @Before
    public void setUp() throws Exception {
        web = "http://127.0.0.1:" + standIn.server().port();
    }

    /** E-mail, a text app and the in-app message to friends carry the set's title, link and image. */
    @Test
    public void emailTextAppAndFriendsGetTheSetsTitleLinkAndImage() throws Exception {
        home(true);
        install("com.google.android.gm", "Gmail", "text/plain");
        install("com.whatsapp", "WhatsApp", "text/plain");
        Entity set = load("1.1/set/%s", "201");

        pick(set, "Gmail");
        Intent mail = started();
        // The mail intent is addressed to the app's package. Its body is a Spanned whose first
        // link tags the service as gmail.
        assertEquals("com.google.android.gm", mail.getPackage());
        assertEquals("Norlarix: Summer Linen", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Spanned body = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
        assertTrue(body.toString().contains("Summer Linen by ava."));
        assertEquals(web + "/set?.embedder=1&.svc=gmail&id=201", body.getSpans(0, body.length(), URLSpan.class)[0].getURL());
        assertImage((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM));

        pick(set, "WhatsApp");
        Intent text = started();
        // The component is the share activity that install registered for the text/plain type.
        assertEquals(new ComponentName("com.whatsapp", "com.whatsapp.Share"), text.getComponent());
        assertEquals(web + "/set?.embedder=1&.svc=whatsapp&id=201", text.getStringExtra(Intent.EXTRA_TEXT));

        pick(set, "Send to Norlarix friends");
        Intent friends = started();
        // Sending to friends opens the message-recipients screen with the text already filled in
        // and its link tagged norlarix.
        assertEquals(MessageRecipientsFragment.class.getName(), friends.getStringExtra("SUB_ACTION_FRAGMENT"));
        assertEquals("Check out this set on Norlarix " + web + "/set?.embedder=1&.svc=norlarix&id=201",
                friends.getStringExtra("MESSAGE_CONTENT"));
    }

    /** Another e-mail app gets the link the server gives for the service. */
    @Test
    public void otherEmailAppGetsTheServersLinkForTheProduct() {
        home(true);
        install("com.android.email", "Email", "text/plain");
        pick(load("1.0/thing/%s", "101"), "Email");
        Intent mail = started();
        assertEquals("com.android.email", mail.getPackage());
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
                .contains("Linen Wrap Dress\n" + web + "/thing?id=101&.svc=email&.embedder=1"));
    }

    /** Copy link on a home card puts the set's link on the clipboard. */
    @Test
    public void copyLinkOnACardPutsTheSetsLinkOnTheClipboard() {
        home(true);
        RecyclerView cards = (RecyclerView) screen.findFragmentByTag("PVTopPicksFragment").getView().findViewById(R.id.recycler_view);
        View[] share = new View[1];
        // Cards arrive after the server answers, so this polls for the first card that has a share
        // button.
        AppHost.settle(() -> {
            for (int i = 0; i < cards.getChildCount() && share[0] == null; i++) {
                share[0] = cards.getChildAt(i).findViewById(R.id.share_btn);
            }
            return share[0] != null;
        }, 10000);
        share[0].performClick();
        pick(shareList(), "Copy link");
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // Dots in the base URL are escaped for the pattern. Any card's set may come first, so its
        // id is matched as any digits.
        assertTrue(link, link.matches(web.replace(".", "\\.") + "/set\\?\\.embedder=1&\\.svc=copypaste-and&id=\\d+"));
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    /** Save image has the set's picture downloaded from the image host and saves it with the watermark. */
    @Test
    public void saveImageDownloadsTheSetsPictureAndSavesItWatermarked() throws Exception {
        home(true);
        pick(load("1.1/set/%s", "201"), "Save image");
        // The image is not saved at once: the app queues a download and reports that it has
        // started.
        assertEquals("Downloading…", ShadowToast.getTextOfLatestToast());

        // The system's download service: fetch, store at the destination, serve the file, announce it.
        DownloadManager downloads = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor queued = downloads.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
        assertTrue(request.getUri().toString(), request.getUri().toString().startsWith(web + "/img-set"));
        assertTrue(request.getUri().toString().contains("spec201"));
        // From here the test does the system's part. It fetches the bytes from the server, writes
        // them to the destination the app asked for, marks the request successful, registers
        // DownloadsProvider under the downloads authority so content URIs resolve to that file,
        // and broadcasts the completion.
        DownloadsProvider.file = new File(request.getDestination().getPath());
        assertEquals("201.jpg", DownloadsProvider.file.getName());
        byte[] original;
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            original = in.readAllBytes();
        }
        DownloadsProvider.file.getParentFile().mkdirs();
        Files.write(DownloadsProvider.file.toPath(), original);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Robolectric.buildContentProvider(DownloadsProvider.class).create("downloads");
        screen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppHost.settle(() -> "Image saved".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());

        Bitmap before = BitmapFactory.decodeByteArray(original, 0, original.length);
        Bitmap saved = decode(DownloadsProvider.file);
        assertEquals(before.getWidth(), saved.getWidth());
        // The width matches the download, and the top-right corner still has the original's
        // top-left colour.
        assertTrue(near(before.getPixel(0, 0), saved.getPixel(saved.getWidth() - 1, 0)));
        int h = saved.getHeight(), marked = 0;
        // Scans the left half of the row one sixteenth above the bottom (for a 640-pixel-high
        // image, row 600) and counts pixels that differ from that colour. Any such pixel is taken
        // as the watermark.
        for (int x = 0; x < saved.getWidth() / 2; x++) {
            marked += near(before.getPixel(0, 0), saved.getPixel(x, h - h / 16)) ? 0 : 1;
        }
        assertTrue("no watermark", marked > 0);
    }

    /** Instagram gets the image file and a caption of hashtags from the set's creator, title and tags. */
    @Test
    public void instagramGetsTheImageFileAndAHashtagCaption() throws Exception {
        home(true);
        install("com.instagram.android", "Instagram", "image/*");
        pick(load("1.1/set/%s", "201"), "Instagram");
        Intent post = started();
        assertEquals(Intent.ACTION_SEND, post.getAction());
        assertEquals("image/*", post.getType());
        assertEquals("com.instagram.android", post.getPackage());
        // The caption is a series of hashtags. After the first line come the creator, the title
        // with its space dropped, and a line of the set's tags, each followed by a space.
        assertEquals("#stylefolio\n#ava\n#SummerLinen\n#Summer #Linen ", post.getStringExtra(Intent.EXTRA_TEXT));
        assertImage((Uri) post.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Pinterest links with the session the SDK holds, the user picks a board and the server pins the set there. */
    @Test
    public void pinterestLinksPicksABoardAndTheServerPinsTheSet() {
        home(true);
        // With no MIME type the app is installed without a share activity, and the Pinterest
        // target is still offered.
        install("com.obtatia", "Pinterest", null);
        // Gives the SDK a session as if its own sign-in had returned, so no web sign-in is needed.
        PDKClient.getInstance().onOauthResponse("pdk0000000://?access_token=pin-token");
        pick(load("1.1/set/%s", "201"), "Pinterest");
        PVSubActionActivity boards = Ui.open(started());
        View board = Ui.waitFor(boards, "Linen Looks");
        Ui.waitFor(boards, "Summer Style");
        ListView list = (ListView) boards.findViewById(android.R.id.list);
        // Picking a board sends the share to the server, which records it with the board's name.
        list.performItemClick(board, list.getPositionForView(board), 0);
        AppHost.settle(() -> "Shared to Pinterest".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("Shared to Pinterest", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("set 201 Linen Looks"), posts("pinterest"));
    }

    /** Facebook's share dialog hands the link to the Facebook app; a linked service (Twitter) is posted to by the server. */
    @Test
    public void facebookGetsTheLinkAndTwitterIsPostedToByTheServer() {
        home(true);
        install("com.facebook.katana", "Facebook", null);
        Entity thing = load("1.0/thing/%s", "101");
        pick(thing, "Facebook");
        Intent facebook = started();
        assertEquals("com.facebook.katana", facebook.getPackage());
        // Facebook gets the link as plain text, tagged with its service.
        assertEquals(web + "/thing?.embedder=1&.svc=facebook&id=101", facebook.getStringExtra(Intent.EXTRA_TEXT));

        pick(thing, "Twitter");
        AppHost.settle(() -> "Shared to Twitter".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // Twitter has no app installed here. The server makes the post, and its record carries no
        // board.
        assertEquals(Arrays.asList("thing 101"), posts("twitter"));
    }

    /** Without the Pinterest app the account is linked in a web sign-in, then the board picker opens. */
    @Test
    public void pinterestWithoutItsAppSignsInOnTheWeb() {
        home(true);
        pick(load("1.0/collection/%s", "301"), "Pinterest");
        OAuthDialog signIn = dialog(OAuthDialog.class);
        WebView page = AppHost.find(signIn.getWindow().getDecorView(), WebView.class);
        assertEquals("https://api.obtatia.com/oauth?client_id=0000000&redirect_uri=pdk0000000%3A%2F%2F"
                + "&response_type=token&scope=read_public%2Cwrite_public", shadowOf(page).getLastLoadedUrl());
        // Passing the sign-in redirect to the page's client completes the link. It returns true,
        // meaning the app handles the URL itself, stores the token and opens the board picker.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "pdk0000000://?access_token=web-token"));
        Intent boards = started();
        assertEquals(PinterestBoardSettingsFragment.class.getName(), boards.getStringExtra("SUB_ACTION_FRAGMENT"));
        assertEquals("web-token", PDKClient.getInstance().getAccessToken());
        // Nothing is pinned yet, since no board has been picked.
        assertEquals(Arrays.asList(), posts("pinterest"));
    }

    /** A service that isn't linked opens its sign-in first; closing it tells that the service can't be reached. */
    @Test
    public void anUnlinkedServiceOpensItsSignInAndClosingItSaysItCannotConnect() {
        home(true);
        pick(load("1.0/collection/%s", "301"), "Tumblr");
        OAuthDialog signIn = dialog(OAuthDialog.class);
        assertTrue(shadowOf(AppHost.find(signIn.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl().contains("service=tumblr"));
        // Dismissing the dialog without signing in produces the cannot-connect toast.
        signIn.dismiss();
        AppHost.settle(() -> false, 200);
        assertEquals("Cannot connect to Tumblr. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    /** Signed out only the link and the image are offered; signed in, the services and friends too. */
    @Test
    public void theListOffersTheServicesAndFriendsOnlyWhenSignedIn() {
        home(false);
        assertEquals(Arrays.asList("Copy link", "Save image"), labels(load("1.1/set/%s", "201")));
        AppHost.logIn("ava", "ava-pass");
        assertEquals(Arrays.asList("Twitter", "Tumblr", "Blogger", "Wordpress", "Pinterest", "Copy link", "Save image",
                "Send to Norlarix friends"), labels(load("1.0/collection/%s", "301")));
    }

    /** App targets show only while their app is installed, in the list's order. */
    @Test
    public void appTargetsShowOnlyWhileTheirAppIsInstalled() {
        home(true);
        Entity thing = load("1.0/thing/%s", "101");
        List<String> without = labels(thing);
        install("com.facebook.katana", "Facebook", null);
        install("com.whatsapp", "WhatsApp", "text/plain");
        install("com.instagram.android", "Instagram", "image/*");
        install("com.google.android.gm", "Gmail", "text/plain");
        // A text/plain app that the list does not know is never offered, even though it accepts
        // text.
        install("com.example.notes", "Notes", "text/plain");
        assertEquals(Arrays.asList("Twitter", "Tumblr", "Blogger", "Wordpress", "Pinterest", "Copy link", "Save image",
                "Send to Norlarix friends"), without);
        // Facebook is placed before the services, and the other installed apps come after
        // Pinterest.
        assertEquals(Arrays.asList("Facebook", "Twitter", "Tumblr", "Blogger", "Wordpress", "Pinterest", "WhatsApp", "Instagram",
                "Gmail", "Copy link", "Save image", "Send to Norlarix friends"), labels(thing));
    }

    // ---- steps ----------------------------------------------------------------------------------

    /** The home screen, as the host of the share list; signedIn logs ava in first. */
    private void home(boolean signedIn) {
        // Logging in comes before the screen is built, so the home screen starts signed in.
        if (signedIn) {
            AppHost.logIn("ava", "ava-pass");
        }
        screen = Robolectric.buildActivity(PVTopPicksActivity.class).setup().get();
        AppHost.settle(() -> false, 300);
        // Each getNextStartedActivity call removes one intent, so the empty loop runs until the
        // record is empty. started later sees only what sharing starts.
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // what the home screen started itself is not the share's
        }
    }

    /** The entity the server answers for the REST path, as the app's models hold it. */
    private static Entity load(String path, String id) {
        JsonObject[] answer = new JsonObject[1];
        JsonObjectRequest.get(path, new JsonObject().putString("id", id), a -> answer[0] = a, e -> { });
        AppHost.settle(() -> answer[0] != null, 5000);
        // The entity is built from the answer's content object through the shared model cache.
        return ModelCache.getInstance().getModel(answer[0].getJsonObject("content"));
    }

    /** Opens the share list for the entity (ViewUtils.share) and picks the target with the label. */
    private void pick(Entity entity, String label) {
        ViewUtils.share(screen, entity, "cardview");
        pick(shareList(), label);
    }

    private static GridView shareList() {
        // The share list is the GridView of the most recently shown dialog, so it must be read
        // right after ViewUtils.share.
        return AppHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
    }

    private static void pick(GridView list, String label) {
        ListAdapter targets = list.getAdapter();
        for (int i = 0; i < targets.getCount(); i++) {
            // Builds a fresh view for each target instead of reading the laid-out grid, so targets
            // that are off screen are found too. The position is also passed as the item id.
            View item = targets.getView(i, null, list);
            if (AppHost.texts(item).contains(label)) {
                list.performItemClick(item, i, i);
                AppHost.settle(() -> false, 100);
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    /** The labels the share list shows for the entity. */
    private List<String> labels(Entity entity) {
        ViewUtils.share(screen, entity, "cardview");
        GridView list = shareList();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.addAll(AppHost.texts(list.getAdapter().getView(i, null, list)));
        }
        // Dismissed so that the next share opens a dialog of its own.
        ShadowDialog.getLatestDialog().dismiss();
        return out;
    }

    /** The next activity the screen starts (waiting for the network). */
    private Intent started() {
        Intent[] next = new Intent[1];
        // Polls, because many targets start their activity only after a network answer.
        AppHost.settle(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null, 10000);
        assertNotNull("nothing started", next[0]);
        return next[0];
    }

    private static <T extends Dialog> T dialog(Class<T> type) {
        List<T> shown = new ArrayList<>();
        AppHost.settle(() -> {
            // Every poll adds all matching dialogs that have been shown, so the list may repeat
            // one; only its first element is used.
            ShadowDialog.getShownDialogs().stream().filter(type::isInstance).forEach(d -> shown.add(type.cast(d)));
            return !shown.isEmpty();
        }, 10000);
        assertTrue(type.getSimpleName() + " not shown", !shown.isEmpty());
        return shown.get(0);
    }

    /** The user's posts through the service that the server keeps: "class id[ board]". */
    private static List<String> posts(String service) {
        JsonObject[] answer = new JsonObject[1];
        JsonObject params = new JsonObject().putString("", AccountSession.getCurrentUserId()).putString("service", service)
                .putString("detail_level", "full");
        JsonObjectRequest.get("1.0/user/%s/external_service/%s", params, a -> answer[0] = a, e -> answer[0] = new JsonObject());
        AppHost.settle(() -> answer[0] != null, 5000);
        List<String> out = new ArrayList<>();
        for (Object post : answer[0].getJsonObject("content").getJsonArray("shares")) {
            JsonObject p = (JsonObject) post;
            // Each share becomes its class and id, plus the board name when the server records
            // one, for example set 201 Linen Looks.
            out.add(p.getString("class") + " " + p.getString("id") + (p.containsKey("board_name") ? " " + p.getString("board_name") : ""));
        }
        return out;
    }

    /** Installs an app whose share activity takes the MIME type (null: none). */
    private static void install(String pkg, String label, String type) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The label becomes the app's visible name, which the share list shows.
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        // With a type, a share activity named <package>.Share is added that answers ACTION_SEND in
        // the default category for that MIME type; the WhatsApp test expects this component.
        if (type != null) {
            ComponentName share = new ComponentName(pkg, pkg + ".Share");
            pm.addActivityIfNotPresent(share);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            try {
                filter.addDataType(type);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new AssertionError(e);
            }
            pm.addIntentFilterForActivity(share, filter);
        }
    }

    private static void assertImage(Uri uri) throws Exception {
        // The URI's path is read as a file path. BitmapFactory returns null for data it cannot
        // decode, which the next assertion catches.
        Bitmap image = decode(new File(uri.getPath()));
        assertNotNull(uri + " is no image", image);
        assertTrue(image.getWidth() > 0);
    }

    private static Bitmap decode(File file) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Two colours count as near when their red, green and blue differences add up to under 30. For
     * example, differences of 10, 10 and 9 (29) are near, while 10, 10 and 10 are not. Alpha is
     * ignored.
     */
    private static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b)) < 30;
    }

    /** The download provider's files ("content://downloads/..."), as the system would serve them. */
    public static class DownloadsProvider extends ContentProvider {
        /**
         * Set by the save-image test before the provider is created; every URI opens this one
         * file.
         */
        static File file;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The mode string, such as r, is parsed into ParcelFileDescriptor flags.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports a JPEG, matching the 201.jpg download.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
