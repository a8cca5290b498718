/*
 * Binds one group to a recycler card. The constructor looks up the child views once, and bind
 * fills the title, image, plural count labels and click handlers for the current group. The bound
 * group is kept in a field, so onEventMainThread can redraw just the join controls when an action
 * event for that same group arrives. updateJoinState uses the group's membership and type to
 * choose between a read-only status label and a clickable join section, so bind must run before an
 * event can touch the card.
 */
package com.norlarix.app.baseUI.widgets.cards;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.DetailStreamActivity;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.widgets.PVNetworkImageView;
import com.norlarix.model.Group;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.imagecache.ImageLoader;

public class GroupCardHolder extends HeaderFooterRecyclerAdapter.ItemViewHolder {
    private final TextView titleText;
    private final PVNetworkImageView groupImage;
    private final TextView memberCountText;
    private final TextView contestCountText;
    private final TextView setCountText;
    private final View joinSection;
    private final TextView joinButton;
    private final View joinIcon;
    private final TextView joinedSection;
    /**
     * Null until the first bind, and onEventMainThread checks for that. After each bind it holds
     * the latest group, so a recycled holder reacts only to events for the group it now shows.
     */
    private Group group;

    public GroupCardHolder (View itemView, HeaderFooterRecyclerAdapter owner) {
        super(itemView, owner);
        titleText = (TextView) itemView.findViewById(R.id.group_title);
        groupImage = (PVNetworkImageView) itemView
                .findViewById(R.id.group_image);
        memberCountText = (TextView) itemView
                .findViewById(R.id.group_member_number);
        contestCountText = (TextView) itemView
                .findViewById(R.id.group_contest_number);
        setCountText = (TextView) itemView
                .findViewById(R.id.group_set_number);
        joinButton = (TextView) itemView.findViewById(R.id.group_card_join);
        joinIcon = itemView.findViewById(R.id.group_card_join_icon);
        joinSection = itemView.findViewById(R.id.group_join_section);
        joinedSection = (TextView) itemView
                .findViewById(R.id.group_joined_section);

        // The same placeholder is used for a missing image and for a failed load. It does not
        // depend on the bound group, so it is set once here rather than in bind.
        groupImage.setErrorImageResId(R.drawable.ic_no_group_stream_card);
        groupImage.setDefaultImageResId(R.drawable.ic_no_group_stream_card);
    }

    /**
     * Runs on every reuse of the holder. Every text, visibility and listener it touches is set on
     * both branches, so nothing from a previously bound group carries over.
     */
    public void bind (final PVActionBarActivity activity, final Group group) {
        this.group = group;

        // open group
        itemView.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                DetailStreamActivity.open(
                        itemView.getContext(),
                        group,
                        "group-detail");
            }
        });

        titleText.setText(group.getLabel());
        ImageLoader.bindEntity(groupImage, group);

        Resources res = itemView.getContext().getResources ();
        // The count is passed twice. The first copy picks the plural category and the second fills
        // the format argument, so a count of 1 and a count of 5 can use different wording.
        String membersLabel = res.getQuantityString(
                R.plurals.member_numbers_in_group,
                group.getMemberCount(),
                group.getMemberCount()
                );
        memberCountText.setText(membersLabel);

        // A count of zero or less hides the line with GONE rather than leaving it empty, so no
        // zero label shows and the neighbouring views close the gap.
        if (group.getOpenContestCount() > 0) {
            contestCountText.setVisibility(View.VISIBLE);
            contestCountText.setText(
                    res.getQuantityString(
                            R.plurals.contest_numbers_in_group,
                            group.getOpenContestCount(),
                            group.getOpenContestCount()
                    )
            );
        } else {
            contestCountText.setVisibility(View.GONE);
        }

        // Same show-or-hide rule as the contest line, applied to the recent set count.
        if (group.getRecentSetCount() > 0) {
            setCountText.setVisibility(View.VISIBLE);
            setCountText.setText(
                    res.getQuantityString(
                            R.plurals.set_numbers_in_group,
                            group.getRecentSetCount(),
                            group.getRecentSetCount()
                    )
            );
        } else {
            setCountText.setVisibility(View.GONE);
        }

        // Decides which of the two join views is visible from the group's current state.
        updateJoinState ();

        // The handler is attached even when updateJoinState has hidden joinSection, so it can only
        // be reached while the section shows. A click only calls into the model; the card's label
        // changes later, and only through onEventMainThread.
        joinSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                group.requestJoin(activity);
            }
        });
    }

    /**
     * Only JOIN actions whose entity equals the bound group re-run updateJoinState. Other actions,
     * other entities or a holder that was never bound leave the card alone.
     */
    public void onEventMainThread(Events.ActionEvent event) {
        if (group != null && group.equals(event.entity)) {
            switch (event.action) {
                case JOIN:
                    updateJoinState();
                    break;
            }
        }
    }

    /**
     * Membership is checked before type. For example, membership "invited" with type "open" hits
     * the third branch and shows accept invitation, not join group. Comparing against the literal
     * keeps a null membership or type from throwing; null membership on a group whose type is not
     * "open" ends in ask to join.
     */
    private void updateJoinState () {
        Resources res = itemView.getContext().getResources ();
        // In each branch joinedSection and joinSection are set to opposite visibilities, so
        // exactly one of them shows.
        if ("active".equals(group.getMembership())) {
            joinedSection.setVisibility(View.VISIBLE);
            joinedSection.setText(res.getString(R.string.joined));
            joinSection.setVisibility(View.GONE);
        } else if ("pending".equals(group.getMembership())) {
            joinedSection.setVisibility(View.VISIBLE);
            joinedSection.setText(res.getString(R.string.request_pending));
            joinSection.setVisibility(View.GONE);
        } else if ("invited".equals(group.getMembership())) {
            joinSection.setVisibility(View.VISIBLE);
            joinButton.setText (res.getString(R.string.accept_invitation));
            joinedSection.setVisibility(View.GONE);
        } else if ("open".equals(group.getType())) {
            joinSection.setVisibility(View.VISIBLE);
            joinButton.setText (res.getString(R.string.join_group));
            joinedSection.setVisibility(View.GONE);
        } else {
            joinSection.setVisibility(View.VISIBLE);
            joinButton.setText (res.getString(R.string.ask_to_join));
            joinedSection.setVisibility(View.GONE);
        }
    }
}
