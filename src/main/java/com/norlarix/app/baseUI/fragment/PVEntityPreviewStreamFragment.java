/*
 * Shows a stream of entities in a ViewPager, one page each, and lets a tap flip the whole pager
 * between preview and detail layouts. The page count comes from the source passed to setEntities,
 * while each page's entity is asked from the activity through EntityStreamHost, so the activity
 * must implement that interface. The empty message's visibility is set only by updatePager, which
 * does nothing before initViews creates the pager. toggleDisplayMode relies on the adapter
 * building every page again on each update.
 */
package com.norlarix.app.baseUI.fragment;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.BaseDrawerActivity;
import com.norlarix.app.baseUI.activity.PVEntityPreviewStreamActivity.DisplayMode;
import com.norlarix.app.baseUI.callbacks.EntityStreamHost;
import com.norlarix.app.baseUI.widgets.PVNetworkImageView;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Entity;
import com.norlarix.utils.imagecache.ImageLoader;

/**
 * Swipes through the host's entities (EntityStreamHost), one a page: in PREVIEW mode the image, in
 * DETAIL mode the image and the name; a tap on a page switches the mode. A stream without
 * entities shows the no-results message. In child-only mode the up arrow replaces the drawer
 * button.
 */
public class PVEntityPreviewStreamFragment extends BaseFragment {
    private ViewPager pager;
    private TextView emptyView;
    /**
     * Read only for the page count; null counts as no pages.
     */
    private EntityDataSource<Entity, DataSourceItem> entities;
    /**
     * Shared by every page; a new value reaches the pages only through updatePager.
     */
    private DisplayMode displayMode = DisplayMode.PREVIEW;

    @Override
    protected int getLayoutId() {
        return R.layout.entity_preview_stream_fragment;
    }

    @Override
    protected void initViews(View v, Bundle savedInstanceState) {
        // The arguments must be set, since the message and the child-only flag are read from them
        // without a null check.
        Bundle args = getArguments();
        emptyView = (TextView) v.findViewById(android.R.id.empty);
        emptyView.setText(args.getString("NO_RESULT_MESSAGE_KEY"));
        if (args.getBoolean("CHILD_ONLY_MODE")) {
            ((BaseDrawerActivity) getActivity()).setDrawerIndicator(false);
        }
        pager = (ViewPager) v.findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return entities != null ? entities.getTotalCount() : 0;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = LayoutInflater.from(container.getContext()).inflate(R.layout.entity_preview_page, container, false);
                // The entity comes from the host activity, not from the entities field.
                Entity entity = ((EntityStreamHost) getActivity()).getEntity(position);
                ImageLoader.bindEntity((PVNetworkImageView) page.findViewById(R.id.entity_img), entity);
                TextView name = (TextView) page.findViewById(R.id.title);
                name.setText(entity.getLabel());
                // The name shows only in DETAIL mode, and the mode is read when the page is built.
                name.setVisibility(isDetailMode() ? View.VISIBLE : View.GONE);
                page.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleDisplayMode();
                    }
                });
                // instantiateItem must add the page itself; the returned view is then the key that
                // isViewFromObject matches against.
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getItemPosition(Object object) {
                // Pages are made again on each update, so they show the current mode.
                return POSITION_NONE;
            }
        });
    }

    public ViewPager getPager() {
        return pager;
    }

    public void setEntities(EntityDataSource<Entity, DataSourceItem> entities) {
        this.entities = entities;
        updatePager();
    }

    /** Shows the entities as they are now, or the no-results message when there are none. */
    public void updatePager() {
        if (pager != null) {
            pager.getAdapter().notifyDataSetChanged();
            // Runs after notifyDataSetChanged so the count read is the new one; with no source, or
            // a total of 0, the message shows.
            emptyView.setVisibility(pager.getAdapter().getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    public boolean isDetailMode() {
        return displayMode == DisplayMode.DETAIL;
    }

    public void toggleDisplayMode() {
        // Anything other than DETAIL becomes DETAIL, and DETAIL becomes PREVIEW.
        displayMode = isDetailMode() ? DisplayMode.PREVIEW : DisplayMode.DETAIL;
        updatePager();
    }
}
