/*
 * Binds the card that lets a user start a contest entry. Its button, time left and closed-state
 * message change with the contest's state, and the button opens the create screen with the contest
 * and no item.
 */
package com.norlarix.app.contest;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.create.PVCreateActivity;
import com.norlarix.model.Contest;
import com.norlarix.utils.ViewUtils;

import java.util.Date;

public class GetStartedHolder extends HeaderFooterRecyclerAdapter.ItemViewHolder {
    private final View getStartedButton;
    private final TextView contestTimeLeft;
    private final TextView contestClosed;

    public GetStartedHolder(View itemView, HeaderFooterRecyclerAdapter adapter) {
        super(itemView, adapter);
        getStartedButton = itemView.findViewById(R.id.get_started_button);
        contestTimeLeft = (TextView) itemView.findViewById(R.id.contest_time_left);
        contestClosed = (TextView) itemView.findViewById(R.id.contest_closed);
    }

    public void bind(final Contest contest) {
        Resources resources = itemView.getResources();
        // States are checked in the order open, closed, active, and the first match wins. A
        // contest in none of them leaves the views as the previous bind left them.
        if (contest.isOpen()) {
            getStartedButton.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the space these views take, so the card's size is
            // the same in each state.
            contestClosed.setVisibility(View.INVISIBLE);
            Date end = contest.getEnd();
            // With no end date the time-left text is not touched, so a recycled card keeps
            // whatever it showed before.
            if (end != null) {
                contestTimeLeft.setText(ViewUtils.formatTimeLeft(end));
            }
        } else if (contest.isClosed()) {
            getStartedButton.setVisibility(View.INVISIBLE);
            contestClosed.setVisibility(View.VISIBLE);
            contestClosed.setText(resources.getString(R.string.closed_winners_coming_soon));
        } else if (contest.isActive()) {
            getStartedButton.setVisibility(View.INVISIBLE);
            contestClosed.setVisibility(View.VISIBLE);
            contestClosed.setText(resources.getString(R.string.closed_see_winners_below));
        }

        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PVCreateActivity.openWithContest(itemView.getContext(), contest, null);
            }
        });
    }
}
