/*
 * Base list fragment for entity streams: a linear RecyclerView with grid-style spacing, filled by
 * a StreamAdapter over dataSource. An attached footer opens its item in a detail stream, tracked
 * by entity type. The title comes from subPageTitle, or falls back to mEntity's label in
 * refreshView. EMPTY_MESSAGE can override the empty text. The time the stream was created is kept
 * across saved state.
 */
package com.norlarix.app.feeds;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.google.common.base.MoreObjects;
import com.norlarix.R;
import com.norlarix.app.baseUI.activity.DetailStreamActivity;
import com.norlarix.app.baseUI.adapter.EntityListAdapter;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.adapter.StreamAdapter;
import com.norlarix.app.baseUI.fragment.DataListFragment;
import com.norlarix.app.baseUI.widgets.recycler_view.GridSpacingDecoration;
import com.norlarix.model.Collection2;
import com.norlarix.model.Entity;
import com.norlarix.model.PVInspirationThing;
import com.norlarix.model.SetModel;
import com.norlarix.model.Thing;
import de.greenrobot.event.EventBus;

public class VerticalStreamFragment<E extends Entity> extends DataListFragment<E> {
    /**
     * Supplies the fallback title in refreshView.
     */
    protected Entity mEntity;
    private String emptyMessage;

    /**
     * Set in onCreate from saved state, or else to the current time.
     */
    private long createdTimeStamp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("TIME_STAMP_STREAM_CREATED_FIRST_TIME")) {
            // The default is never used, because the containsKey check already ensures the value
            // exists.
            createdTimeStamp = savedInstanceState.getLong("TIME_STAMP_STREAM_CREATED_FIRST_TIME", System.currentTimeMillis());
        } else {
            createdTimeStamp = System.currentTimeMillis();
        }
        refreshView();
    }

    @Override
    protected void initViews(View contentView, Bundle savedInstanceState) {
        Bundle args = MoreObjects.firstNonNull(getArguments(), new Bundle());
        // A null or empty EMPTY_MESSAGE makes getEmptyText fall back to the superclass text.
        emptyMessage = args.getString("EMPTY_MESSAGE", null);
        super.initViews(contentView, savedInstanceState);

        // When the list leaves the window, every child view holder still on the default EventBus
        // is unregistered. Children are walked from last to first, and holders that are not
        // registered are skipped.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public void onDetachedFromWindow(RecyclerView parent, RecyclerView.Recycler recycler) {
                super.onDetachedFromWindow(parent, recycler);
                // Unregister child view holders that are still registered.
                for (int i = parent.getChildCount() - 1; i >= 0; i--) {
                    RecyclerView.ViewHolder holder = parent.getChildViewHolder(getChildAt(i));
                    EventBus eventBus = EventBus.getDefault();
                    if (eventBus.isRegistered(holder)) {
                        eventBus.unregister(holder);
                    }
                }
            }
        };


        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(GridSpacingDecoration.create(
                getActivity(),
                R.dimen.inspiration_list_menu_horizontal_padding,
                R.dimen.inspiration_list_view_divider_height,
                R.dimen.inspiration_list_menu_horizontal_padding,
                R.dimen.inspiration_list_item_bottom_margin));
    }

    @Override
    protected HeaderFooterRecyclerAdapter createAdapter() {
        return new StreamAdapter<>(dataSource, true, getActivity());
    }

    @Override
    public void onFooterAttached(View view, int positions) {
        // Assumes the adapter is an EntityListAdapter. A null item at that position opens nothing.
        final EntityListAdapter adapter = (EntityListAdapter) getAdapter();
        Entity item = adapter.getItem(positions);
        if (item != null) {
            openEntity(item);
        }
    }

    protected void openEntity(Entity entity) {
        String ga;

        // An inspiration wrapper opens its inner item and is tracked as "thing". Sets, collections
        // and things get their own tracking names, and any other entity opens with a null tracking
        // name.
        if (entity instanceof PVInspirationThing) {
            entity = ((PVInspirationThing) entity).getItem();
            ga = "thing";
        } else if (entity instanceof SetModel) {
            ga = "set";
        } else if (entity instanceof Collection2) {
            ga = "collection";
        } else if (entity instanceof Thing) {
            ga = "thing";
        } else {
            ga = null;
        }

        DetailStreamActivity.open(getActivity(),
                                  entity,
                                  ga);
    }

    @Override
    protected int getLoadingLayoutId() {
        return R.layout.inspiration_list_loading_view;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.pull_to_refresh_recyclerview_fragment;
    }
    
    protected void refreshView() {
        // Only updates the title when there is one to show; an existing subPageTitle wins over the
        // entity label.
        if (!TextUtils.isEmpty(subPageTitle) || (mEntity != null && !TextUtils.isEmpty(mEntity.getLabel()))) {
            // With subPageTitle "" and label "Summer", the title becomes "Summer"; with
            // subPageTitle "Mine", it stays "Mine".
            subPageTitle = TextUtils.isEmpty(subPageTitle) ? mEntity.getLabel() : subPageTitle;
            updateTitle();
        }
    }

    @Override
    public void onCreateOptionsMenu(
            Menu menu,
            MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The title is set again each time the options menu is built.
        refreshView();
    }

    @Override
    public boolean handleBack() {
        // Back presses are never consumed here.
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this key back into createdTimeStamp when the fragment is recreated.
        outState.putLong("TIME_STAMP_STREAM_CREATED_FIRST_TIME", System.currentTimeMillis());
    }

    @Override
    public String getPageName() {
        return "vertical stream";
    }

    @Override
    protected String getEmptyText() {
        // A non-empty EMPTY_MESSAGE argument takes the place of the superclass's empty text.
        return !TextUtils.isEmpty(emptyMessage) ? emptyMessage : super.getEmptyText();
    }

}
