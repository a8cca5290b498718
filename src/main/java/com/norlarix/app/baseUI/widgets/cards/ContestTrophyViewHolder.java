/*
 * Set card that also shows a contest placing. Bind fills the card from the ranking's set through
 * the parent holder. It then shows or hides a trophy badge and a place title by rank, and restarts
 * a heart animation for placed entries. The short version puts only the ordinal rank on the
 * trophy. The full version shows a winner label on the trophy plus an HTML place line built from
 * the ordinal and the contest label.
 */
package com.norlarix.app.baseUI.widgets.cards;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.model.Contest;
import com.norlarix.model.ContestRanking;
import com.norlarix.model.Entity;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.ViewUtils2;

public class ContestTrophyViewHolder extends SetCardHolder {
    private final TextView placeTitle;
    private final View trophyWrapper;
    private final TextView trophyText;
    private final View trophyHeart;
    /**
     * Bound to the trophy heart view once, then reset at every bind so that a reused holder starts
     * from a clean state.
     */
    private ViewUtils.HeartAnimator heartAnimator;

    public ContestTrophyViewHolder(final View view, final HeaderFooterRecyclerAdapter adapter) {
        super(view, adapter);
        placeTitle = (TextView) view.findViewById(R.id.contest_place_title);
        trophyWrapper = view.findViewById(R.id.contest_trophy_wrapper);
        trophyText = (TextView) view.findViewById(R.id.trophy_text);
        trophyHeart = view.findViewById(R.id.contest_trophy_heart);
        heartAnimator = new ViewUtils.HeartAnimator(trophyHeart);
    }

    /**
     * Binds one ranking; shortVersion selects the compact trophy layout.
     */
    public void bind(final Context context, final ContestRanking contestRanking, final Entity view, final boolean
            shortVersion) {
        super.bind(context, contestRanking.getSet(), view);
        final Contest contest = contestRanking.getContest();
        // Reset comes before any branch, so the animation restarts below only for entries with a
        // contest and a nonzero rank.
        heartAnimator.reset();
        if (contest != null) {
            int rank = contestRanking.getRank();
            // Rank 0 means no placing, so both the trophy and the place title are hidden.
            if (rank == 0) {
                trophyWrapper.setVisibility(View.GONE);
                placeTitle.setVisibility(View.GONE);
            } else {
                if (shortVersion) {
                    trophyWrapper.setVisibility(View.VISIBLE);
                    placeTitle.setVisibility(View.GONE);
                    trophyText.setText(ViewUtils2.ordinalRank(contestRanking.getRank()));
                } else {
                    trophyWrapper.setVisibility(View.VISIBLE);
                    placeTitle.setVisibility(View.VISIBLE);
                    trophyText.setText(context.getString(R.string.winner));
                    if (rank == 1) {
                        // The place string is formatted with the ordinal rank and the contest
                        // label, then parsed as HTML so that markup in the resource renders.
                        placeTitle.setText(Html.fromHtml(context.getString(R.string.place,
                                ViewUtils2.ordinalRank(rank), contest.getLabel())));
                    } else if (rank == 2) {
                        placeTitle.setText(Html.fromHtml(context.getString(R.string.place,
                                ViewUtils2.ordinalRank(rank), contest.getLabel())));
                    } else if (rank == 3) {
                        placeTitle.setText(Html.fromHtml(context.getString(R.string.place,
                                ViewUtils2.ordinalRank(rank), contest.getLabel())));
                    } else if (rank >= 4) {
                        placeTitle.setText(Html.fromHtml(context.getString(R.string.place,
                                ViewUtils2.ordinalRank(rank), contest.getLabel())));
                    }
                }
                // Runs for every nonzero rank, in both the short and full versions.
                heartAnimator.prepare();
                heartAnimator.start();
            }
        }
    }
}
