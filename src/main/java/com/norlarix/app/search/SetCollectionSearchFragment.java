/*
 * Result tab for collections, or for sets when created with IS_SET_SEARCH, as SearchPagerAdapter
 * does for tab 4. The flag picks the search endpoint, the empty-list text and the placeholder
 * choice made by its adapter. A click records the result kind and the current query with the
 * analytics tracker, then opens the entity's detail stream.
 */
package com.norlarix.app.search;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.DetailStreamActivity;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Collection2;
import com.norlarix.model.Entity;
import com.norlarix.model.SetModel;
import com.norlarix.model.User;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.analytics.AnalyticsTracker;

public class SetCollectionSearchFragment<E extends Entity> extends BaseSearchFragment<E> {
    private boolean isSetSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, because the base onCreate calls initLoader, which picks the
        // endpoint from this flag.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            this.isSetSearch = bundle.getBoolean("IS_SET_SEARCH", false);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initLoader() {
        if (this.isSetSearch) {
            this.loader = new EntityDataSource<>("1.0/search/set", null);
        } else {
            this.loader = new EntityDataSource<>("search.collections", null);
        }

    }

    @Override
    protected int getActionBarLayoutId() {
        return 0;
    }

    @Override
    public BaseAdapter createAdapter() {
        // The adapter is built on the inherited dataSource field rather than on loader directly.
        return new SetCollectionAdapter<>(this.dataSource, this.getActivity());
    }

    @Override
    protected String getEmptyText() {
        // Without the flag this fragment searches collections, so the empty text is the
        // collections one.
        return PVApplication.getInstance().getString(this.isSetSearch ? R.string.no_sets : R.string.no_collections);
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        Entity entity = (Entity) this.getListItem(position);
        if (entity != null) {
            User creator = null;
            // The creator is read from whichever of the two types the clicked entity is.
            if (entity instanceof SetModel) {
                creator = ((SetModel) entity).getCreator();
            } else {
                creator = ((Collection2) entity).getCreator();
            }

            if (creator != null) String.format(ViewUtils.getString(R.string.created_by), creator.getLabel());
            // The kind string is "set" or "collection", and the same word follows "srp-" as the
            // source passed to the detail screen, for example "srp-set".
            AnalyticsTracker.trackSrpClickEntity(entity instanceof SetModel ? "set" : "collection", entity, this.query);
            DetailStreamActivity.open(this.getActivity(), entity, "srp-" + (entity instanceof SetModel ? "set" : "collection"));
        }
    }

}
