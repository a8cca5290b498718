/*
 * Shows one group's members as a vertical list with line dividers. onCreate looks the group up in
 * the model cache by the key in its arguments. initViews and createAdapter both read that group,
 * so the key must be set and cached before the views are built. The tracking name from the
 * arguments only changes the reported page name.
 */
package com.norlarix.app.group;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.fragment.DataListFragment;
import com.norlarix.app.baseUI.widgets.recycler_view.GridSpacingDecoration;
import com.norlarix.model.Group;
import com.norlarix.model.GroupMember;
import com.norlarix.model.ModelCache;

public class GroupMembersFragment extends DataListFragment<GroupMember> {

	private static final String ARG_GROUP_KEY = "ARG_GROUP_KEY";

	/**
	 * Stays null when there are no arguments or the key is null or empty.
	 */
	private Group group;

	private String gaTrackName;

	public GroupMembersFragment() {
		super();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle bundle = getArguments();

		if (bundle != null) {
			final String groupKey = bundle.getString(ARG_GROUP_KEY);
			if (!TextUtils.isEmpty(groupKey)) {
				group = (Group) ModelCache.getInstance().getByKey(groupKey);
			}

			gaTrackName = bundle.getString("ARG_GA_TRACK_NAME", null);
		}
	}

	@Override
	protected void initViews(final View view, final Bundle savedInstanceState) {
		super.initViews(view, savedInstanceState);

		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.addItemDecoration(GridSpacingDecoration.createLineDecoration(getContext(), R.dimen.fine_line_height));

		if (getContext() instanceof PVActionBarActivity) {
			final String defaultTitle = getString(R.string.group_members);
			// A label such as "Team" fills the group_members_in format; an empty or null label
			// falls back to the plain group_members string.
			final String title = !TextUtils.isEmpty(group.getLabel()) ? getString(R.string.group_members_in, group.getLabel()) : defaultTitle;
			((PVActionBarActivity) getContext()).setTitle(title);
		}
	}

	@Override
	protected HeaderFooterRecyclerAdapter createAdapter() {
		final Context context = getContext();
		// No adapter is built while the fragment has no context.
		return context == null ? null : new GroupMembersAdapter(context, group);
	}

	@Override
	protected String getEmptyText() {
		return PVApplication.getInstance().getString(R.string.no_members);
	}

	@Override
	public void onFooterAttached(final View footerView, final int position) {
		// nothing
	}

	@Override
	public boolean handleBack() {
		return false;
	}

	@Override
	protected boolean hasActionBarMenu() {
		return false;
	}

	@Override
	public void setMenuVisibility(final boolean menuVisible) {
		super.setMenuVisibility(menuVisible);

		// Rebuilds the host's options menu each time this fragment's menu visibility changes;
		// skipped while detached.
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}

	@Override
	public String getPageName() {
		// With tracking name "feed" the result is "group members view(feed)"; without one it is
		// the bare "group members view".
		return TextUtils.isEmpty(gaTrackName) ? "group members view" : ("group members view(" + gaTrackName + ")");
	}
}
