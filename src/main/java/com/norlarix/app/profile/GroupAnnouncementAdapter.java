/*
 * Shows a group's announcements as a card list: a header card describing the group comes first,
 * followed by one row per announcement. The GroupedAdapter base is fed from the group's own
 * announcement stream. Header and rows both use AnnouncementViewHolder, bound through bindGroup
 * for the header and bindAnnouncement for rows. Every row shares one view type taken from
 * nextViewType when the adapter is created, and auto-load and active mode are switched on in the
 * constructor.
 */
package com.norlarix.app.profile;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.DetailStreamActivity;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.baseUI.adapter.GroupedAdapter;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.link.ContestLinkHandler;
import com.norlarix.app.baseUI.widgets.PVCircleImageView;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Group;
import com.norlarix.model.GroupAnnouncement;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.imagecache.ImageLoader;

public class GroupAnnouncementAdapter extends GroupedAdapter<GroupAnnouncement> {

    /**
     * The group described by the header card. bindHeaderHolder leaves the header unbound while
     * this is null.
     */
    private Group group;
    /**
     * One view type per adapter instance, returned for every section so that all announcement rows
     * recycle into each other.
     */
    private final int viewType = nextViewType();

    /**
     * The header row goes through the header card layout; rows are built through
     * createItemViewHolder instead.
     */
    @Override
    protected RecyclerView.ViewHolder createHeader(ViewGroup parent, int viewType) {
        return createHeaderHolder(parent, viewType);
    }

    /**
     * The same holder serves both the header layout and the row layout, so each view is looked up
     * by the same ids in either layout.
     */
    public static class AnnouncementViewHolder extends HeaderFooterRecyclerAdapter.ItemViewHolder {

        private final TextView titleView;
        private final TextView dateView;
        private final TextView messageView;
        private final PVCircleImageView creatorIcon;
        private final PVSquareImgView groupIcon;
        private final CardView cardView;
        private final View moderatorBadge;

        public AnnouncementViewHolder(View itemView, final HeaderFooterRecyclerAdapter adapter) {
            super(itemView, adapter);
            titleView = (TextView) itemView.findViewById(R.id.announcement_title);
            dateView = (TextView) itemView.findViewById(R.id.announcement_date);
            messageView = (TextView) itemView.findViewById(R.id.announcement_message);
            creatorIcon = (PVCircleImageView) itemView.findViewById(R.id.user_icon);
            groupIcon = (PVSquareImgView) itemView.findViewById(R.id.group_icon);
            cardView = (CardView) itemView.findViewById(R.id.announcement_card);
            moderatorBadge = itemView.findViewById(R.id.moderator_badge);
        }

