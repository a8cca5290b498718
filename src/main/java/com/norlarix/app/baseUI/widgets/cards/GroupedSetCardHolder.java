/*
 * Reuses a SetCardHolder over the same item view and adds a group-name line. bind delegates the
 * set part, then shows the added-to-group text only in contest mode when the group has a label.
 * Events go straight to the inner holder.
 */
package com.norlarix.app.baseUI.widgets.cards;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.model.Entity;
import com.norlarix.model.GroupSetLink;
import com.norlarix.utils.events.Events;

public class GroupedSetCardHolder extends HeaderFooterRecyclerAdapter.ItemViewHolder {
    private final SetCardHolder setCard;
    private final TextView groupNameText;

    public GroupedSetCardHolder(View itemView, HeaderFooterRecyclerAdapter owner) {
        super(itemView, owner);
        // The inner holder shares itemView, so both find their views in one layout. Passing owner
        // lets the inner holder's removal callbacks reach the same adapter.
        setCard = new SetCardHolder(itemView, owner);
        groupNameText = (TextView)itemView.findViewById(R.id.title_view_group_name);
    }

    public void bind(Context context, GroupSetLink gsl, Entity collection, boolean isContest) {
        setCard.bind(context, gsl.getSet(), collection);
        String groupName = gsl.getGroup().getLabel();
        // A null label or non-contest mode hides the line, which also clears it on a recycled
        // card.
        if (groupName != null && isContest) {
            groupNameText.setVisibility(View.VISIBLE);
            groupNameText.setText(context.getString(R.string.added_to_group, groupName));
        } else {
            groupNameText.setVisibility(View.GONE);
        }
    }

    /**
     * Passes no collection, so the set card always shows its add button, and turns contest mode
     * on.
     */
    public void bind(Context context, GroupSetLink gsl) {
        bind(context, gsl, null, true);
    }

    public void onEventMainThread(Events.ActionEvent event) {
        setCard.onEventMainThread(event);
    }
}
