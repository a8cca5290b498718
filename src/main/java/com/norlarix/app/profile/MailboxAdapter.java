/*
 * Shows the current user's message threads, one row per Message with the sender's avatar and name,
 * the latest message text and an upper-cased age label. getSectionViewType returns 0 for messages
 * without a sender and 1 otherwise. createItemViewHolder maps type 0 to a GONE placeholder view
 * and type 1 to the inflated mailbox row, and bindItem skips placeholders. Threads with unread
 * messages get a highlighted age label.
 */
package com.norlarix.app.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.GroupedAdapter;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.widgets.PVSquareImgView;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Message;
import com.norlarix.model.User;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.imagecache.ImageLoader;

public class MailboxAdapter extends GroupedAdapter<Message> {

    private final LayoutInflater inflater;

    public MailboxAdapter(EntityDataSource<Message, DataSourceItem> dataSource, Context context) {
        super(dataSource, 1, context);
        inflater = LayoutInflater.from(context);
    }

    @Override
    protected HeaderFooterRecyclerAdapter.ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        HeaderFooterRecyclerAdapter.ItemViewHolder holder;
        // Type 0 gets a bare View created in code and set to GONE, so rows without a sender take
        // up no space.
        if (viewType == 0) {
            //hidden empty view for messages without a sender
            View emptyView = new View(context);
            emptyView.setVisibility(View.GONE);
            holder = new PlaceholderViewHolder(emptyView, this);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.mailbox_list_item, parent, false);
            holder = new MessageViewHolder(view, this);
        }
        return holder;
    }

    @Override
    protected int getSectionViewType(int groupIndex, int rawIndex) {
        // The type is looked up by groupIndex: a null message or a null sender gives 0, anything
        // else gives 1.
        Message message = getItem(groupIndex);
        User sender = message != null ? message.getSender() : null;
        return sender == null ? 0 : 1;
    }

    @Override
    protected void bindItem(HeaderFooterRecyclerAdapter.ItemViewHolder holder, int position, int groupIndex) {
        // Any holder that is not a placeholder is treated as a MessageViewHolder, because type 1
        // is the only other type createItemViewHolder builds.
        if (holder instanceof PlaceholderViewHolder) {
            //Empty view, no need to bind
        } else {
            Message message = getItem(position);
            User sender = message != null ? message.getSender() : null;

            MessageViewHolder vh = (MessageViewHolder) holder;
            ImageLoader.bindEntity(vh.contactIcon, sender);
            vh.contactName.setText(sender.getLabel());
            vh.latestMessage.setText(message.getMessage());

            /*show date*/
            String dateDescription = ViewUtils2.formatTimeAgo(message.getAge(), false).toUpperCase();
            vh.date.setText(dateDescription);
            if (message.getNewMessageCount() > 0) {
                vh.date.setTextColor(context.getResources().getColor(R.color.white));
                vh.date.setBackgroundColor(context.getResources().getColor(R.color.active_state_blue));
            } else {
                vh.date.setTextColor(context.getResources().getColorStateList(R.color.meta));
                vh.date.setBackgroundColor(context.getResources().getColor(R.color.transparent_white));
            }
        }
    }

    private static class MessageViewHolder extends HeaderFooterRecyclerAdapter.ItemViewHolder {

        PVSquareImgView contactIcon;
        TextView contactName;
        TextView latestMessage;
        TextView date;

        public MessageViewHolder(View itemView, final HeaderFooterRecyclerAdapter adapter) {
            super(itemView, adapter);
            contactIcon = (PVSquareImgView) itemView.findViewById(R.id.contact_icon);
            contactName = (TextView) itemView.findViewById(R.id.contact_name);
            latestMessage = (TextView) itemView.findViewById(R.id.latest_message);
            date = (TextView) itemView.findViewById(R.id.date);
            // This avatar is shown while the sender's image loads.
            contactIcon.setDefaultImageResId(R.drawable.ic_image_load_user);
        }
    }

    private static class PlaceholderViewHolder extends HeaderFooterRecyclerAdapter.ItemViewHolder {
        View emptyView;

        public PlaceholderViewHolder(View itemView, final HeaderFooterRecyclerAdapter adapter) {
            super(itemView, adapter);
            emptyView = itemView;
        }
    }
}
