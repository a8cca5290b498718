/*
 * Binds a contest summary card. It sets the title and image, a time-left line styled by whether
 * the end is still ahead, an optional creator line and a promoted tag. A tap opens the contest
 * detail stream. Holders are reused, so each bind resets the visibility of every optional view.
 */
package com.norlarix.app.baseUI.widgets.cards;

import android.view.View;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.DetailStreamActivity;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.widgets.PVNetworkImageView;
import com.norlarix.model.Contest;
import com.norlarix.model.Group;
import com.norlarix.model.User;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.imagecache.ImageLoader;

import java.util.Date;

public class ContestViewHolder extends HeaderFooterRecyclerAdapter.ItemViewHolder {
    private final PVNetworkImageView image;
    private final TextView title;
    private final TextView creator;
    private final TextView timeLeft;
    private final TextView promotedTag;

    public ContestViewHolder(final View itemView, final HeaderFooterRecyclerAdapter headerFooterRecyclerAdapter) {
        super(itemView, headerFooterRecyclerAdapter);
        image = (PVNetworkImageView) itemView.findViewById(R.id.contest_image);
        title = (TextView) itemView.findViewById(R.id.contest_title);
        creator = (TextView) itemView.findViewById(R.id.contest_creator);
        timeLeft = (TextView) itemView.findViewById(R.id.contest_time_left);
        promotedTag = (TextView) itemView.findViewById(R.id.contest_promoted_tag);
    }

    public void bind(final Contest contest, final boolean showCreator) {
        this.title.setText(contest.getLabel());
        ImageLoader.bindEntity(this.image, contest);

        final Date end = contest.getEnd();
        // A missing end date hides the line with INVISIBLE, which keeps its layout space.
        if (end != null) {
            this.timeLeft.setVisibility(View.VISIBLE);
            this.timeLeft.setText(ViewUtils.formatTimeLeft(end));
            // A positive hoursUntil selects the green timer and the highlight colour; zero or
            // negative selects the gray closed style.
            if (ViewUtils2.hoursUntil(end) > 0) {
                this.timeLeft.setTextColor(timeLeft.getContext().getResources()
                        .getColor(R.color.alternate_highlight));
                this.timeLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_timer_green, 0, 0, 0);
            } else {
                this.timeLeft.setTextColor(timeLeft.getContext().getResources()
                        .getColor(R.color.closed_contest_text_color));
                this.timeLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_timer_gray, 0, 0, 0);
            }
        } else {
            this.timeLeft.setVisibility(View.INVISIBLE);
        }

        final Group group = contest.getGroup();
        final User user = contest.getCreator();


        // When the creator line is shown, the group takes precedence over the user.
        if (showCreator) {
            creator.setVisibility(View.VISIBLE);
            if (group != null) {
                this.creator.setText(itemView.getResources().getString(R.string.created_in_group, group.getLabel()));
            } else if (user != null) {
                this.creator.setText(itemView.getResources().getString(R.string.by_username, user.getLabel()));
            }
        } else {
            this.creator.setVisibility(View.GONE);
        }

        // INVISIBLE rather than GONE keeps the tag's space whether or not the contest is promoted.
        this.promotedTag.setVisibility(contest.isPromoted() ? View.VISIBLE : View.INVISIBLE);

        // A new listener on each bind captures this contest and replaces the one left by an
        // earlier binding of a reused holder.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                DetailStreamActivity.open(itemView.getContext(), contest, "contest-detail");
            }
        });
    }

    /**
     * Shorthand for bind with the creator line shown.
     */
    public void bindWithCreator(final Contest contest) {
        bind(contest, true);
    }
}
