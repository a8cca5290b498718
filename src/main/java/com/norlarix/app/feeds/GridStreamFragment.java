/*
 * Vertical stream whose list uses a ContestStreamAdapter over the same data source, created with
 * the flag set to true, in place of the default StreamAdapter.
 */
package com.norlarix.app.feeds;

import com.norlarix.app.baseUI.adapter.ContestStreamAdapter;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.model.Entity;

public class GridStreamFragment<E extends Entity> extends VerticalStreamFragment {
    @Override
    protected HeaderFooterRecyclerAdapter createAdapter() {
        return new ContestStreamAdapter<>(dataSource, true, getActivity());
    }
}
