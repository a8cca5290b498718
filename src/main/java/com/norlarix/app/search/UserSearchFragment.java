/*
 * User tab of the search pager, at position 0, which searches members through the user search
 * endpoint and shows them with the contact list row adapter. A click records the user and the
 * current query with the analytics tracker, then opens the user's profile with "srp-user" as its
 * source.
 */
package com.norlarix.app.search;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.profile.ContactListAdapter;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.User;
import com.norlarix.utils.analytics.AnalyticsTracker;

public class UserSearchFragment extends BaseSearchFragment<User> {
    @Override
    public BaseAdapter createAdapter() {
        // The adapter reads the inherited dataSource field that the base class's paging fills.
        return new ContactListAdapter(this.dataSource, this.getActivity());
    }

    @Override
    protected String getEmptyText() {
        return this.getString(R.string.no_members);
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        User user = (User) this.getListItem(position);
        if (user != null) {
            // this.query is the text the base class last applied, so the event carries the search
            // that produced the clicked row.
            AnalyticsTracker.trackSrpClickEntity("user", user, this.query);
            PVSubActionActivity.startUserProfile(this.getActivity(), user, "srp-user");
        }
    }

    @Override
    protected void initLoader() {
        this.loader = new EntityDataSource<>("search.users", null);
    }

    @Override
    protected int getActionBarLayoutId() {
        return 0;
    }
}
