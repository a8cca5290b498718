/*
 * Fills one recycler row with a contest's rules: creator link, age, guidelines, requirement lines,
 * prizes and an official-rules link. The constructor looks up every child view once and keeps it
 * in a final field. bind then sets text and visibility from the given Contest each time it is
 * called. Optional text sections collapse to GONE when their string is empty. The requirements
 * container is shown only when at least one of three requirement checks sets a local flag. The
 * creator name and the disclaimer phrase become clickable spans that open a user page or an in-app
 * web view.
 */
package com.norlarix.app.contest;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.baseUI.activity.PVWebViewActivity;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.model.Contest;
import com.norlarix.model.User;
import com.norlarix.utils.ViewUtils2;

import java.util.Date;
import java.util.Locale;

public class ContestRulesViewHolder extends HeaderFooterRecyclerAdapter.ItemViewHolder {

    /**
     * Child views are resolved once in the constructor so bind does no lookups; the ones typed as
     * plain View only ever have their visibility toggled.
     */
    private final TextView promotedTag;
    private final TextView teaser;
    private final TextView creator;
    private final TextView createdOn;
    private final View guidelinesHeader;
    private final TextView guidelines;
    private final View requirements;
    private final View newSetsOnly;
    private final TextView requiredFeaturedCount;
    private final TextView requiredItemGuidelines;
    private final View prizesHeader;
    private final TextView prizes;
    private final TextView disclaimer;
    private final View requiredIndicator;

    /**
     * itemView must come from a layout holding every id below with the matching widget type, since
     * each result is cast and later dereferenced in bind without null checks.
     */
    public ContestRulesViewHolder(View itemView, HeaderFooterRecyclerAdapter parent) {
        super(itemView, parent);
        promotedTag = (TextView) itemView.findViewById(R.id.promoted_tag);
        teaser = (TextView) itemView.findViewById(R.id.teaser);
        creator = (TextView) itemView.findViewById(R.id.creator);
        createdOn = (TextView) itemView.findViewById(R.id.created_on);
        guidelinesHeader = itemView.findViewById(R.id.guidelines_header);
        guidelines = (TextView) itemView.findViewById(R.id.guidelines);
        requirements = itemView.findViewById(R.id.requirements);
        newSetsOnly = itemView.findViewById(R.id.new_sets_only);
        requiredFeaturedCount = (TextView) itemView.findViewById(R.id.required_featured_count);
        requiredItemGuidelines = (TextView) itemView.findViewById(R.id.required_item_guidelines);
        prizesHeader = itemView.findViewById(R.id.prizes_header);
        prizes = (TextView) itemView.findViewById(R.id.prizes);
        disclaimer = (TextView) itemView.findViewById(R.id.disclaimer);
        requiredIndicator = itemView.findViewById(R.id.required_indicator);
    }

