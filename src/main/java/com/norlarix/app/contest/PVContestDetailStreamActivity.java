/*
 * Shows one contest as a detail screen: a contest card on top, then stream sections whose set and
 * order depend on whether the contest is open, closed or active. refreshSections builds the
 * sections, hands them to the StreamAdapter and rebinds the header image. bindSectionTitle,
 * isFullSpan and the adapter's view-type choice all index into that same section order, so they
 * must change together. DetailHolder renders the contest card and nests a GetStartedHolder for its
 * button and state message. On resume, a pending publish-complete event can send the user to their
 * profile.
 */
package com.norlarix.app.contest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.DetailStreamActivity;
import com.norlarix.app.baseUI.activity.PVWebViewActivity;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter.ItemViewHolder;
import com.norlarix.app.baseUI.widgets.PVCircleImageView;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;
import com.norlarix.app.baseUI.widgets.cards.ContestTrophyViewHolder;
import com.norlarix.app.baseUI.widgets.cards.SetImageCardHolder;
import com.norlarix.app.baseUI.widgets.cards.TitleActionViewHolder;
import com.norlarix.app.profile.PVUserProfileActivity;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Contest;
import com.norlarix.model.ContestRanking;
import com.norlarix.model.Entity;
import com.norlarix.model.Group;
import com.norlarix.model.SetModel;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.json.JsonObject;
import com.norlarix.utils.imagecache.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PVContestDetailStreamActivity extends DetailStreamActivity {
    /**
     * Starts empty and is replaced as a whole each time refreshSections runs. buildItems returns
     * whatever list is current.
     */
    private List<EntityDataSource<Entity, DataSourceItem>> streamSections = Collections.emptyList();

    @Override
    protected ItemViewHolder createEmptyViewHolder(ViewGroup parent) {
        // The empty state shows the same contest card as the header.
        return createHeaderViewHolder(parent);
    }

    @Override
    protected void bindHeaderCard(ItemViewHolder holder, int position) {
        // Only row 1 holds the contest card. entity may still be null at this point, and then the
        // card is left as created.
        if (position == 1 && entity != null) {
            ((DetailHolder)holder).bind((Contest)entity);
        }
    }

    @Override
    protected int getItemType(int position) {
        // Rows 0 and 1 line up with the two header rows from getHeaderRowCount. Every later row
        // gets type 0.
        if (position == 0) {
            return 6;
        } else if (position == 1) {
            return 1;
        }
        return 0;
    }

    @Override
    protected int getHeaderRowCount() {
        return 2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The adapter is created before super.onCreate on the still-empty section list, with
        // headers, auto loading and active state switched on.
        adapter = new StreamAdapter(streamSections, true, this);
        adapter.setShowHeaders(true);
        adapter.setAutoLoad(true);
        adapter.setActive(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void refreshSections(boolean refresh) {
        super.refreshSections(refresh);
        // Each section is a separate source. All of them read the contest id through a cast, so
        // entity must be a Contest here.
        EntityDataSource<Entity, DataSourceItem> contestEntriesSection = new EntityDataSource("1.0/contest/%s/entry/stream", new JsonObject().put("id", ((Contest)entity).getEntityId()));
        EntityDataSource<Entity, DataSourceItem> contestPromotedSection = new EntityDataSource("1.0/contest/promoted", null);
        EntityDataSource<Entity, DataSourceItem> winnersSection;
        // The user's own submitted sets need a signed-in user. Otherwise a source with no params
        // takes the same slot, so the section order below does not depend on sign-in.
        if (AccountSession.getCurrentUserId() != null) {
            JsonObject params = new JsonObject();
            params.put("id", ((Contest)entity).getEntityId());
            params.put("userId", AccountSession.getCurrentUserId());
            winnersSection = new EntityDataSource("1.0/contest/%s/user/%s/set", params);
        } else {
            winnersSection = new EntityDataSource("", null);
        }
        // Section order per state: open gives your sets, then all entries. Closed adds promoted
        // contests between those two. Active puts winners first, giving winners, your sets,
        // promoted, entries. bindSectionTitle and getSectionViewType rely on these indices.
        if (((Contest)entity).isOpen()) {
            streamSections = Arrays.asList(winnersSection, contestEntriesSection);
        } else if (((Contest)entity).isClosed()) {
            streamSections = Arrays.asList(winnersSection, contestPromotedSection, contestEntriesSection);
        } else if (((Contest)entity).isActive()) {
            // Winners are not fetched. This source has no path and is filled locally from the
            // contest's winning sets.
            EntityDataSource<Entity, DataSourceItem> allWinners = new EntityDataSource(null, new JsonObject());
            List<SetModel> winningSets = ((Contest)entity).getWinningSets();
            for (int i = 0; i < winningSets.size(); i++) {
                ContestRanking result = new ContestRanking(new JsonObject());
                result.setContest((Contest) entity);
                // Ranks count from 1, so the first winning set becomes rank 1 and the third
                // becomes rank 3.
                result.setRank(i + 1);
                result.setSet(winningSets.get(i));
                allWinners.addItem(result);
            }
            streamSections = Arrays.asList(allWinners, winnersSection, contestPromotedSection, contestEntriesSection);
        }
        // If the contest is in none of the three states, streamSections keeps its previous list,
        // which is handed to the adapter again.
        adapter.replaceSections(streamSections);

        PVSquareImgView headerImage = (PVSquareImgView) findViewById(R.id.header_image);
        // The header image view may be absent from the current layout, so it is bound only when
        // found.
        if (headerImage != null) {
            ImageLoader.bindEntity(headerImage, entity);
        }
    }

    @Override
    protected boolean isFullSpan(int position) {
        // The full-width top row depends on the state: row 0 for open or closed contests, row 1
        // for active ones.
        return (position == 0 && (((Contest)entity).isOpen() || ((Contest)entity).isClosed())) ||
               (position == 1 && ((Contest)entity).isActive());
    }

    @Override
    protected void bindSectionTitle(TitleActionViewHolder holder, int position) {
        // Titles follow the section order from refreshSections. For example, section 2 is titled
        // open contests when the contest is active, but all submitted sets when it is closed.
        if (((Contest)entity).isActive()) {
            if (position == 0) {
                holder.bindTitle(getString(R.string.winners));
            } else if (position == 1) {
                holder.bindTitle(getString(R.string.your_submitted_sets));
            } else if (position == 2) {
                holder.bindTitle(getString(R.string.open_contests));
            } else if (position == 3) {
                holder.bindTitle(getString(R.string.all_submitted_sets));
            }
        } else if (((Contest)entity).isClosed()) {
            if (position == 0)
                holder.bindTitle(getString(R.string.your_submitted_sets));
            else if (position == 1)
                holder.bindTitle(getString(R.string.open_contests));
            else if (position == 2)
                holder.bindTitle(getString(R.string.all_submitted_sets));
        } else if (((Contest)entity).isOpen()) {
            if (position == 0)
                holder.bindTitle(getString(R.string.your_submitted_sets));
            else if (position == 1)
                holder.bindTitle(getString(R.string.all_submitted_sets));
        }
    }

    @Override
    protected List<EntityDataSource<Entity, DataSourceItem>> buildItems() {
        return streamSections;
    }

    protected DetailHolder createHeaderViewHolder(ViewGroup parent){
        View pvContestDetailView = LayoutInflater.from(this).inflate(R.layout.contest_detail_card, parent,
                false);
        // Made with no adapter. The contest is bound at once if already available, and
        // bindHeaderCard binds it again later.
        final DetailHolder holder = new DetailHolder(pvContestDetailView, null);
        Contest contest = (Contest)getEntity();
        if (contest != null) {
            holder.bind(contest);
        }
        return holder;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the last posted sticky event, so a publish that finished while this screen was
        // hidden still opens the profile when the screen returns.
        Events.PublishCompleteEvent event = EventBus.getDefault().getStickyEvent(Events.PublishCompleteEvent.class);
        if (event != null) {
            Bundle extras = event.extras;
            if (event.shouldOpenProfile()) {
                Intent intent = new Intent(this, PVUserProfileActivity.class);
                if (extras != null) {
                    intent.putExtras(extras);
                }
                startActivity(intent);
            }
        }
    }

    protected class StreamAdapter extends DetailAdapter {
        /**
         * Taken from nextViewType when the adapter is built, and used only for the image-only set
         * cards.
         */
        private final int imageOnlyViewType = nextViewType();

        protected StreamAdapter(List<EntityDataSource<Entity, DataSourceItem>> sections, boolean showHeaders, Context context) {
            super(sections, showHeaders, context);
        }

        @Override
        protected ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            ItemViewHolder holder;

            if (viewType == imageOnlyViewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_only_item_card, parent, false);
                holder = new SetImageCardHolder(view, this);
            } else {
                holder = super.createItemViewHolder(parent, viewType);
            }
            return holder;
        }

        @Override
        protected int getSectionViewType(int position, int section) {
            // Image-only cards go to sets in the your-submitted-sets section. That is section 0
            // past position 0 for open or closed contests, and section 1 for active ones.
            if (getItem(position) instanceof SetModel &&
                    ((position > 0 && !((Contest)entity).isActive() && section == 0) || (((Contest)entity).isActive() && section == 1))) {
                return imageOnlyViewType;
            }
            return super.getSectionViewType(position, section);
        }

        @Override
        protected void bindItem(ItemViewHolder holder, int position, int section) {
            Entity item = getItem(position);
            // The holder check keeps a set that got another view type on the normal path. Winner
            // rankings get a trophy card only in section 0 of an active contest, which is where
            // refreshSections put them.
            if (item instanceof SetModel && holder instanceof SetImageCardHolder) {
                ((SetImageCardHolder) holder).bind((SetModel) item);
            } else if (item instanceof ContestRanking && ((Contest) entity).isActive() && getSectionIndex(position) == 0){
                ((ContestTrophyViewHolder)holder).bind(context, (ContestRanking) item, getCollection(), true);
            } else {
                super.bindItem(holder, position, section);
            }
        }
    }

    public class DetailHolder extends ItemViewHolder {
        private final TextView titleText;
        private final TextView descriptionText;
        private final View descriptionSeparator;
        private final GetStartedHolder getStartedHolder;
        private final View promotedTagText;
        private final View groupAttributionLayout;
        private final TextView titleViewTitle;
        private final TextView titleViewSubTitle;
        private final PVCircleImageView titleViewIcon;

        public DetailHolder(View itemView, HeaderFooterRecyclerAdapter adapter) {
            super(itemView, adapter);
            titleText = (TextView) itemView.findViewById(R.id.title);
            descriptionText = (TextView) itemView.findViewById(R.id.description);
            descriptionSeparator = itemView.findViewById(R.id.description_separator);
            // Shares this card's view, so the contest card layout must also contain the
            // get-started button and the time-left and closed text views.
            getStartedHolder = new GetStartedHolder(itemView, adapter);
            promotedTagText = itemView.findViewById(R.id.promoted_tag_text);
            groupAttributionLayout = itemView.findViewById(R.id.group_attribution_layout);
            titleViewTitle = (TextView) itemView.findViewById(R.id.title_view_title);
            titleViewSubTitle = (TextView) itemView.findViewById(R.id.title_view_sub_title);
            titleViewIcon =(PVCircleImageView) itemView.findViewById(R.id.title_view_icon);
            // The no-group image shows both before the group icon loads and when loading fails.
            titleViewIcon.setDefaultImageResId(R.drawable.ic_no_group);
            titleViewIcon.setErrorImageResId(R.drawable.ic_no_group);
        }

        public void bind(final Contest contest) {
            titleText.setText(contest.getLabel());
            // Both views are made visible first, so a rebind shows them again after an earlier
            // contest hid them.
            descriptionText.setVisibility(View.VISIBLE);
            descriptionSeparator.setVisibility(View.VISIBLE);
            // Prefers the teaser and falls back to the guidelines. The text and its separator are
            // hidden when both are null or empty.
            if (!TextUtils.isEmpty(contest.getTeaser())) {
                descriptionText.setText(contest.getTeaser());
            } else if (!TextUtils.isEmpty(contest.getGuidelines())) {
                descriptionText.setText(contest.getGuidelines());
            } else {
                descriptionText.setVisibility(View.GONE);
                descriptionSeparator.setVisibility(View.GONE);
            }

            descriptionText.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           // Tapping the short text opens the full rules screen for this contest.
                           PVContestRulesActivity.launch(itemView.getContext(), contest);
                       }
                   }
            );

            getStartedHolder.bind(contest);

            if (contest.isPromoted()) {
                promotedTagText.setVisibility(View.VISIBLE);
                promotedTagText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens a fixed page through PVWebViewActivity, titled with the sponsored
                        // string.
                        PVWebViewActivity.launch(PVContestDetailStreamActivity.this, "http://www.style-board.example/cgi/promoted-content",
                                PVContestDetailStreamActivity.this.getString(R.string.sponsored), true);
                    }
                });
            } else {
                promotedTagText.setVisibility(View.GONE);
            }

            final Group group = contest.getGroup();
            // With no group, the whole attribution row is hidden.
            if (group == null) {
                groupAttributionLayout.setVisibility(View.GONE);
            } else {
                groupAttributionLayout.setVisibility(View.VISIBLE);
                groupAttributionLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DetailStreamActivity.open(itemView.getContext(), group, "contest-detail");
                    }
                });
                ImageLoader.bindEntity(titleViewIcon, group);
                titleViewTitle.setText(getResources().getString(R.string.created_in_group, group.getLabel()));
                // The member count both picks the plural form and fills in the number.
                String memberCountText = getResources().getQuantityString(R.plurals.member_numbers_in_group, group.getMemberCount(), group.getMemberCount());
                titleViewSubTitle.setText(memberCountText);
            }
        }
    }
}
