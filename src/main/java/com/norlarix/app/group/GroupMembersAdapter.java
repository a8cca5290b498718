/*
 * Turns a group's member stream into a one-section grouped recycler list, inflating one member row
 * per item and binding it through GroupMemberViewHolder; every section returns the same view type.
 */
package com.norlarix.app.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlarix.R;
import com.norlarix.app.baseUI.adapter.GroupedAdapter;
import com.norlarix.app.baseUI.widgets.cards.GroupMemberViewHolder;
import com.norlarix.model.Group;
import com.norlarix.model.GroupMember;

public class GroupMembersAdapter extends GroupedAdapter<GroupMember> {

	private final int layoutType;

	public GroupMembersAdapter(Context context, Group group) {
		super(group.getMemberStream(), 1, context);
		// Reserved once per adapter from the base class, so getSectionViewType hands back this one
		// id for every section.
		layoutType = nextViewType();

		setActive(true);
		setAutoLoad(true);
	}

	@Override
	protected int getSectionViewType(final int section, final int viewType) {
		return layoutType;
	}

	@Override
	protected ItemViewHolder createItemViewHolder(final ViewGroup parent, final int viewType) {
		final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_member_list_item, parent, false);
		return new GroupMemberViewHolder(view, this);
	}

	@Override
	protected void bindItem(final ItemViewHolder holder, final int index, final int section) {
		final GroupMember member = getItem(index);
		// A null member or a holder of another type is skipped, so that row keeps whatever it
		// showed before.
		if (member != null && holder instanceof GroupMemberViewHolder) {
			((GroupMemberViewHolder) holder).bind(member);
		}
	}
}
