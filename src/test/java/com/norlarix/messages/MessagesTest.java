/*
 * Drives the messaging screens end to end under Robolectric against the StandIn rule's server: it
 * opens a conversation from the mailbox and sends replies, invites an address-book contact from
 * the share-to-friends recipient picker, and watches the drawer's unread counts clear once a
 * message is read. Each test starts an activity and picks up the one it launches with Ui.next.
 * Answers arrive asynchronously, so the tests poll with AppHost.settle or Ui.waitFor.
 * lastMessageWith reads the server's side of a conversation through the account's mailbox data
 * source. AddressBook is registered as the contacts provider so the recipient picker has fixed
 * rows to show.
 */
package com.norlarix.messages;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Menu;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.ListView;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.profile.PVMessageActivity;
import com.norlarix.app.profile.PVUserProfileActivity;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.Message;
import com.norlarix.profile.Ui;
import com.norlarix.utils.AccountSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages (the MESSAGES section: MailboxFragment, ConversationFragment) and the unread badges. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Built with an account name and password; the tests rely on that account being the current
     * user, since lastMessageWith asks AccountSession for it.
     */
    @Rule
    public final StandIn standIn = new StandIn("ava", "ava-pass");

    @Test
    public void aConversationFromTheMailboxTakesAReply() {
        PVMessageActivity mailbox = Ui.section(R.id.navigation_item_messages);
        Ui.click(mailbox, "Hi Ava, where is the tote from?");
        // Ui.next returns the activity the mailbox started from the click, so the click must come
        // before it.
        PVSubActionActivity conversation = Ui.next(mailbox);
        Ui.waitFor(conversation, "Hi Ava, where is the tote from?");
        ((EditText) conversation.findViewById(R.id.comment_editor)).setText("From the market on Saturday.");
        conversation.findViewById(R.id.message_send_btn).performClick();
        Ui.waitFor(conversation, "From the market on Saturday.");
        // The screen shows the message at once; the server has it once the send is answered.
        assertTrue(AppHost.settle(() -> "From the market on Saturday.".equals(lastMessageWith("2")), 10000));
        ((EditText) conversation.findViewById(R.id.comment_editor)).setText("It was the last one.");
        conversation.findViewById(R.id.message_send_btn).performClick();
        // The conversation reads oldest to newest: the message just sent is its last row.
        ListView rows = AppHost.find(conversation.getWindow().getDecorView(), ListView.class);
        // The count of 3 covers the received message and both replies. settle polls both
        // conditions for up to 10000 ms and returns false if they never hold together, which fails
        // the assertTrue.
        assertTrue(AppHost.settle(() -> rows.getCount() == 3
                && "It was the last one.".equals(((Message) rows.getItemAtPosition(2)).getMessage()), 10000));
        // Row 0 still holding the received message confirms that the later sends were appended
        // rather than put on top.
        assertEquals("Hi Ava, where is the tote from?", ((Message) rows.getItemAtPosition(0)).getMessage());
    }

    /** The newest message of the conversation with the user, as the server now has it (newest first). */
    private static String lastMessageWith(String userId) {
        // getMailboxView gives a data source for the thread with this user id, and its first page
        // is loaded below.
        EntityDataSource<Message, DataSourceItem> thread = AccountSession.getCurrentUser().getMailboxView(userId);
        // A one-element array lets the anonymous listener set a flag that the settle lambda can
        // read, since captured locals must be effectively final.
        boolean[] loaded = new boolean[1];
        thread.loadFirstPage(new PageListener<Message, DataSourceItem>() {
            // The single-argument callback leaves the flag unset; only the cacheHit variant and a
            // refresh mark the page as loaded.
            @Override
            public void onPageLoaded(EntityDataSource<Message, DataSourceItem> source) {
            }

            @Override
            public void onPageLoaded(EntityDataSource<Message, DataSourceItem> source, boolean cacheHit) {
                loaded[0] = true;
            }

            @Override
            public void onPageRefreshed(EntityDataSource<Message, DataSourceItem> source) {
                loaded[0] = true;
            }
        });
        // settle's result is ignored, so if no page arrives within 5000 ms the count below is read
        // as it stands.
        AppHost.settle(() -> loaded[0], 5000);
        // An empty thread yields null, which the caller's equals check treats as not yet sent, so
        // its settle keeps polling. Index 0 is the newest message because the thread is listed
        // newest first.
        return thread.getTotalCount() == 0 ? null : thread.get(0).getMessage();
    }

    @Test
    public void anAddressBookContactIsInvitedBySmsOrEmail() {
        // Registering AddressBook under the contacts authority before the picker opens sends every
        // contacts query the picker makes to the query method below.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        PVTopPicksActivity home = Robolectric.buildActivity(PVTopPicksActivity.class).setup().get();
        // What ChooserShareAction does when a set is shared to friends.
        PVSubActionActivity.startMessageDialog(home, "Summer Linen http://set/201", "Summer Linen", "http://set/201", true);
        // The picker is the activity startMessageDialog launched from home; waiting for the ben
        // row shows its list has loaded before a contact is clicked.
        PVSubActionActivity recipients = Ui.next(home);
        Ui.waitFor(recipients, "ben");
        Ui.click(recipients, "Dana Reyes");
        // Clicking a phone contact starts an SMS compose intent whose number comes from
        // AddressBook's Phone rows for contact 9001.
        Intent sms = shadowOf(recipients).getNextStartedActivity();
        assertEquals(Uri.parse("smsto:555 0101"), sms.getData());
        // The body is the share text followed by the suffix the picker appends.
        assertEquals("Summer Linen http://set/201 on Norlarix", sms.getStringExtra("sms_body"));
        // The picker finishes after handing off, so the second invite has to start the dialog
        // again.
        assertTrue(recipients.isFinishing());
        PVSubActionActivity.startMessageDialog(home, "Summer Linen http://set/201", "Summer Linen", "http://set/201", true);
        PVSubActionActivity again = Ui.next(home);
        Ui.click(again, "Eli Park");
        Intent mail = shadowOf(again).getNextStartedActivity();
        // An e-mail contact gets a mail intent: the scheme-specific part of its data is the bare
        // address, and the set's title becomes the subject.
        assertEquals("eli@example.net", mail.getData().getSchemeSpecificPart());
        assertEquals("Summer Linen", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void unreadCountsShowOnTheDrawerUntilRead() {
        PVUserProfileActivity profile = Ui.ownProfile(); // the profile refreshes the counts
        Menu drawer = ((NavigationView) profile.findViewById(R.id.navigation_view)).getMenu();
        // getTitle returns a CharSequence, hence contentEquals. The profile screen fetches the
        // counts, so settle polls until the title carries the unread count.
        assertTrue(AppHost.settle(() -> "Messages (1)".contentEquals(drawer.findItem(R.id.navigation_item_messages).getTitle()), 5000));
        assertEquals("Activity (1)", drawer.findItem(R.id.navigation_item_activity).getTitle().toString());
        // Choosing messages in this drawer starts the mailbox as the profile's next activity.
        drawer.performIdentifierAction(R.id.navigation_item_messages, 0);
        PVMessageActivity mailbox = Ui.next(profile);
        Ui.click(mailbox, "Hi Ava, where is the tote from?");
        Ui.waitFor(Ui.next(mailbox), "Hi Ava, where is the tote from?");
        // Advances the main looper's clock by 600 ms so that work posted with a delay of up to
        // that long runs before the counts are checked.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Menu mailboxDrawer = ((NavigationView) mailbox.findViewById(R.id.navigation_view)).getMenu();
        // The mailbox's own drawer is read. The suffix goes only from Messages; Activity keeps its
        // count of one because nothing in the activity feed was opened.
        assertTrue(AppHost.settle(() -> "Messages".contentEquals(mailboxDrawer.findItem(R.id.navigation_item_messages).getTitle()), 5000));
        assertEquals("Activity (1)", mailboxDrawer.findItem(R.id.navigation_item_activity).getTitle().toString());
    }

    /**
     * The phone's address book: one contact with a phone number, one with an e-mail address, each
     * standing twice, as in a contact merged from two accounts.
     */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows;
            // Projection, selection and sort order are ignored: each known URI returns its whole
            // fixed table whatever the caller asks for.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                rows = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                rows.addRow(new Object[] {"9001", "Dana Reyes"});
                rows.addRow(new Object[] {"9002", "Eli Park"});
            } else if (uri.equals(Phone.CONTENT_URI)) {
                rows = new MatrixCursor(new String[] {Phone.CONTACT_ID, Phone.NUMBER});
                rows.addRow(new Object[] {"9001", "555 0101"});
                rows.addRow(new Object[] {"9001", "555 0101"});
            } else if (uri.equals(Email.CONTENT_URI)) {
                rows = new MatrixCursor(new String[] {Email.CONTACT_ID, Email.DATA});
                rows.addRow(new Object[] {"9002", "eli@example.net"});
                rows.addRow(new Object[] {"9002", "eli@example.net"});
            } else {
                // Any other URI gets a cursor with only an _ID column and no rows, so such queries
                // read as empty rather than failing.
                rows = new MatrixCursor(new String[] {ContactsContract.Data._ID});
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any URI, and the write methods below change nothing,
            // returning a null URI or zero rows.
            return null;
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
