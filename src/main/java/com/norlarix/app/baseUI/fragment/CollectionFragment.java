/*
 * Shows one collection's things in a grid. newInstance puts the collection label into the
 * arguments as the action bar title and registers the thing items there through
 * DataSourceRegistry.
 */
package com.norlarix.app.baseUI.fragment;

import android.os.Bundle;
import android.view.View;

import com.norlarix.model.Collection2;
import com.norlarix.model.Thing;
import com.norlarix.utils.DataSourceRegistry;

public class CollectionFragment extends ColumnGridFragment<Thing> implements View.OnClickListener {
    public static CollectionFragment newInstance(Collection2 collection) {
        CollectionFragment fragment = new CollectionFragment();
        Bundle args = new Bundle();
        args.putString("ACTIONBAR_TITLE_KEY", collection.getLabel());
        DataSourceRegistry.getInstance().saveSource(args, collection.getThingItems());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onFooterAttached(View footer, int position) {
        this.onItemSelected(position);
    }

    @Override
    public String getPageName() {
        return "collection_content";
    }

    @Override
    public boolean handleBack() {
        getActivity().getSupportFragmentManager().popBackStack();
        return true;
    }
}
