/*
 * Feeds the contest rules screen with one grouped section of contest items. The rules card and,
 * for open contests, a get-started card sit above as headers, and a get-started footer is added
 * when the contest asks for enough items. The adapter starts with an empty data source and nothing
 * bound. setContest supplies the contest and swaps in its items, after which headers, cells and
 * footer all bind from that contest.
 */
package com.norlarix.app.contest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.GroupedAdapter;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.widgets.PVNetworkImageView;
import com.norlarix.app.baseUI.widgets.cards.TitleActionViewHolder;
import com.norlarix.app.create.PVCreateActivity;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Contest;
import com.norlarix.model.ContestItem;
import com.norlarix.utils.imagecache.ImageLoader;

public class RulesAdapter extends GroupedAdapter<ContestItem> {
    private Contest contest;
    private final int itemViewType = nextViewType();

    /**
     * Arbitrary ids, told apart only in createHeaderHolder. getHeaderViewType maps position 0 to
     * the rules card and every later header to get-started.
     */
    private static final int VIEW_TYPE_GET_STARTED = 435;
    private static final int VIEW_TYPE_RULES = 234;

    public RulesAdapter(Context context) {
        super(new EntityDataSource("", null), 2, context);
        setShowHeaders(true);
        setFooterVisible(true);
    }

    public void setContest(Contest contest) {
        this.contest = contest;
        // The field is set first so that the new section's cells bind against the new contest.
        setSection(contest.allItems());
    }
    
    @Override
    protected int getSectionViewType(int position, int section) {
        // All item cells share one view type, whatever the section.
        return itemViewType;
    }

    @Override
    protected ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_only_item_card, parent, false);
        return new ItemHolder(view, this);
    }

    @Override
    protected void bindItem(ItemViewHolder holder, int position, int section) {
        ItemHolder itemHolder = (ItemHolder) holder;
        ContestItem item = getItem(position);
        if (contest != null && item != null) {
            itemHolder.bind(contest, item);
        }
    }

    @Override
    protected int getHeaderCount() {
        // An open contest, or no contest yet, gets two headers: rules, then get started. Any other
        // contest gets only the rules card.
        return contest != null && !contest.isOpen() ? 1 : 2;
    }

    @Override
    protected int getHeaderViewType(int position) {
        return position == 0 ? VIEW_TYPE_RULES : VIEW_TYPE_GET_STARTED;
    }

    @Override
    protected ItemViewHolder createHeaderHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        ItemViewHolder holder = null;
        switch (viewType) {
            case VIEW_TYPE_RULES:
                View rulesView = layoutInflater.inflate(R.layout.contest_rules_header, parent, false);
                holder = new ContestRulesViewHolder(rulesView, this);
                break;
            case VIEW_TYPE_GET_STARTED:
                View getStartedView = layoutInflater.inflate(R.layout.contest_rules_get_started, parent, false);
                holder = new GetStartedHolder(getStartedView, this);
                break;
        }
        return holder;
    }

    @Override
    protected void bindHeaderHolder(ItemViewHolder holder, int position) {
        // Before setContest, the header cards stay unbound.
        if (contest == null) {
            return;
        }
        if (holder instanceof ContestRulesViewHolder) {
            ((ContestRulesViewHolder)holder).bind(contest);
        } else if (holder instanceof GetStartedHolder) {
            ((GetStartedHolder)holder).bind(contest);
        }
    }

    @Override
    protected int getFooterCount() {
        // The footer shows by default. It is dropped only when both required counts are set and
        // either the contest is not open or the required plus featured item lists hold fewer than
        // 6 entries. For example, an open contest with 4 required and 2 featured items gives 6, so
        // the footer shows; 3 plus 2 gives 5, so it does not.
        boolean wantGetStarted = true;
        if (contest != null) {
            Integer requiredFeaturedCount = contest.getRequiredFeaturedCount();
            Integer requiredCount = contest.getRequiredCount();

            if (requiredFeaturedCount != null && requiredCount != null) {
                int totalItemsRequiredForSubmission = 0;
                totalItemsRequiredForSubmission += contest.getRequiredItems().size();
                totalItemsRequiredForSubmission += contest.getFeaturedItems().size();
                if (totalItemsRequiredForSubmission < 6 || !contest.isOpen()) {
                    wantGetStarted = false;
                }
            }
        }
        return wantGetStarted ? 1 : 0;
    }

    @Override
    protected ItemViewHolder createFooterHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.contest_rules_get_started, parent, false);
        return new GetStartedHolder(view, this);
    }

    @Override
    protected void bindFooterHolder(ItemViewHolder holder, int position) {
        if (contest != null && holder instanceof GetStartedHolder) {
            ((GetStartedHolder) holder).bind(contest);
        }
    }

    @Override
    protected void bindHeader(ItemViewHolder holder, int position, int section) {
        TitleActionViewHolder titleHolder = (TitleActionViewHolder)holder;
        // Only the first section gets a title; other section headers are left as created.
        if (section == 0) {
            titleHolder.bindTitle(context.getString(R.string.featured_items));
        }
    }

    private static class ItemHolder extends ItemViewHolder {
        private final PVNetworkImageView itemImage;
        private final View requiredIcon;

        public ItemHolder(View view, HeaderFooterRecyclerAdapter adapter) {
            super(view, adapter);
            itemImage = (PVNetworkImageView) view.findViewById(R.id.item_image);
            requiredIcon = view.findViewById(R.id.required_icon);
        }

        public void bind(final Contest contest, final ContestItem item) {
            ImageLoader.bindEntity(itemImage, item);
            // Visibility is set both ways, so a recycled cell does not keep the marker from an
            // earlier item.
            requiredIcon.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the create screen with this contest and the tapped item, whereas the
                    // get-started button passes no item.
                    PVCreateActivity.openWithContest(itemView.getContext(), contest, item);
                }
            });
        }
    }
}
