/*
 * Each static start method builds an argument bundle; intentFor then stamps it with the fragment's
 * class name and the origin and wraps it in an intent for this activity. onCreate reverses this:
 * it reads the origin into trackName for page naming, instantiates the named fragment with the
 * whole extras bundle as its arguments, and finishes if no fragment was named. Lists of users,
 * messages, announcements and comments travel as data sources saved into the bundle through
 * DataSourceRegistry. Single entities travel as ModelFactory key strings.
 */
package com.norlarix.app.baseUI.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.norlarix.app.baseUI.fragment.CommentsFragment;
import com.norlarix.app.baseUI.fragment.ContactsFragment;
import com.norlarix.app.baseUI.fragment.PVUserFragment;
import com.norlarix.app.group.GroupMembersFragment;
import com.norlarix.app.profile.AccountSettingsFragment;
import com.norlarix.app.profile.ConversationFragment;
import com.norlarix.app.profile.GroupAnnouncementsFragment;
import com.norlarix.app.profile.MessageRecipientsFragment;
import com.norlarix.app.profile.ProfileSettingFragment;
import com.norlarix.app.profile.ShareSettingsFragment;
import com.norlarix.app.search.SearchTabsFragment;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Collection2;
import com.norlarix.model.Entity;
import com.norlarix.model.Group;
import com.norlarix.model.GroupAnnouncement;
import com.norlarix.model.ModelFactory;
import com.norlarix.model.SetModel;
import com.norlarix.model.User;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.DataSourceRegistry;
import com.norlarix.utils.sharing.PinterestBoardSettingsFragment;

/**
 * Hosts one sub-screen: the fragment class named in the extras, given the extras as its arguments.
 * The start methods pick the fragment and its arguments; GA_TRACK_NAME is the origin.
 */
public class PVSubActionActivity extends PVActionBarActivity {

    /**
     * The origin, read from GA_TRACK_NAME in onCreate and returned as the page name prefix; it is
     * null for the start methods that pass no origin, such as messages, search and settings.
     */
    private String trackName;

    public static void startUserProfile(Context context, User user, String origin) {
        Bundle args = new Bundle();
        // The user is passed as its ModelFactory key string, so the bundle holds only a string.
        args.putString("SUB_ACTION_USER_PROFILE_USER", ModelFactory.toKeyString(user));
        context.startActivity(intentFor(context, PVUserFragment.class, args, origin));
    }

    public static void startForUser(Context context, User user, String origin) {
        // Delegates unchanged to startUserProfile.
        startUserProfile(context, user, origin);
    }

    /** The users of the source in a list titled title, with emptyText when there are none. */
    public static void startContacts(Context context, EntityDataSource<?, DataSourceItem> users, String title,
            String emptyText, String origin) {
        Bundle args = new Bundle();
        // The source is stored in args by way of DataSourceRegistry rather than put into the
        // bundle directly.
        DataSourceRegistry.getInstance().saveSource(args, users);
        args.putString("TITLE", title);
        args.putString("EMPTY_RESULT", emptyText);
        context.startActivity(intentFor(context, ContactsFragment.class, args, origin));
    }

    public static void startUserList(Context context, EntityDataSource<?, DataSourceItem> users, String title,
            String emptyText, String origin) {
        // Delegates unchanged to startContacts, so it opens the same ContactsFragment.
        startContacts(context, users, title, emptyText, origin);
    }

    /** The conversation with the user; compose puts the cursor in the message field. */
    public static void startMessages(Context context, User user, boolean compose) {
        // No prefilled message and no beacon URL.
        startMessageThread(context, user, compose, null, null);
    }

    /** The conversation with the user, its message field holding message (if any). */
    public static void startMessageThread(Context context, User user, boolean compose, String message,
            String beaconUrl) {
        Bundle args = new Bundle();
        // The conversation's source is the current account's mailbox view for this user's id, so
        // this needs a current user, and user must not be null since its id is read here.
        DataSourceRegistry.getInstance().saveSource(args,
                AccountSession.getCurrentUser().getMailboxView(user.getEntityId()));
        args.putString("MESSAGING_PARTICIPANT_USER", ModelFactory.toKeyString(user));
        args.putBoolean("ADD_MESSAGES_FLAG", compose);
        // message and beaconUrl may be null, as they are when coming from startMessages.
        args.putString("PREPOULATED_MESSAGES_FLAG", message);
        args.putString("MESSAGE_BEACON_URL", beaconUrl);
        // Null origin, so this screen reports a null page name prefix.
        context.startActivity(intentFor(context, ConversationFragment.class, args, null));
    }

    /** Picks the recipients of message (titled title); showAddressBook adds the phone's contacts. */
    public static void startMessageDialog(Context context, String message, String title, String beaconUrl,
            boolean showAddressBook) {
        Bundle args = new Bundle();
        args.putString("MESSAGE_CONTENT", message);
        args.putString("MESSAGE_TITLE", title);
        args.putString("MESSAGE_BEACON_URL", beaconUrl);
        args.putBoolean("MESSAGE_SHOW_ADDRESS_BOOK", showAddressBook);
        // As with the conversation, no origin is recorded.
        context.startActivity(intentFor(context, MessageRecipientsFragment.class, args, null));
    }

    public static void startGroupAnnouncements(Context context, Group group) {
        // Started with no origin; the bundle is built in announcementsIntent.
        context.startActivity(announcementsIntent(context, group, null));
    }

