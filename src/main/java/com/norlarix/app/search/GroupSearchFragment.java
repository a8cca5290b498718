/*
 * Group tab of the search pager, created at position 1, which loads groups from the group search
 * endpoint and opens a group's detail stream on click. Text changes arrive through the inherited
 * QueryChangedEvent handler. A submit arrives as a QuerySubmitEvent and is handled only when it
 * names tab 1, through private copies of handleQueryEvent and applyQuery. These copies differ from
 * the base ones by pointing the adapter at loader instead of the dataSource field.
 */
package com.norlarix.app.search;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Group;
import com.norlarix.app.baseUI.adapter.ListDataAdapter;
import com.norlarix.app.baseUI.activity.DetailStreamActivity;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.json.JsonObject;

public class GroupSearchFragment extends BaseSearchFragment<Group> {
    @Override
    public BaseAdapter createAdapter() {
        // The adapter reads the same loader instance that the query methods clear and re-query.
        return new com.norlarix.app.search.GroupAdapter(this.getContext(), this.loader);
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        Group group = (Group) this.getListItem(position);
        if (group != null) {
            DetailStreamActivity.open(this.getContext(), group, "group-detail");
        }
    }

    public void onEventMainThread(Events.QuerySubmitEvent event) {
        // 1 is the position where SearchPagerAdapter creates this fragment, so submits made on
        // other tabs are ignored.
        if (event.tabIndex == 1) {
            this.handleQueryEvent(event);
        }
    }

    /**
     * Private, so it does not replace the base class's applyQuery; only this class's
     * handleQueryEvent calls it.
     */
    private void applyQuery(String query) {
        this.loader.clear(false);
        if(TextUtils.isEmpty(query)) {
            this.getAdapter().notifyDataSetChanged();
        } else {
            JsonObject params = new JsonObject();
            params.put("query", query);
            this.loader.setQuery(this.loader.getName(), params);
            this.setupDataSource();
            if(this.getAdapter() instanceof ListDataAdapter) {
                ((ListDataAdapter)this.getAdapter()).setSource(this.loader);
            }
        }

    }

    @Override
    protected void initLoader() {
        this.loader = new EntityDataSource<>("1.0/search/group", null);
    }

    private void handleQueryEvent(Events.QuerySubmitEvent event) {
        if(TextUtils.isEmpty(event.query)) {
            // An empty submit resets the source and hides the empty view, as the base handler does
            // for text changes.
            this.loader.reset();
            if(this.getAdapter() != null) {
                this.getAdapter().notifyDataSetChanged();
                this.emptyView.setVisibility(View.GONE);
            }
        } else {
            this.applyQuery(event.query);
        }

        // Updating the inherited query lets the base load callbacks accept batches for the
        // submitted text.
        this.query = event.query;
    }
}
