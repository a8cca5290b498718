/*
 * Header row with a title and an optional action button: bindTitle resets the button, and
 * bindAction builds on it to show one.
 */
package com.norlarix.app.baseUI.widgets.cards;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;

public class TitleActionViewHolder extends HeaderFooterRecyclerAdapter.ItemViewHolder {
    public final TextView title;
    public final Button actionButton;

    public TitleActionViewHolder(final View itemView) {
        // No adapter is passed to the parent holder.
        super(itemView, null);
        title = (TextView) itemView.findViewById(R.id.title);
        actionButton = (Button) itemView.findViewById(R.id.action);
    }

    public void bindTitle(final CharSequence titleText) {
        // INVISIBLE keeps the button's space, and clearing the listener stops a reused holder from
        // running an earlier action.
        actionButton.setVisibility(View.INVISIBLE);
        actionButton.setOnClickListener(null);
        title.setText(titleText);
    }

    public void bindAction(final CharSequence titleText, final CharSequence actionText, final View.OnClickListener listener) {
        bindTitle(titleText);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(actionText);
        actionButton.setOnClickListener(listener);
    }
}
