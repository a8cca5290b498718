/*
 * Lists a group's announcements under a title naming the group. onCreate resolves the group from
 * ModelCache using a key passed in the arguments, and createGroupedAdapter hands that same group
 * to GroupAnnouncementAdapter. initViews lays the cards out vertically with spacing, sets the
 * activity title, and populates the group if it is not loaded yet. When that response arrives, it
 * rebinds the header row and sets the title again.
 */
package com.norlarix.app.profile;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.Response;
import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.adapter.GroupedAdapter;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.fragment.DataListFragment;
import com.norlarix.app.baseUI.widgets.recycler_view.GridSpacingDecoration;
import com.norlarix.model.Entity;
import com.norlarix.model.Group;
import com.norlarix.model.GroupAnnouncement;
import com.norlarix.model.ModelCache;

public class GroupAnnouncementsFragment extends DataListFragment<GroupAnnouncement> {

    /**
     * The group whose announcements are shown. It stays null when the arguments carry no key.
     */
    private Group group;
    private String gaTrackName;

    @Override
    public HeaderFooterRecyclerAdapter createAdapter() {
        return createGroupedAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // The argument is a ModelCache key, held in a variable called className. An empty or
            // missing key leaves group null.
            String className = arguments.getString("SUB_ACTION_GROUP_ANNOUNCEMENTS_GROUP");
            if (!TextUtils.isEmpty(className)) {
                group = (Group) ModelCache.getInstance().getByKey(className);
            }
            // The tracking name is optional; null makes getPageName return the plain page name.
            gaTrackName = arguments.getString("SUB_ACTION_GROUP_ANNOUNCEMENTS_GA_TRACK_NAME", null);
        }
    }

    @Override
    protected void initViews(View rootView, Bundle saved) {
        super.initViews(rootView, saved);
        //list
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Card spacing comes from the group_announcement dimension resources: horizontal padding,
        // divider height and bottom margin.
        GridSpacingDecoration decoration = GridSpacingDecoration.create(getActivity(),
                R.dimen.group_announcement_horizontal_padding,
                R.dimen.group_announcement_list_view_divider_height,
                R.dimen.group_announcement_horizontal_padding,
                R.dimen.group_announcement_list_item_bottom_margin);

        recyclerView.addItemDecoration(decoration);

        // The title is only set when the host is a PVActionBarActivity. With a label, it reads as
        // the announcements string, then "in", then the group label, joined by a fixed format
        // rather than a string resource.
        if (getContext() instanceof PVActionBarActivity) {
            String title = getString(R.string.announcements);
            if (!TextUtils.isEmpty(group.getLabel())) {
                title = String.format("%s in %s", getString(R.string.announcements), group.getLabel());
            }
            ((PVActionBarActivity) getContext()).setTitle(title);
        }
        if (group != null && !group.isLoaded()) {
            group.populate(new Response.Listener<Entity>() {
                @Override
                public void onResponse(Entity response) {
                    // Position 0 is the header card, so this makes the adapter rebind it with the
                    // now-populated group.
                    adapter.notifyItemChanged(0);
                    // The screen may have been left, or be hosted elsewhere, by the time the group loads.
                    if (!(getContext() instanceof PVActionBarActivity)) {
                        return;
                    }
                    String title = getString(R.string.announcements);
                    if (!TextUtils.isEmpty(group.getLabel())) {
                        title = String.format("%s in %s", getString(R.string.announcements), group.getLabel());
                    }
                    ((PVActionBarActivity) getContext()).setTitle(title);
                }
            });
        }
    }

    public GroupedAdapter createGroupedAdapter() {
        return new GroupAnnouncementAdapter(getActivity(), dataSource, group);
    }

    @Override
    protected String getEmptyText() {
        return PVApplication.getInstance().getString(R.string.no_announcements);
    }

    @Override
    public void onFooterAttached(View footer, int bindPos) {
        //Ignore
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    protected boolean hasActionBarMenu() {
        return false;
    }

    /**
     * Rebuilds the host's options menu whenever this fragment's menu visibility changes. Nothing
     * happens while the fragment has no activity.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public String getPageName() {
        // For example, a gaTrackName of "feed" gives "announcements view(feed)", and an empty or
        // null name gives "announcements view".
        return TextUtils.isEmpty(gaTrackName) ? "announcements view" : "announcements view(" + gaTrackName + ")";
    }
}