        /**
         * Fills a card from one announcement: the creator's avatar, a title built from user_posted
         * with the creator's label and parsed as HTML, the message text, and a relative date. When
         * showGroup is true, the moderator badge is shown and tapping the card opens the
         * announcement list. When it is false, links in the message are made clickable instead.
         * Rows from this adapter always pass false.
         */
        public void bindAnnouncement(final GroupAnnouncement announcement, boolean showGroup) {

            final Context context = itemView.getContext();
            ImageLoader.bindEntity(creatorIcon, announcement.getCreatedBy());

            //title
            titleView.setText(Html.fromHtml(context.getString(R.string.user_posted, announcement.getCreatedBy().getLabel())));

            //message
            messageView.setText(announcement.getLabel());
            messageView.setVisibility(View.VISIBLE);

                    /*show date*/
            String dateDescription = ViewUtils2.timeSince(announcement.getCreatedOn()).toUpperCase();
            // The comparison ignores case because dateDescription was upper-cased above. Text
            // equal to time_new is drawn white on active blue; any other age uses the meta colour
            // on the card background.
            if (PVApplication.getInstance().getString(R.string.time_new).equalsIgnoreCase(dateDescription)) {
                dateView.setTextColor(context.getResources().getColor(R.color.white));
                dateView.setBackgroundColor(context.getResources().getColor(R.color.active_state_blue));
            } else {
                dateView.setTextColor(context.getResources().getColor(R.color.meta));
                dateView.setBackgroundColor(context.getResources().getColor(R.color.card_bg));
            }
            dateView.setText(dateDescription);

            // The listener captures this announcement, so each bind replaces it and a recycled
            // card opens the profile of its current creator.
            creatorIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PVSubActionActivity.startUserProfile(context, announcement.getCreatedBy(), "announcement-creator");
                }
            });

            if (showGroup) {
                moderatorBadge.setVisibility(View.VISIBLE);
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PVSubActionActivity.startGroupAnnouncementsFromGroup(context, announcement, "group-detail", false);
                    }
                });
            } else {
                ContestLinkHandler.linkify(context, messageView);
            }
        }

        /**
         * Turns the card into the group header. The title comes from posted_in_group and the
         * message shows the member count through plurals: getQuantityString picks the form by
         * count, for example 1 versus 5, and formats the same number in. The creator avatar is
         * hidden in favour of the group icon, with ic_no_group as both the default and the error
         * image. Tapping the card opens the group's detail stream.
         */
        public void bindGroup(final Group group) {
            final Context context = itemView.getContext();

            //title
            titleView.setText(context.getString(R.string.posted_in_group, group.getLabel()));

            //message
            String memberCount = context.getResources().getQuantityString(R.plurals.member_numbers_in_group, group.getMemberCount(), group.getMemberCount());
            messageView.setText(memberCount);
            messageView.setVisibility(View.VISIBLE);

            //icon
            creatorIcon.setVisibility(View.GONE);
            groupIcon.setVisibility(View.VISIBLE);
            groupIcon.setErrorImageResId(R.drawable.ic_no_group);
            groupIcon.setDefaultImageResId(R.drawable.ic_no_group);
            ImageLoader.bindEntity(groupIcon, group);

            //click
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DetailStreamActivity.open(context, group, null);
                }
            });
        }
    }

    public GroupAnnouncementAdapter(Context context, EntityDataSource<GroupAnnouncement, DataSourceItem> dataSource, Group group) {
        // Rows come from group.getAnnouncementStream(), so group must be non-null when the adapter
        // is built, since its stream is read before the field is set.
        super(group.getAnnouncementStream(), 1, context);
        this.group = group;
        setAutoLoad(true);
        setActive(true);
    }

    @Override
    protected int getHeaderCount() {
        return 1;
    }

    @Override
    protected HeaderFooterRecyclerAdapter.ItemViewHolder createHeaderHolder(ViewGroup parent, int viewType) {
        // The header inflates group_announcement_card; rows inflate group_announcement_list_item
        // in createItemViewHolder.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_announcement_card, parent, false);
        return new AnnouncementViewHolder(itemView, this);
    }

    @Override
    protected void bindHeaderHolder(HeaderFooterRecyclerAdapter.ItemViewHolder holder, int viewType) {
        // GroupAnnouncementsFragment calls notifyItemChanged(0) once an unloaded group has been
        // populated, which runs this again with the filled-in group.
        if (holder instanceof AnnouncementViewHolder && group!=null) {
            ((AnnouncementViewHolder) holder).bindGroup(group);
        }
    }

    @Override
    protected HeaderFooterRecyclerAdapter.ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_announcement_list_item, parent, false);
        return new AnnouncementViewHolder(itemView, this);
    }

    @Override
    protected int getSectionViewType(int groupIndex, int rawIndex) {
        return viewType;
    }

    @Override
    protected void bindItem(HeaderFooterRecyclerAdapter.ItemViewHolder holder, int position, int groupIndex) {
        final GroupAnnouncement announcement = getItem(position);
        // If getItem returns null, the holder keeps whatever it last showed.
        if (announcement != null && holder instanceof AnnouncementViewHolder) {
            ((AnnouncementViewHolder) holder).bindAnnouncement(announcement, false);
        }
    }
}
