/*
 * Binds a group member row with the member's avatar and name, a badge shown only for moderators,
 * and a tap that opens the member's user profile.
 */
package com.norlarix.app.baseUI.widgets.cards;

import android.view.View;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.baseUI.widgets.PVNetworkImageView;
import com.norlarix.model.GroupMember;
import com.norlarix.utils.imagecache.ImageLoader;

public class GroupMemberViewHolder extends HeaderFooterRecyclerAdapter.ItemViewHolder {
    private final PVNetworkImageView userImage;
    private final TextView userName;
    private final View moderatorBadge;

    public GroupMemberViewHolder(final View itemView, final HeaderFooterRecyclerAdapter adapter) {
        super(itemView, adapter);
        userImage = (PVNetworkImageView) itemView.findViewById(R.id.user_image);
        userName = (TextView) itemView.findViewById(R.id.user_name);
        moderatorBadge = itemView.findViewById(R.id.moderator_badge);
    }

    public void bind(final GroupMember member) {
        // Set on every bind so that a reused holder opens the profile of the member it currently
        // shows.
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                PVSubActionActivity.startUserProfile(itemView.getContext(), member.getUser(), "group-member");
            }
        });
        ImageLoader.bindEntity(userImage, member);
        userName.setText(member.getLabel());
        // GONE for non-moderators, so the badge takes no space.
        moderatorBadge.setVisibility(member.isModerator() ? View.VISIBLE : View.GONE);
    }

}