    /**
     * contest must be non-null. hasRequirements collects the outcome of the three requirement
     * checks below and decides the requirements container's visibility near the end.
     */
    public void bind(final Contest contest) {
        boolean hasRequirements = false;
        final Resources resources = itemView.getResources();

        if (contest.isPromoted()) {
            promotedTag.setVisibility(View.VISIBLE);
        }

        // TextUtils.isEmpty treats null and "" alike, so a missing teaser hides the view instead
        // of showing an empty line.
        String teaser = contest.getTeaser();
        if (TextUtils.isEmpty(teaser)) {
            this.teaser.setVisibility(View.GONE);
        } else {
            this.teaser.setVisibility(View.VISIBLE);
            this.teaser.setText(teaser);
        }

        final User user = contest.getCreator();
        if (user != null) {
            // by_username embeds the label into a localized string; LinkBuilder then searches that
            // text for the label and turns the matching part into a clickable span.
            creator.setText(resources.getString(R.string.by_username, user.getLabel()));
            com.klinker.android.link_builder.LinkBuilder.on(creator).addLink(
                    new com.klinker.android.link_builder.Link(user.getLabel()).setOnClickListener(
                            new com.klinker.android.link_builder.Link.OnClickListener() {
                                @Override
                                public void onClick(String clickedText) {
                                    // A tap opens the creator's user screen, passing
                                    // "contest-detail-rules" as the third argument.
                                    PVSubActionActivity.startForUser(itemView.getContext(), user, "contest-detail-rules");
                                }
                            }
                    )
            ).build();
        } else {
            // Without a creator the text is blanked, so a recycled row does not keep the previous
            // contest's name.
            creator.setText("");
        }

        Date createdDate = contest.getCreatedOn();
        if (createdDate != null) {
            // The elapsed time is converted from milliseconds to seconds before formatting; for
            // example, a contest created 90,000 ms ago passes 90 to formatTimeAgo.
            createdOn.setText(resources.getString(R.string.created_time_ago, ViewUtils2.formatTimeAgo((new Date().getTime() - createdDate.getTime()) / 1000L, true)));
        }

        // The guidelines header and body are shown or hidden together, so a header never appears
        // without its text.
        String guidelines = contest.getGuidelines();
        if (TextUtils.isEmpty(guidelines)) {
            guidelinesHeader.setVisibility(View.GONE);
            this.guidelines.setVisibility(View.GONE);
        } else {
            guidelinesHeader.setVisibility(View.VISIBLE);
            this.guidelines.setVisibility(View.VISIBLE);
            this.guidelines.setText(guidelines);
        }

        // Each of the three requirement checks both toggles its own line and may raise
        // hasRequirements; none of them clears the flag.
        if (contest.isNewSetsOnly()) {
            hasRequirements = true;
            newSetsOnly.setVisibility(View.VISIBLE);
        } else {
            newSetsOnly.setVisibility(View.GONE);
        }

        // A null or non-positive count hides the line. The count is passed twice: once to pick the
        // plural form and once as the format argument, so 3 picks the plural wording with 3 filled
        // in.
        Integer featuredCount = contest.getRequiredFeaturedCount();
        if (featuredCount != null && featuredCount > 0) {
            hasRequirements = true;
            requiredFeaturedCount.setText(resources.getQuantityString(R.plurals.required_featured_count, featuredCount, featuredCount));
            requiredFeaturedCount.setVisibility(View.VISIBLE);
        } else {
            requiredFeaturedCount.setVisibility(View.GONE);
        }

        // A positive required count also shows the required indicator. Here the count only selects
        // the plural form; no format arguments are passed.
        Integer requiredCount = contest.getRequiredCount();
        if (requiredCount != null && requiredCount > 0) {
            hasRequirements = true;
            requiredIndicator.setVisibility(View.VISIBLE);
            requiredItemGuidelines.setVisibility(View.VISIBLE);
            requiredItemGuidelines.setText(resources.getQuantityString(R.plurals.required_item_guidelines, requiredCount));
        } else {
            requiredIndicator.setVisibility(View.GONE);
            requiredItemGuidelines.setVisibility(View.GONE);
        }

        // The requirements section is shown only if at least one requirement applies
        requirements.setVisibility(hasRequirements ? View.VISIBLE : View.GONE);

        // The prize header and body follow the same rule as guidelines: both hidden for a null or
        // empty prize, both shown otherwise.
        String prize = contest.getPrize();
        if (TextUtils.isEmpty(prize)) {
            prizesHeader.setVisibility(View.GONE);
            prizes.setVisibility(View.GONE);
        } else {
            prizesHeader.setVisibility(View.VISIBLE);
            prizes.setVisibility(View.VISIBLE);
            prizes.setText(prize);
        }

        // The disclaimer is shown only when the contest has official rules. The phrase from
        // contest_rules_disclaimer_link is found inside the disclaimer text and made clickable.
        if (contest.hasOfficialRules()) {
            disclaimer.setVisibility(View.VISIBLE);
            com.klinker.android.link_builder.LinkBuilder.on(disclaimer).addLink(
                    new com.klinker.android.link_builder.Link(resources.getString(R.string.contest_rules_disclaimer_link)).setOnClickListener(
                            new com.klinker.android.link_builder.Link.OnClickListener() {
                                @Override
                                public void onClick(String clickedText) {
                                    // A tap opens a web view on the rules page built from the
                                    // contest's entity id, titled with
                                    // contest_disclaimer_link_title. Locale.US keeps the id
                                    // formatting the same on every device locale.
                                    PVWebViewActivity.launch(
                                            itemView.getContext(),
                                            String.format(Locale.US, "http://www.contests.example/cgi/contest.rules?id=%s", contest.getEntityId()),
                                            resources.getString(R.string.contest_disclaimer_link_title),
                                            false);
                                }
                            }
                    )
            ).build();
        } else {
            disclaimer.setVisibility(View.GONE);
        }
    }
}
