/*
 * Lays out an entity data source as a RecyclerView grid on top of DataListFragment, which supplies
 * the recycler view, adapter and data source. The arguments set the title, the column count and
 * whether prices are overlaid, and that last flag picks the adapter. Grid items take one span
 * each, while any other row spans the full width. Picking a Thing inside the create activity opens
 * an add-item interstitial; when it closes with add chosen and a network connection, the thing is
 * added to the canvas. A footer binding opens a detail stream for its entity, and load events
 * fetch the first range or the next page.
 */
package com.norlarix.app.baseUI.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.DetailStreamActivity;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.adapter.EntityListAdapter;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.adapter.ThingPriceAdapter;
import com.norlarix.app.baseUI.widgets.PVNetworkImageView;
import com.norlarix.app.baseUI.widgets.recycler_view.GridSpacingDecoration;
import com.norlarix.app.create.PVCreateActivity;
import com.norlarix.app.create.additem.AddItemInterstitialFragment;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Entity;
import com.norlarix.model.ModelFactory;
import com.norlarix.model.Thing;
import com.norlarix.utils.DeviceInfo;
import com.norlarix.utils.Logger;
import com.norlarix.utils.events.Events;

/**
 * Implement a generic ColumnGridFragment
 * The fragment allow a grid of entities of a certain type.
 */
public class ColumnGridFragment<E extends Entity> extends DataListFragment<E> {
    /**
     * Span count of the GridLayoutManager, read from the arguments with a default of 3.
     */
    protected int columns = 3;
    /**
     * Chooses ThingPriceAdapter over EntityListAdapter in createAdapter().
     */
    private boolean showPriceOverlay = false;

    public ColumnGridFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            subPageTitle = bundle.getString("ACTIONBAR_TITLE_KEY");
            showPriceOverlay = bundle.getBoolean("SHOW_PRICE_OVERLAY");
            columns = bundle.getInt("NUMBER_OF_COLUMN_IN_GRID", 3);
        }
    }

    @Override
    public String getPageName() {
        return "grid view";
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceStat) {
        super.initViews(rootView, savedInstanceStat);

        // A title from the arguments goes on the standard bar only when no custom action bar
        // layout is used.
        if (!TextUtils.isEmpty(subPageTitle) && getActionBarLayoutId() == 0) {
            actionBar.setTitle(subPageTitle);
            actionBar.setSubtitle(null);
        }

        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(GridSpacingDecoration.create(getActivity(),
                R.dimen.grid_view_spacing));

        // Example with 3 columns: a grid item takes 1 of 3 spans, so three share a row, while a
        // header or footer takes all 3.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // Anything other than a grid item spans the full row.
                return !adapter.isGridItem(position) ? columns : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);


        // Asks the activity to rebuild the options menu so onCreateOptionsMenu can switch the bar
        // into up mode.
        refreshOptionsMenu();
    }

    @Override
    public boolean handleBack() {
        boolean isHandled = false;
        Activity parent = getActivity();
        // Only when launched for a result does this cancel, finish the activity and count the
        // back step as handled.
        if (parent != null && parent.getCallingActivity() != null) {
            parent.setResult(Activity.RESULT_CANCELED);
            parent.finish();
            isHandled = true;
        }
        return isHandled;
    }

    @Override
    protected
    @LayoutRes
    int getActionBarLayoutId() {
        return 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // With no custom layout, showMenu() switches the standard bar to up-navigation mode.
        if (getActionBarLayoutId() == 0) {
            showMenu();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (getActionBarLayoutId() != 0) {
            return;
        }
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.no_results);
    }

    @Override
    protected HeaderFooterRecyclerAdapter createAdapter() {
        // The price adapter gets the source cast through a raw type to a Thing source; the cast is
        // unchecked, so its items must be Things.
        return showPriceOverlay ? new ThingPriceAdapter((EntityDataSource<Thing, DataSourceItem>) (EntityDataSource) dataSource, columns, getActivity()) :
                new EntityListAdapter<>(dataSource, columns, getActivity(), getBitmapDrawnListener());
    }

    private void refreshOptionsMenu() {
        if (getActionBarLayoutId() == 0 && hasActionBarMenu() && getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    /**
     * Subclasses may return a listener that is handed to the list adapter.
     */
    @Nullable
    protected PVNetworkImageView.BitmapDrawnListener getBitmapDrawnListener() {
        return null;
    }

    @Override
    public void onDetach() {
        // Unsubscribing stops the source from calling back into a detached fragment; the cast
        // requires a PVActionBarActivity host.
        super.onDetach();
        ((PVActionBarActivity) getActivity()).hideLoading();

        if (dataSource != null)
            dataSource.removeObserver(this);
    }

    @Override
    public void onFooterAttached(View footerView, int position) {
        // Called when a footer is attached; opens the detail stream for the entity at that
        // position with the activity's page name prefix.
        PVActionBarActivity activity = (PVActionBarActivity) getActivity();

        DetailStreamActivity.open(activity,  dataSource.get(position), activity.getPageNamePrefix());
    }

    private Intent buildResultIntent(int position) {
        Intent intent = new Intent();
        // The result carries the chosen entity as a key string plus the current bar title.
        intent.putExtra("ENTITY_GRID_CHOSEN_ENTITY_KEY", ModelFactory.toKeyString(dataSource.get(position)));
        intent.putExtra("ENTITY_GRID_TITLE", actionBar.getTitle());
        return intent;
    }

    protected void onItemSelected(int position) {
        final E entity = dataSource.get(position);
        final Activity activity = getActivity();

        // Only a Thing picked inside the create activity opens the interstitial; anything else is
        // ignored.
        if (entity instanceof Thing && activity instanceof PVCreateActivity) {
            final Thing thing = (Thing) entity;
            final Intent intent = buildResultIntent(position);

            final PVCreateActivity createActivity = (PVCreateActivity) activity;
            createActivity.setItem(thing);

            final AddItemInterstitialFragment interstitial = new AddItemInterstitialFragment();
            createActivity.addFragmentWithListener(interstitial, "additem_interstitial", new PVActionBarActivity.FragmentPopListener() {
                @Override
                public void onFragmentPopped() {
                    Logger.debugCaller(interstitial.isAddClicked());
                    // Subclass hook run on every close of the interstitial.
                    refreshView();
                    // getActivity() is checked again because this runs after the interstitial
                    // pops. In the create activity, with add clicked and a network connection, the
                    // page goes back and the thing is added to the canvas. Otherwise the else
                    // branch sets RESULT_OK with the intent on the captured activity and finishes
                    // it, under the same two conditions.
                    if (getActivity() instanceof PVCreateActivity) {
                        if (interstitial.isAddClicked() && DeviceInfo.isNetworkConnected()) {
                            goBack();
                            ((PVCreateActivity) getActivity()).addItemToCanvas(thing, true);
                        }
                    } else {
                        if (interstitial.isAddClicked() && DeviceInfo.isNetworkConnected()) {
                            activity.setResult(Activity.RESULT_OK, intent);
                            activity.finish();
                        }
                    }
                }
            });
        }
    }

    protected void refreshView() {

    }

    @Override
    public void onEvent(final Events.LoadEvent event) {
        // Disabled events and a missing source are ignored.
        if (event.enabled && dataSource != null) {
            if (dataSource.getTotalCount() == 0) {
                // An empty source is fetched again with page size 29; otherwise the next page is
                // loaded.
                dataSource.loadRange(0, 29, this);
            } else {
                dataSource.loadNextPage(this);
            }
        }
    }
}
