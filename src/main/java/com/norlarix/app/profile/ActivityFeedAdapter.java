/*
 * Binds grouped activity-feed entries to recycled card views, one PVActivity per group.
 * getSectionViewType sends entries whose entity id is "-1", or whose event list is null, to an
 * invisible placeholder; every other entry gets a card inflated from activity_list_item. bindItem
 * clears the image gallery, styles the relative date and passes the last event of the group to
 * bindActivity. bindActivity switches on the event id to build HTML title lines, choose a user
 * icon, milestone badge or trophy, and fill the gallery. The gallery column count is measured once
 * and shared by every row, and a per-holder token makes recycled rows ignore stale follow-state
 * loads.
 */
package com.norlarix.app.profile;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.adapter.GroupedAdapter;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Entity;
import com.norlarix.model.EventItem;
import com.norlarix.model.PVActivity;
import com.norlarix.model.User;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.imagecache.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ActivityFeedAdapter extends GroupedAdapter<PVActivity> {

    /**
     * Caches every view of one activity card so binding does not repeat findViewById; the same
     * holder is reused for different activities, so bindActivity must reset each view it may have
     * changed.
     */
    private static class ActivityViewHolder extends HeaderFooterRecyclerAdapter.ItemViewHolder {

        TextView title;
        TextView subTitle;
        TextView thirdTitle;
        TextView date;
        TextView bodyText;
        TextView comment;
        TextView mileStoneNum;
        ImageView mileStoneImg;
        View trophyView;
        TextView contestRank;
        LinearLayout imagesGallery;
        PVSquareImgView userIcon;
        Button followButton;
        /**
         * Identifies the follow-state listener that currently owns this holder; bindActivity
         * clears it and case 5 replaces it, so a late response for an older binding sees a
         * different value and returns without touching the button.
         */
        Object followBinding;

        public ActivityViewHolder(View v, HeaderFooterRecyclerAdapter adapter) {
            super(v, adapter);
            title = (TextView) v.findViewById(R.id.activity_title);
            subTitle = (TextView) v.findViewById(R.id.activity_sub_title);
            thirdTitle = (TextView) v.findViewById(R.id.activity_third_title);
            date = (TextView) v.findViewById(R.id.activity_date);
            bodyText = (TextView) v.findViewById(R.id.activity_body_text);
            comment = (TextView) v.findViewById(R.id.activity_comment);
            mileStoneNum = (TextView) v.findViewById(R.id.mile_stone_num);
            mileStoneImg = (ImageView) v.findViewById(R.id.mile_stone_img);
            trophyView = v.findViewById(R.id.contest_trophy_view);
            contestRank = (TextView) v.findViewById(R.id.contest_rank_num);
            imagesGallery = (LinearLayout) v.findViewById(R.id.activity_images_gallery);
            userIcon = (PVSquareImgView) v.findViewById(R.id.activity_user_icon);
            followButton = (Button) v.findViewById(R.id.activity_follow);
            // The holder itself is the default click listener; case 5 of bindActivity replaces it
            // with a follow handler once the user is known not to be followed.
            followButton.setOnClickListener(this);
        }
    }

    /**
     * Number of gallery images that fit across one row. It stays 0 until the first gallery is
     * measured in showGallery, and is then shared by all rows for the life of the adapter.
     */
    private int galleryColumns = 0;
    private final int emptyViewType;
    private final int itemViewType;
    private final LayoutInflater inflater;
    /**
     * Listener supplied by the caller for taps on a row's user icon; bindActivity sets the icon's
     * tag to the event user so the listener can read which user was tapped.
     */
    private final View.OnClickListener clickListener;

    public ActivityFeedAdapter(EntityDataSource<PVActivity, DataSourceItem> dataSource, Context context,
            View.OnClickListener clickListener) {
        super(dataSource, 1, context);
        // The two view types are taken from the base class one after the other, so they are
        // distinct values that do not clash with header or footer types.
        emptyViewType = nextViewType();
        itemViewType = nextViewType();
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
    }

    @Override
    protected HeaderFooterRecyclerAdapter.ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        HeaderFooterRecyclerAdapter.ItemViewHolder holder;
        // Placeholder rows get a bare View that is GONE, so they take no space in the list.
        if (viewType == emptyViewType) {
            View v = new View(context.getApplicationContext());
            v.setVisibility(View.GONE);
            holder = new HeaderFooterRecyclerAdapter.ItemViewHolder(v, this);
        } else {
            View v = LayoutInflater.from(context).inflate(R.layout.activity_list_item, parent, false);
            holder = new ActivityViewHolder(v, this);
        }
        return holder;
    }

    @Override
    protected void bindItem(HeaderFooterRecyclerAdapter.ItemViewHolder holder, int groupPosition, int childPosition) {
        // Placeholder rows have no views to fill, and casting their holder to ActivityViewHolder
        // below would fail.
        if (getItemViewType(groupPosition) == emptyViewType) {
            return;
        }

        PVActivity act = getItem(groupPosition);
        ArrayList<EventItem> events = act.getEvents();

        final ActivityViewHolder activityHolder = (ActivityViewHolder) holder;
        // The event at the end of the list supplies the user and event id for the whole group, so
        // the list must hold at least one event.
        EventItem firstEvent = events.get(events.size() - 1);

        // Gallery images are always inserted at index 0, so removing every child except the last
        // clears the images from a previous binding and keeps the final child that was there
        // before.
        int size = activityHolder.imagesGallery.getChildCount();
        if (size > 1) {
            activityHolder.imagesGallery.removeViews(0, size - 1);
        }
        activityHolder.imagesGallery.setVisibility(View.GONE);
        activityHolder.comment.setVisibility(View.GONE);

        // The relative time is upper-cased before it is compared, and the comparison ignores case,
        // so the time_new label matches in any case and gets the blue highlight instead of the
        // normal meta colours.
        String time = ViewUtils2.timeSince(act.getTime());
        time = time.toUpperCase();
        if (PVApplication.getInstance().getString(R.string.time_new).equalsIgnoreCase(time)) {
            activityHolder.date.setTextColor(context.getResources().getColor(R.color.white));
            activityHolder.date.setBackgroundColor(context.getResources().getColor(R.color.active_state_blue));
        } else {
            activityHolder.date.setTextColor(context.getResources().getColor(R.color.meta));
            activityHolder.date.setBackgroundColor(context.getResources().getColor(R.color.card_bg));
        }
        activityHolder.date.setText(time);
        // Date and gallery are reset first, so bindActivity only has to add what its event type
        // needs.
        bindActivity(firstEvent, act, activityHolder);
    }

    @Override
    protected int getSectionViewType(int groupPosition, int childPosition) {

        PVActivity act = getItem(groupPosition);

        ArrayList<EventItem> events = act.getEvents();

        if ("-1".equals(act.getEntityId()) || events == null) {
            return emptyViewType;
        }
        return itemViewType;
    }

    /**
     * Builds up to three HTML title lines and a plain body from one event, then sets visibility on
     * every optional view so nothing carries over from the last activity bound to this holder. The
     * locals start as null or false, and the switch fills only the ones its case uses; any null
     * text hides its view. Counts in the titles come from the size of the whole event list, not
     * from the single event passed in.
     */
    private void bindActivity(EventItem item, PVActivity pvActivity, ActivityViewHolder holder) {
        String title = null;
        String subTitle = null;
        String thirdTitle = null;
        String body = null;
        boolean isMilestone = false;
        boolean showTrophy = false;
        String contestRank = null;
        Entity entity = null;
        // Most titles are capped at two lines; only the group announcement and contest winner
        // cases raise this to four.
        int titleMaxLines = 2;
        ArrayList<EventItem> events = pvActivity.getEvents();

        // The follow button fades to alpha 0 and is hidden when tapped, so a recycled holder must
        // restore full opacity and start hidden until case 5 decides whether to show it.
        holder.followButton.setAlpha(1);
        holder.followButton.setVisibility(View.GONE);
        holder.followBinding = null;
        holder.trophyView.setVisibility(View.GONE);
        User u = item.getUser();
        // The event user is the default icon entity; group and contest cases replace it with the
        // group or contest.
        entity = u;
        switch (item.getEventId()) {
        case 4: // liked sets
            // Example: five grouped events give the liked string, then 5, then the plural form of
            // set chosen for a count of 5.
            title = formatBoldPrefix(u.getLabel(), String.format("%s %d %s", ViewUtils.getString(R.string.liked), events.size(),
                    ViewUtils.getQuantityString(R.plurals.set, events.size())));
            showGallery(pvActivity.getEvents(), holder, true, false, false, false, null);
            break;
        case 32: // tagged the user
            title = formatBoldPrefix(u.getLabel(),
                    String.format("%s %d %s", ViewUtils.getString(R.string.tagged_you), events.size(), ViewUtils.getQuantityString(R.plurals.time, events.size())));
            showGallery(events, holder, true, true, false, true, null);
            break;
        case 13: // liked collections
            title = formatBoldPrefix(u.getLabel(), String.format("%s %d %s", ViewUtils.getString(R.string.liked), events.size(),
                    ViewUtils.getQuantityString(R.plurals.collection, events.size())));
            showGallery(pvActivity.getEvents(), holder, false, false, false, true, null);
            break;
        case 5: // new follower
            title = formatBoldPrefix(u.getLabel(), context.getString(R.string.is_follow_u));
            final Button followButton = holder.followButton;
            final User user = u;
            final ActivityViewHolder followHolder = holder;
            // Runs either at once or after loadUser finishes. The button is shown only if the user
            // is still not followed, so a user who is already followed leaves it hidden.
            Response.Listener<Entity> followLoadResponseListener = new Response.Listener<Entity>() {
                @Override
                public void onResponse(Entity entity) {
                    // The holder may have been rebound while the user was loading; if so
                    // followBinding now holds something else and this response is dropped.
                    if (followHolder.followBinding != this) {
                        return;
                    }
                    if (!user.isFollowing()) {
                        followButton.setVisibility(View.VISIBLE);
                        followButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Following is toggled only when the context is a
                                // PVActionBarActivity, but the button still fades out and the
                                // analytics event is still sent either way.
                                if (context instanceof PVActionBarActivity) {
                                    PVActionBarActivity activity = (PVActionBarActivity) context;
                                    user.toggleFollow(activity);
                                }
                                animateFollowButton(followButton, user);
                                User currentUser = AccountSession.getCurrentUser();
                                // With no signed-in user there is no follower to report, so
                                // tracking is skipped.
                                if (currentUser != null) {
                                    AnalyticsTracker.trackFollow(currentUser, user);
                                }
                            }
                        });
                    }
                }
            };
            // The token is stored before the load starts, so a synchronous onResponse below
            // already passes its own check.
            holder.followBinding = followLoadResponseListener;
            if (user.isLoaded()) {
                followLoadResponseListener.onResponse(user);
            } else {
                user.loadUser(followLoadResponseListener);
            }
            break;
        case 46: // friends summary
            title = friendsSummaryText(events);
            showGallery(events, holder, false, false, true, false, null);
            break;
        case 2: // promoted items used in a set
            title = usedPromotedItemsText(events);
            showGallery(events, holder, false, true, false, false, item.getSet());
            break;
        case 14: // promoted sets used in a collection
            title = usedPromotedSetsText(events);
            showGallery(events, holder, true, false, false, false, item.getLookbook());
            break;
        case 8: // message
            title = formatBoldPrefix(u.getLabel(), context.getString(R.string.sent_u_msg));
            body = item.getMessage();
            break;
        case 1: // comment on a set
            title = formatBoldPrefix(u.getLabel(), context.getString(R.string.commented_on));
            // An empty list with an entity makes showGallery show just the commented set, with no
            // per-event images.
            showGallery(new ArrayList<EventItem>(), holder, false, false, true, false, item.getSet());
            holder.comment.setText(item.getComment());
            holder.comment.setVisibility(View.VISIBLE);
            break;
        case 49: // set likes milestone
            // The milestone badge shows the bare amount, while the title puts the same amount into
            // the localized sentence.
            title = String.format(context.getString(R.string.sets_favored_times), item.getAmount());
            showMileStone(String.valueOf(item.getAmount()), holder);
            isMilestone = true;
            break;
        case 28: // set views milestone
            title = String.format(context.getString(R.string.viewed_times), item.getAmount());
            showMileStone(String.valueOf(item.getAmount()), holder);
            isMilestone = true;
            break;
        case 29: // followers milestone
            title = String.format(context.getString(R.string.user_follower_num), item.getAmount());
            showMileStone(String.valueOf(item.getAmount()), holder);
            isMilestone = true;
            break;
        case 30: // continuous set creation milestone
            title = formatContinuousCreation(item);
            showMileStone(String.valueOf(item.getRun()), holder);
            isMilestone = true;
            break;
        case 31: // continuous clipping milestone
            title = formatContinuousClip(item);
            showMileStone(String.valueOf(item.getRun()), holder);
            isMilestone = true;
            break;
        case 27: // most viewed set rank milestone
            title = String.format(context.getString(R.string.set_most_viewed), ViewUtils2.toOrdinal(item.getRank()));
            // Rank milestones have no number to show, so the badge shows the yes_exclamation text
            // instead.
            showMileStone(context.getString(R.string.yes_exclamation), holder);
            isMilestone = true;
            break;
        case 44: // featured set or collection
            title = featuredText(item);
            showMileStone(context.getString(R.string.yes_exclamation), holder);
            isMilestone = true;
            // A featured event shows its set if it has one and otherwise its collection; with
            // neither, the gallery becomes visible but nothing is added.
            if (item.hasSet()) {
                showGallery(new ArrayList<EventItem>(), holder, false, false, false, false, item.getSet());
            } else if (item.hasLookbook()) {
                showGallery(new ArrayList<EventItem>(), holder, false, false, false, false, item.getLookbook());
            }
            break;
        case 45: // top sets
            title = context.getString(R.string.top_sets);
            showMileStone(context.getString(R.string.yes_exclamation), holder);
            isMilestone = true;
            // A null event list is passed, which only works because a non-null entity makes
            // showGallery use the entity and never read the list.
            if (item.getSet() != null && !TextUtils.isEmpty(item.getSet().getEntityId())) {
                showGallery(null, holder, false, false, false, false, item.getSet());
            } else if (item.getLookbook() != null && !TextUtils.isEmpty(item.getLookbook().getEntityId())) {
                showGallery(null, holder, false, false, false, false, item.getLookbook());
            }
            break;
        case 43: // promoted to the home page
            title = context.getString(R.string.you_promoted_to_home_page);
            showMileStone(context.getString(R.string.yes_exclamation), holder);
            isMilestone = true;
            break;
            case 7: {
                // shows group announcement
                title = formatBoldMiddle(context.getString(R.string.group_announcement),
                        item.getGroup() == null ? "" : item.getGroup().getLabel(),
                        context.getString(R.string.quoted_string, item.getText() == null ? "" : item.getText()));
                titleMaxLines = 4;
                // The trophy flag makes the icon show the group, but it cannot be clicked.
                showTrophy = true;
                entity = item.getGroup();
                break;
            }
            case 60: {
                // shows group join accepted event messages
                title = formatBoldSuffix(context.getString(R.string.group_accepted), item.getGroup().getLabel());
                entity = item.getGroup();
                break;
            }
            case 33: {
                // shows contest conclude messages
                title = context.getString(R.string.contest_conclude_contest_name, item.getContest().getLabel());
                subTitle = context.getString(R.string.contest_conclude_announce);
                thirdTitle = formatBold(context.getString(R.string.congratulate_the_winners));
                showTrophy = true;
                entity = item.getContest();
                break;
            }
            case 3: {
                // shows contest winner message
                title = formatBoldPrefixText(context.getString(R.string.congrats_you_won_contest),
                        context.getString(R.string.won_contest_name, item.getContest().getLabel()));
                // The rank text is the only thing that makes the trophy badge visible in the block
                // after the switch.
                contestRank = ViewUtils2.ordinalRank(item.getEntryRank());
                showTrophy = true;
                titleMaxLines = 4;
                entity = item.getContest();
                break;
            }
            case 38: // items added to a collection
                title = appendSection(pvActivity);
                Entity object = item.getObject();
                // When the target object is a user and every grouped event points at that same
                // object, the gallery shows just that object instead of one image per event.
                if (object != null && object instanceof User && allSameObject(pvActivity)) {
                    showGallery(events, holder, false, true, false, false, object);
                    break;
                }
                showGallery(events, holder, false, true, false, false, null);
                break;
            case 39: // set shared
                // The format has four slots: owner phrase, shared phrase, service name and the
                // plural of time chosen from the event count.
                title = String.format("%s %s %s %s", item.isPromoted() ? context.getString(R.string.your_promoted_set) : context.getString(
                            R.string.your_set),
                        context.getString(R.string.was_shared_on), item.getService(), ViewUtils.getQuantityString(R.plurals.time, events.size()));
                showGallery(events, holder, false, false, false, false, item.getSet());
                break;
            case 40: // item shared
                title = String.format("%s %s %s %s", item.isPromoted() ? context.getString(R.string.your_promoted_item) : context.getString(
                            R.string.your_item),
                        context.getString(R.string.was_shared_on), item.getService(), ViewUtils.getQuantityString(R.plurals.time, events.size()));
                showGallery(events, holder, false, false, false, false, item.getThing());
                break;
            case 41: // collection shared
                title = String.format("%s %s %s %s", item.isPromoted() ? context.getString(R.string.your_promoted_collection) : context.getString(
                                R.string.your_collection),
                        context.getString(R.string.was_shared_on), item.getService(), ViewUtils.getQuantityString(R.plurals.time, events.size()));
                showGallery(events, holder, false, false, false, false, item.getLookbook());
                break;
            case 42: // comment on a collection
                title = formatBoldPrefix(u.getLabel(), context.getString(R.string.commented_on));
                showGallery(new ArrayList<EventItem>(), holder, false, false, true, false, item.getLookbook());
                holder.comment.setText(item.getComment());
                holder.comment.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // Titles are parsed as HTML because the format helpers wrap names in bold and font tags;
        // the body is set as plain text.
        if (title == null) {
            holder.title.setVisibility(View.GONE);
        } else {
            holder.title.setMaxLines(titleMaxLines);
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(Html.fromHtml(title));
        }

        if (subTitle == null) {
            holder.subTitle.setVisibility(View.GONE);
        } else {
            holder.subTitle.setVisibility(View.VISIBLE);
            holder.subTitle.setText(Html.fromHtml(subTitle));
        }

        if (thirdTitle == null) {
            holder.thirdTitle.setVisibility(View.GONE);
        } else {
            holder.thirdTitle.setVisibility(View.VISIBLE);
            holder.thirdTitle.setText(Html.fromHtml(thirdTitle));
        }

        if (body == null) {
            holder.bodyText.setVisibility(View.GONE);
        } else {
            holder.bodyText.setVisibility(View.VISIBLE);
            holder.bodyText.setText(body);
        }

        // Ordinary events show a clickable icon of the entity, tagged with the event user for
        // clickListener. Milestone events skip this block because showMileStone already hid the
        // icon and showed the badge.
        if (!isMilestone && !showTrophy) {
            holder.userIcon.setVisibility(View.VISIBLE);
            holder.userIcon.setClickable(true);
            holder.mileStoneImg.setVisibility(View.GONE);
            holder.mileStoneNum.setVisibility(View.GONE);
            ImageLoader.bindEntity(holder.userIcon, entity);
            holder.userIcon.setOnClickListener(clickListener);
            holder.userIcon.setTag(u);
        }

        // Trophy events show the group or contest image, but the icon cannot be clicked and its
        // tag holds the event's contest rather than the user.
        if (showTrophy) {
            holder.userIcon.setVisibility(View.VISIBLE);
            holder.mileStoneImg.setVisibility(View.GONE);
            holder.mileStoneNum.setVisibility(View.GONE);
            ImageLoader.bindEntity(holder.userIcon, entity);
            holder.userIcon.setOnClickListener(null);
            holder.userIcon.setClickable(false);
            holder.userIcon.setTag(item.getContest());
            // Only a contest winner sets a rank, so the trophy overlay stays hidden for every
            // other trophy event.
            if (contestRank != null) {
                holder.trophyView.setVisibility(View.VISIBLE);
                holder.contestRank.setText(contestRank);
            }
        }
    }

    /**
     * Wraps the whole text in bold tags and a font tag in the primary_dark colour, for use with
     * Html.fromHtml.
     */
    private String formatBold(String text) {
        StringBuffer txt = new StringBuffer();
        txt.append("<b><font color=").append(ViewUtils.getColorString(R.color.primary_dark)).append(">")
                .append(text).append("</font></b>");
        return txt.toString();
    }

    /**
     * Bold, coloured lead-in followed by a space and the plain remainder, as in a user name
     * followed by the action.
     */
    private String formatBoldPrefix(String boldStr, String remainStr) {
        StringBuffer txt = new StringBuffer();
        txt.append("<b><font color=").append(ViewUtils.getColorString(R.color.primary_dark)).append(">")
                .append(boldStr).append("</font></b> ").append(remainStr);
        return txt.toString();
    }

    /**
     * Produces the same markup as formatBoldPrefix.
     */
    private String formatBoldPrefixText(String boldStr, String remainStr) {
        StringBuffer txt = new StringBuffer();
        txt.append("<b><font color=").append(ViewUtils.getColorString(R.color.primary_dark)).append(">")
                .append(boldStr).append("</font></b> ").append(remainStr);
        return txt.toString();
    }

    /**
     * Plain text first, then a space and the bold, coloured part at the end.
     */
    private String formatBoldSuffix(String remainStr, String boldStr) {
        StringBuffer txt = new StringBuffer();
        txt.append(remainStr).append(" <b><font color=").append(ViewUtils.getColorString(R.color.primary_dark)).append(">")
                .append(boldStr).append("</font></b>");
        return txt.toString();
    }

    /**
     * The space goes only before the bold part; the suffix is appended directly after the closing
     * tags, so it must carry its own leading space or punctuation.
     */
    private String formatBoldMiddle(String prefix, String boldStr, String suffix) {
        StringBuffer txt = new StringBuffer();
        txt.append(prefix).append(" <b><font color=").append(ViewUtils.getColorString(R.color.primary_dark)).append(">")
                .append(boldStr).append("</font></b>").append(suffix);
        return txt.toString();
    }

    /**
     * A non-null entity wins over the event list and adds exactly one image. Otherwise the list is
     * drawn, but only once galleryColumns is known: the first call waits for the gallery to be
     * measured. The flags pick which entity of each event is shown.
     */
    private void showGallery(final ArrayList<EventItem> events, final ActivityViewHolder holder, final boolean showSets,
            final boolean showThings, final boolean showUsers, final boolean showLookbooks, final Entity entity) {
        holder.imagesGallery.setVisibility(View.VISIBLE);
        if (entity != null) {
            addGalleryImage(entity, holder);
        } else if (galleryColumns == 0) {
            // the column count is only known once the gallery has been measured
            ViewUtils.requestViewSize(holder.imagesGallery, new ViewUtils.SizeListener() {
                @Override
                public void onSizeChanged(int width, int height) {
                    int imageDimen = PVApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.activity_gallery_image_dimen);
                    // Example: a measured width of 1000 px and an image size of 240 px give 4
                    // columns; integer division drops the partial column.
                    galleryColumns = width / imageDimen;
                    // The callback reuses the holder it captured, so a view recycled before
                    // measuring finishes still gets these images.
                    addGalleryImages(events, holder, showSets, showUsers, showThings, showLookbooks);
                }
            });
        } else {
            // Columns are already known, so images are added at once with no wait for layout.
            addGalleryImages(events, holder, showSets, showUsers, showThings, showLookbooks);
        }
    }

    /**
     * Replaces the user icon with the milestone image and its caption; the icon stays hidden until
     * a later binding sets it visible again.
     */
    private void showMileStone(String content, ActivityViewHolder holder) {
        holder.mileStoneNum.setText(content);
        holder.userIcon.setVisibility(View.GONE);
        holder.mileStoneImg.setVisibility(View.VISIBLE);
        holder.mileStoneNum.setVisibility(View.VISIBLE);
    }

    private String formatContinuousCreation(EventItem event) {
        String text = String.format(context.getString(R.string.continuous_creation_num), event.getRun());
        // The record note is added only when the run is within 9 of the maximum. Example: run 25,
        // max 30 gives 5, so current_record is added; run 30, max 30 gives you_hold_record; run
        // 10, max 30 gives 20, so there is no note.
        if (event.getMax() - event.getRun() < 10) {
            if (event.getRun() == event.getMax()) {
                text += context.getString(R.string.you_hold_record);
            } else {
                text += context.getString(R.string.current_record);
            }
        }
        return text;
    }

    private String formatContinuousClip(EventItem event) {
        String text = String.format(context.getString(R.string.continuous_clip_num), event.getRun());
        // Same record rule as formatContinuousCreation, applied to the clipping-run text.
        if (event.getMax() - event.getRun() < 10) {
            if (event.getRun() == event.getMax()) {
                text += context.getString(R.string.you_hold_record);
            } else {
                text += context.getString(R.string.current_record);
            }
        }
        return text;
    }

    private String featuredText(EventItem item) {
        String title;
        // Any event with a set gets set wording, promoted or not; every other event is treated as
        // a featured collection.
        if (item.getSet() != null) {
            title = item.isPromoted() ? context.getString(R.string.promoted_set_is_featured) : context
                    .getString(R.string.set_is_featured);
        } else {
            title = context.getString(R.string.collection_is_featured);
        }
        return title;
    }

    private String usedPromotedItemsText(ArrayList<EventItem> events) {
        // The last event supplies the user name; the list must not be empty, since get(size - 1)
        // would then fail.
        EventItem item = events.get(events.size() - 1);
        boolean allPromoted = true;
        // One event that is not promoted switches the wording to the plain item plural; the loop
        // keeps going but cannot flip the flag back.
        for (EventItem eventItem : events) {
            if (!eventItem.isPromoted()) {
                allPromoted = false;
            }
        }

        if (allPromoted) {
            return formatBoldPrefix(item.getUser().getLabel(), String.format("%s %s %s", ViewUtils.getString(R.string.used), ViewUtils.getQuantityString(
                            R.plurals.promoted_item, events.size()), ViewUtils.getString(R.string.in_a_set)));
        }
        return formatBoldPrefix(item.getUser().getLabel(), String.format("%s %s %s",
                ViewUtils.getString(R.string.used), ViewUtils.getQuantityString(R.plurals.pv_item, events.size()), ViewUtils.getString(R.string.in_a_set)));
    }

    private String usedPromotedSetsText(ArrayList<EventItem> events) {
        // Same pattern as usedPromotedItemsText, worded for sets used in a collection.
        EventItem item = events.get(events.size() - 1);
        boolean allPromoted = true;
        for (EventItem eventItem : events) {
            if (!eventItem.isPromoted()) {
                allPromoted = false;
            }
        }

        if (allPromoted) {
            return formatBoldPrefix(item.getUser().getLabel(), String.format("%s %s %s", ViewUtils.getString(R.string.used), ViewUtils.getQuantityString(
                            R.plurals.promoted_set, events.size()), ViewUtils.getString(R.string.in_a_collection)));
        }
        return formatBoldPrefix(item.getUser().getLabel(), String.format("%s %s %s",
                ViewUtils.getString(R.string.used), ViewUtils.getQuantityString(R.plurals.pv_set, events.size()), ViewUtils.getString(R.string.in_a_collection)));
    }

    /**
     * Builds the title for grouped add-to-collection events from the last event's source and
     * object type. A clip source always wins. Otherwise the object type selects the "from your
     * set", "from your profile" or "from you" ending, and any case that sets nothing falls back to
     * a plain liked-count title.
     */
    private String appendSection(PVActivity pvActivity) {
        ArrayList<EventItem> events = pvActivity.getEvents();
        EventItem item = events.get(events.size() - 1);

        String objType = item.getObjType();
        String title = null;
        // An empty object type counts as mixed, so the loop runs only when there is a type to
        // compare.
        boolean allEventsSameType = !TextUtils.isEmpty(objType);
        if (allEventsSameType) {
            for (EventItem eventItem : events) {
                if (!objType.equals(eventItem.getObjType())) {
                    allEventsSameType = false;
                    break;
                }
            }
        }

        if ("clip".equals(item.getSource())) {
            title = formatBoldPrefix(item.getUser().getLabel(), String.format("%s %s %s %s",
                    ViewUtils.getString(R.string.clipped), ViewUtils.getQuantityString(R.plurals.pv_item, events.size()), ViewUtils.getString(R.string.from),
                    item.getDisplayUrl()));
        } else if (!TextUtils.isEmpty(objType)) {
            // Mixed object types across the group give the general "from you" ending.
            if (!allEventsSameType) {
                title = formatBoldPrefix(item.getUser().getLabel(), String.format("%s %d %s %s", ViewUtils.getString(R.string.liked), events.size(),
                        ViewUtils.getQuantityString(R.plurals.pv_item, events.size()), ViewUtils.getString(R.string.from_you)));
            } else if ("collection".equals(objType)) {
                // Collection events name "your set" only when every event targets the same object.
                if (allSameObject(pvActivity)) {
                    title = formatBoldPrefix(item.getUser().getLabel(), String.format("%s %d %s %s", ViewUtils.getString(R.string.liked), events.size(),
                            ViewUtils.getQuantityString(R.plurals.pv_item, events.size()), ViewUtils.getString(R.string.from_your_set)));
                } else {
                    title = formatBoldPrefix(item.getUser().getLabel(), String.format("%s %d %s %s", ViewUtils.getString(R.string.liked), events.size(),
                            ViewUtils.getQuantityString(R.plurals.pv_item, events.size()), ViewUtils.getString(R.string.from_you)));
                }
            } else if ("user".equals(objType)) {
                title = formatBoldPrefix(item.getUser().getLabel(), String.format("%s %d %s %s", ViewUtils.getString(R.string.liked), events.size(),
                        ViewUtils.getQuantityString(R.plurals.pv_item, events.size()), ViewUtils.getString(R.string.from_your_profile)));
            } else if ("user_fav".equals(objType)) {
                title = formatBoldPrefix(item.getUser().getLabel(), String.format("%s %d %s %s", ViewUtils.getString(R.string.liked), events.size(),
                        ViewUtils.getQuantityString(R.plurals.pv_item, events.size()), ViewUtils.getString(R.string.from_you)));
            }
        }

        if (TextUtils.isEmpty(title)) {
            title = formatBoldPrefix(item.getUser().getLabel(), String.format("%s %d %s", ViewUtils.getString(R.string.liked), events.size(),
                    ViewUtils.getQuantityString(R.plurals.pv_item, events.size())));
        }

        return title;
    }

    /**
     * Reports whether every event in the activity refers to the same object as the last event,
     * compared with equals. A null last event or a null object counts as all the same, since there
     * is nothing to compare. The event list must not be empty.
     */
    public static boolean allSameObject(PVActivity pvActivity) {

        ArrayList<EventItem> events = pvActivity.getEvents();
        EventItem item = events.get(events.size() - 1);
        if (item == null) {
            return true;
        }
        Entity obj = item.getObject();
        boolean allObjectEqual = true;
        if (obj != null) {
            for (EventItem eventItem : events) {
                if (!obj.equals(eventItem.getObject())) {
                    allObjectEqual = false;
                    break;
                }
            }
        }

        return allObjectEqual;
    }

    /**
     * Joins each distinct, non-empty service name in first-seen order with the localized "and".
     * Example: services alpha, beta, alpha and an empty one give "alpha and beta". The friend
     * plural still uses the full event count, including duplicates and events with no service.
     */
    private String friendsSummaryText(ArrayList<EventItem> events) {
        StringBuffer buffer = new StringBuffer();
        Set<String> services = new HashSet<String>();
        String service;
        for (EventItem e : events) {
            service = e.getService();
            if (TextUtils.isEmpty(service) || services.contains(service)) {
                continue;
            }
            services.add(service);
            if (buffer.length() == 0) {
                buffer.append(service);
            } else {
                buffer.append(String.format(" %s %s", context.getString(R.string.and), service));
            }
        }
        return String.format("%s %s %s %s %s", ViewUtils.getString(R.string.you_have), ViewUtils.getQuantityString(
                        R.plurals.friend, events.size()), ViewUtils.getString(R.string.from),
                buffer.toString(), ViewUtils.getString(R.string.on_norlarix));
    }

    /**
     * ****************************** image gallery **************************************
     */
    private void addGalleryImage(Entity entity, ActivityViewHolder holder) {
        // Inflated with no parent, so explicit square layout params of the gallery image size are
        // set before the view is inserted at the front.
        PVSquareImgView icon = (PVSquareImgView) inflater.inflate(R.layout.activity_gallery_item, null);
        ImageLoader.bindEntity(icon, entity);
        int imageDimen = PVApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.activity_gallery_image_dimen);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.width = imageDimen;
        params.height = imageDimen;
        holder.imagesGallery.addView(icon, 0, params);
    }

    /**
     * Draws at most galleryColumns events. It walks backwards while inserting each image at index
     * 0, so the images end up in list order. Example: three columns and five events insert event
     * 2, then 1, then 0, which reads 0, 1, 2 from the left. Each event shows the first available
     * entity in the order set, thing, collection, user; an event that matches none of these adds
     * nothing.
     */
    private void addGalleryImages(ArrayList<EventItem> activities, ActivityViewHolder holder, final boolean showSets, final boolean showUsers,
            final boolean showThings, final boolean showLookbooks) {
        int length = Math.min(galleryColumns, activities.size());
        EventItem activity;
        // The order within a row depends on this backward walk together with addGalleryImage
        // inserting at index 0.
        for (int i = length - 1; i >= 0; i--) {
            activity = activities.get(i);
            if (showSets && activity.hasSet()) {
                addGalleryImage(activity.getSet(), holder);
            } else if (showThings && activity.hasThing()) {
                addGalleryImage(activity.getThing(), holder);
            } else if (showLookbooks && activity.hasLookbook()) {
                addGalleryImage(activity.getLookbook(), holder);
            } else if (showUsers) {
                addGalleryImage(activity.getUser(), holder);
            }
        }
    }

    /**
     * follow
     */
    private void animateFollowButton(final Button button, User user) {
        // Clicks are disabled before the fade so a second tap during the 500 ms animation cannot
        // run the follow handler again; bindActivity restores alpha and visibility when the holder
        // is reused.
        button.setClickable(false);
        button.animate().setListener(new ViewUtils.AnimatorEndListener() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hiding the button only after the fade ends keeps it on screen while it fades
                // out.
                button.setVisibility(View.GONE);

            }

        }).setDuration(500).alpha(0).start();

        // The followed-back message needs an Activity to show in, so it is skipped for any other
        // context.
        if (context instanceof Activity) {
            ViewUtils.showMessage(ViewUtils.formatString(R.string.followed_back, new Object[]{user.getLabel()}), (Activity) context);
        }
    }
}
