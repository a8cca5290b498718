/*
 * Opens the comments screen of the set Summer Linen from its home feed card and checks both what
 * the list shows and what comment.list returns. setUp builds the home screen and finds the card
 * before each test, and openComments clicks the card's comment button and takes the started
 * screen. The card therefore stays reachable afterwards, so its updated count can be read. The set
 * starts with two comments.
 */
package com.norlarix.app.feeds;

import android.view.View;
import android.widget.EditText;

import com.norlarix.AppHost;
import com.norlarix.R;
import com.norlarix.StandIn;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.baseUI.widgets.PVImageTextButton;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.model.Comment;
import com.norlarix.model.Entity;
import com.norlarix.profile.Ui;
import com.norlarix.utils.json.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The comments of a set, opened from its card in the home feed; a new one is added, an empty one refused. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    @Rule
    public final StandIn standIn = new StandIn("ava", "ava-pass");

    /**
     * Both are set again in setUp before every test.
     */
    private PVTopPicksActivity home;
    private View card;

    @Before
    public void setUp() throws Exception {
        home = Cards.home();
        card = Cards.card(home, "Summer Linen");
    }

    private PVSubActionActivity openComments() {
        card.findViewById(R.id.comment_btn).performClick();
        return Ui.next(home);
    }

    private static List<String> serverComments() {
        List<String> texts = new ArrayList<>();
        // Summer Linen is set 201. The server lists its comments newest first, as the expected
        // list in the first test shows.
        JsonObject summerLinen = new JsonObject().putString("object_id", "201").putString("cls", "collection");
        for (Entity comment : Cards.listed("comment.list", summerLinen)) {
            texts.add(((Comment) comment).getText());
        }
        return texts;
    }

    /** The authors and texts of the comments listed, without their ages. */
    private static List<String> shown(PVSubActionActivity comments) {
        List<String> texts = new ArrayList<>(AppHost.texts(comments.findViewById(android.R.id.list)));
        // Drops age labels and the NEW marker: "3h" and "12m" match a run of digits followed by
        // one word character, while "ava" does not.
        texts.removeIf(text -> text.matches("\\d+\\w|NEW"));
        return texts;
    }

    @Test
    public void commentsLoadAndANewCommentShowsAndIsKept() {
        PVSubActionActivity comments = openComments();
        // Waiting for a known comment ensures the list has loaded before it is read.
        Ui.waitFor(comments, "Love the sandals with this.");
        // Oldest at the top, as a conversation reads.
        List<String> before = List.of("ben", "Love the sandals with this.", "ava", "Thanks! They are so comfortable.");
        assertEquals(before, shown(comments));
        ((EditText) comments.findViewById(R.id.comment_editor)).setText("The tote makes it.");
        comments.findViewById(R.id.message_send_btn).performClick();
        String added = home.getString(R.string.comment_added);
        // The toast confirms that the comment was sent.
        assertTrue(AppHost.settle(() -> added.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The editor is cleared after a successful send.
        assertEquals("", ((EditText) comments.findViewById(R.id.comment_editor)).getText().toString());
        List<String> after = new ArrayList<>(before);
        after.addAll(List.of("ava", "The tote makes it."));
        // On screen the new comment is appended at the bottom.
        assertEquals(after, shown(comments));
        // The card on the home feed now shows 3, the two seeded comments plus this one, without a
        // reload.
        assertEquals("3", ((PVImageTextButton) card.findViewById(R.id.comment_btn)).getText().toString());
        // The server order is newest first, the reverse of the screen.
        assertEquals(List.of("The tote makes it.", "Thanks! They are so comfortable.", "Love the sandals with this."),
                serverComments());
    }

    @Test
    public void anEmptyCommentIsRefused() {
        PVSubActionActivity comments = openComments();
        Ui.waitFor(comments, "Love the sandals with this.");
        View send = comments.findViewById(R.id.message_send_btn);
        // The send button is disabled while the editor is empty.
        assertFalse(send.isEnabled());
        // Clicked anyway. No toast and an unchanged server count show that nothing was sent.
        send.performClick();
        AppHost.settle(() -> false, 500);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(2, serverComments().size());
        ((EditText) comments.findViewById(R.id.comment_editor)).setText("x");
        // A single character enables it again.
        assertTrue(send.isEnabled());
    }
}