    /** The announcements of the announcement's group; newTask makes them the only screen of a new task. */
    public static void startGroupAnnouncementsFromGroup(Context context, GroupAnnouncement announcement,
            String origin, boolean newTask) {
        Intent intent = announcementsIntent(context, announcement.getGroup(), origin);
        if (newTask) {
            // setFlags replaces any flags on the intent; with these two the existing task is
            // cleared and the announcements screen starts alone in a new one, which also lets a
            // non-activity context start it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        context.startActivity(intent);
    }

    /** The members of the group. */
    public static void startGroupMembers(Context context, Group group, String origin) {
        Bundle args = new Bundle();
        args.putString("ARG_GROUP_KEY", ModelFactory.toKeyString(group));
        // The origin is stored twice: here for the fragment under its own key, and again as
        // GA_TRACK_NAME through intentFor.
        args.putString("ARG_GA_TRACK_NAME", origin);
        context.startActivity(intentFor(context, GroupMembersFragment.class, args, origin));
    }

    private static Intent announcementsIntent(Context context, Group group, String origin) {
        Bundle args = new Bundle();
        // Shared by both announcement starts: the group's announcement stream as the source, then
        // the group key and the origin, which may be null, under the announcement keys.
        DataSourceRegistry.getInstance().saveSource(args, group.getAnnouncementStream());
        args.putString("SUB_ACTION_GROUP_ANNOUNCEMENTS_GROUP", ModelFactory.toKeyString(group));
        args.putString("SUB_ACTION_GROUP_ANNOUNCEMENTS_GA_TRACK_NAME", origin);
        return intentFor(context, GroupAnnouncementsFragment.class, args, origin);
    }

    public static void startSearch(Context context) {
        // Tab index 0 opens search on the members tab.
        startWithTab(context, 0);
    }

    /** Search, on the tab (0 members, 1 groups, 2 products, 3 collections, 4 sets). */
    public static void startWithTab(Context context, int tab) {
        Bundle args = new Bundle();
        args.putInt("DEFAULT_TAB_INDEX", tab);
        context.startActivity(intentFor(context, SearchTabsFragment.class, args, null));
    }

    public static void startAccountSettings(Context context) {
        // The settings screens need no arguments beyond the fragment name that intentFor adds to
        // the empty bundle.
        context.startActivity(intentFor(context, AccountSettingsFragment.class, new Bundle(), null));
    }

    public static void startSharingServices(Context context) {
        context.startActivity(intentFor(context, ShareSettingsFragment.class, new Bundle(), null));
    }

    public static void startProfileSettings(Context context) {
        context.startActivity(intentFor(context, ProfileSettingFragment.class, new Bundle(), null));
    }

    /** The comments of a set or collection; compose puts the cursor in the comment field. */
    public static void startComments(Context context, Entity entity, String origin, boolean compose) {
        Bundle args = new Bundle();
        // entity must be a SetModel or a Collection2, since anything that is not a SetModel
        // reaches the Collection2 cast.
        if (entity instanceof SetModel) {
            DataSourceRegistry.getInstance().saveSource(args, ((SetModel) entity).getCommentsSource());
            // The total travels with the source: a set with 5 comments gives COMMENTS_TOTAL_KEY 5.
            args.putInt("COMMENTS_TOTAL_KEY", ((SetModel) entity).getCommentCount());
        } else {
            DataSourceRegistry.getInstance().saveSource(args, ((Collection2) entity).getComments());
            args.putInt("COMMENTS_TOTAL_KEY", ((Collection2) entity).getCommentsTotal());
        }
        args.putString("COMMENTED_ENTITY", ModelFactory.toKeyString(entity));
        args.putBoolean("ADD_COMMENTS_FLAG", compose);
        // The origin is stored both as TRACK_LOCATION and, through intentFor, as GA_TRACK_NAME.
        args.putString("TRACK_LOCATION", origin);
        context.startActivity(intentFor(context, CommentsFragment.class, args, origin));
    }

    /** Picking the Pinterest board to share the entity to; connected: the account was just connected. */
    public static void startPinterestBoard(Context context, Entity entity, boolean connected) {
        Bundle args = new Bundle();
        args.putString("PINTEREST_BOARD_ENTITY", ModelFactory.toKeyString(entity));
        args.putBoolean("PINTEREST_BOARD_CONNECTED", connected);
        context.startActivity(intentFor(context, PinterestBoardSettingsFragment.class, args, null));
    }

    private static Intent intentFor(Context context, Class<? extends Fragment> fragment, Bundle args,
            String origin) {
        // args is changed in place and becomes the intent's extras; with a null fragment no class
        // name is written, and onCreate then finishes at once.
        if (fragment != null) {
            args.putString("SUB_ACTION_FRAGMENT", fragment.getName());
        }
        // Written even when origin is null, which later gives a null trackName.
        args.putString("GA_TRACK_NAME", origin);
        return new Intent(context, PVSubActionActivity.class).putExtras(args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar.setDisplayHomeAsUpEnabled(true);
        Bundle extras = getIntent().getExtras();
        // getExtras is used without a null check; every intent from intentFor carries extras, so
        // this activity must be started through these methods.
        trackName = extras.getString("GA_TRACK_NAME");
        String fragment = extras.getString("SUB_ACTION_FRAGMENT");
        // Without a fragment name there is nothing to show, so the activity closes.
        if (fragment == null) {
            finish();
        } else if (savedInstanceState == null) {
            // The whole extras bundle, including SUB_ACTION_FRAGMENT and GA_TRACK_NAME, becomes
            // the fragment's arguments.
            addFragment(Fragment.instantiate(this, fragment, extras), "PVSubActionFragment");
        }
    }

    @Override
    public String getPageNamePrefix() {
        return trackName;
    }
}
