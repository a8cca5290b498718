/*
 * Shows entities from an EntityDataSource in a PVGridView and lets the user pick one. The source
 * comes from the arguments bundle through DataSourceRegistry, or later through setDataSource().
 * The fragment registers itself as page and item listener, and the load and change callbacks
 * mostly end in reload(), which rebinds the visible cells on the main thread. A scroll listener
 * shows a loading view near the end of the list while more can load, and an empty view appears
 * when a page reports zero items. Picking a Thing opens an add-item interstitial; once it is
 * popped with add chosen and a network connection, the item goes to the create canvas or is
 * returned as the activity result.
 */
package com.norlarix.app.baseUI.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.adapter.EntityGridAdapter;
import com.norlarix.app.baseUI.widgets.PVGridView;
import com.norlarix.app.baseUI.widgets.PVNetworkImageView;
import com.norlarix.app.create.PVCreateActivity;
import com.norlarix.app.create.additem.AddItemInterstitialFragment;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.ItemListener;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.Entity;
import com.norlarix.model.ModelFactory;
import com.norlarix.model.Thing;
import com.norlarix.utils.DataSourceRegistry;
import com.norlarix.utils.DeviceInfo;
import com.norlarix.utils.Logger;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.events.Events;

import java.util.List;

public abstract class BaseGridFragment<E extends Entity> extends SubPageFragment implements AdapterView.OnItemClickListener, PageListener<E, DataSourceItem>, ItemListener<E, DataSourceItem> {

    protected PVGridView gridView;
    protected EntityDataSource<E, DataSourceItem> dataSource;
    protected EntityGridAdapter<E> adapter;
    protected TextView emptyView;
    /**
     * Grid column count, read from the arguments with a default of 3 and also passed to the
     * adapter.
     */
    protected int columns = 3;
    /**
     * When set, the adapter draws badges on the cells.
     */
    private boolean showPriceOverlay = false;
    /**
     * Indicator toggled by the scroll listener and hidden after loads; it may be absent from the
     * layout, hence the null checks.
     */
    private View loadingView;

    public BaseGridFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            subPageTitle = bundle.getString("ACTIONBAR_TITLE_KEY");

            // The registry rebuilds the source from the arguments bundle; the cast is unchecked,
            // so the stored source must hold entities of type E.
            dataSource = (EntityDataSource<E, DataSourceItem>) DataSourceRegistry.getInstance().restoreSource(bundle);
            if (dataSource != null) {
                dataSource.addObserver(this);
                // Loading starts here, before any view exists; results arrive through the listener
                // callbacks.
                dataSource.loadRange(0, 15, this);
                // Progress appears only for a source that has a query to run.
                if (dataSource.hasQuery()) {
                    showLoading(true);
                }
            }

            showPriceOverlay = bundle.getBoolean("SHOW_PRICE_OVERLAY");
            columns = bundle.getInt("NUMBER_OF_COLUMN_IN_GRID", 3);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // On return to the foreground the grid is rebound only when the source already holds
        // items.
        if (dataSource != null && dataSource.getTotalCount() > 0)
            reload();
    }

    @Override
    public String getPageName() {
        return "grid view";
    }

    public void reload(){
        refreshGrid(false);
    }

    public void refreshGrid(final boolean rebind) {
        // Off the main thread the update is posted to the activity's UI thread, since views may
        // only be touched there.
        if (Looper.myLooper() != Looper.getMainLooper())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateVisibleItems(rebind);
                }
            });
        else
            updateVisibleItems(rebind);
    }

    /**
     * With rebind the whole adapter is notified; otherwise only attached child views from the first
     * visible position onward are rebound in place.
     */
    private void updateVisibleItems(boolean rebind) {
        if (rebind) {
            adapter.notifyDataSetChanged();
        } else if (gridView != null) {
            int last = gridView.getLastVisiblePosition();
            int first = gridView.getFirstVisiblePosition();

            if (adapter != null) {
                int count = adapter.getCount();

                // Example: with first = 10 and 9 attached children, i runs from 10 and rebinds
                // children 0 to 8, stopping at the first null child. When last is 0 the grid shows
                // at most its first cell, so the whole adapter is notified instead.
                if (last > 0) {
                    for (int i = first; i < count; i++) {
                        int adjustedIndex = i - first;
                        View view = gridView.getChildAt(adjustedIndex);
                        if (view == null)
                            break;
                        // The existing child is passed as the convertView so the cell is updated
                        // in place; the returned view is not used.
                        adapter.getView(i, view, gridView);
                    }
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceStat) {
        super.initViews(rootView, savedInstanceStat);

        // A title from the arguments goes on the standard bar only when no custom action bar
        // layout is used.
        if (!TextUtils.isEmpty(subPageTitle) && getActionBarLayoutId()==0) {
            actionBar.setTitle(subPageTitle);
            actionBar.setSubtitle(null);
        }


        loadingView = rootView.findViewById(R.id.loading_view);
        gridView = (PVGridView) rootView.findViewById(R.id.grid);
        gridView.setNumColumns(columns);

        adapter = createAdapter();
        // Price badges follow the SHOW_PRICE_OVERLAY argument.
        adapter.setShowBadges(showPriceOverlay);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The loading view shows only when the last visible cell reaches the adapter's
                // item count and the source can still load more. It stays hidden with no adapter,
                // no source, or any count at zero. Example: firstVisibleItem 12 plus 9 visible
                // reaches 21 items with more available, so it shows.
                if (loadingView != null) {
                    if (createAdapter() == null || dataSource == null) {
                        loadingView.setVisibility(View.GONE);
                    } else if (createAdapter().getCount() == 0 || totalItemCount == 0 || dataSource.getTotalCount() == 0) {
                        loadingView.setVisibility(View.GONE);
                    } else {
                        if (firstVisibleItem + visibleItemCount >= createAdapter().getCount()
                                && dataSource.canLoadMore()) {
                            loadingView.setVisibility(View.VISIBLE);
                        } else {
                            loadingView.setVisibility(View.GONE);
                        }
                    }
                }

            }
        });
        // On devices flagged by ViewUtils2 the overscroll effect is turned off.
        if (ViewUtils2.isKindleFire()) {
            gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        // Inflated without a parent and then added to the root view, which must therefore be a
        // ViewGroup.
        emptyView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.no_result, null);

        ((ViewGroup) rootView).addView(emptyView);

        gridView.setEmptyView(emptyView);
        emptyView.setText(getEmptyText());
        // Kept hidden until onPageLoaded reports a zero total, so it does not flash before the
        // first load.
        emptyView.setVisibility(View.GONE);
        // Asks the activity to rebuild the options menu so onCreateOptionsMenu can switch the bar
        // into up mode.
        refreshOptionsMenu();
    }

    @Override
    public boolean handleBack() {
        boolean isHandled = false;
        Activity parent = getActivity();
        // Only when the activity was started for a result does this cancel it and finish, counting
        // the back step as handled.
        if (parent != null && parent.getCallingActivity() != null) {
            parent.setResult(Activity.RESULT_CANCELED);
            parent.finish();
            isHandled = true;
        }
        return isHandled;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.grid_fragment;
    }

    @Override
    protected
    @LayoutRes
    int getActionBarLayoutId(){
        return 0;
    }




    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // With no custom layout, showMenu() switches the standard bar to up-navigation mode.
        if(getActionBarLayoutId()==0){
            showMenu();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if(getActionBarLayoutId()!=0) {
            return;
        }
    }

    /**
     * Called by initViews and by the scroll listener; the adapter reads from the current
     * dataSource, which may still be null here.
     */
    protected EntityGridAdapter<E> createAdapter() {
        return new EntityGridAdapter<E>(dataSource, columns, PVApplication.getInstance(), createImageOptions());
    }

    protected String getEmptyText() {
        return getString(R.string.no_results);
    }

    /**
     * Only a fragment that uses the standard bar and an options menu, and is still attached,
     * triggers a menu rebuild.
     */
    private void refreshOptionsMenu() {
        if (getActionBarLayoutId()==0 && hasActionBarMenu() && getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    @Nullable
    protected PVNetworkImageView.BitmapDrawnListener createImageOptions() {
        return null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((PVActionBarActivity) getActivity()).hideLoading();

        // Unsubscribing stops the source from calling back into a detached fragment.
        if (dataSource != null)
            dataSource.removeObserver(this);
    }

    private Intent buildResultIntent(int position) {
        Intent intent = new Intent();
        // The result carries the chosen entity as a key string plus the current bar title.
        intent.putExtra("ENTITY_GRID_CHOSEN_ENTITY_KEY", ModelFactory.toKeyString(dataSource.get(position)));
        intent.putExtra("ENTITY_GRID_TITLE", actionBar.getTitle());
        return intent;
    }

    protected void onItemSelected(int position){
        final E entity = dataSource.get(position);
        // Only Thing entities can be picked; other types are ignored.
        if (entity instanceof Thing) {
            final Thing thing = (Thing)entity;
            final Intent intent = buildResultIntent(position);

            final PVActionBarActivity activity = (PVActionBarActivity)getActivity();
            // In the create flow the item is handed to the activity before the interstitial opens.
            if (activity instanceof PVCreateActivity) {
                ((PVCreateActivity) activity).setItem(thing);
            }

            final AddItemInterstitialFragment interstitial = new AddItemInterstitialFragment();
            // The listener runs when the interstitial is popped off the back stack; the activity
            // cast requires a PVActionBarActivity host.
            activity.addFragmentWithListener(interstitial, "additem_interstitial", new PVActionBarActivity.FragmentPopListener() {
                @Override
                public void onFragmentPopped() {
                    Logger.debugCaller(interstitial.isAddClicked());
                    onSelectionConfirmed();
                    // getActivity() is read again because this runs later. In the create flow the
                    // page goes back and the thing is added to the canvas; elsewhere the captured
                    // activity returns RESULT_OK with the intent and finishes. Both paths need add
                    // to have been clicked and a network connection.
                    if(getActivity() instanceof PVCreateActivity) {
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

    /**
     * Hook run each time the interstitial closes, whether or not add was clicked.
     */
    protected void onSelectionConfirmed() {

    }

    public void onEvent(final Events.LoadEvent event) {
        // Disabled events and a missing source are ignored.
        if (event.enabled && dataSource != null) {
            if (dataSource.getTotalCount() == 0) {
                // An empty source is fetched again with a page size of 29; a non-empty one loads
                // its next page.
                dataSource.loadRange(0, 29, this);
            } else {
                dataSource.loadNextPage(this);
            }
        }
    }

    @Override
    public void onItemsAdded(EntityDataSource<E, DataSourceItem> source, List<E> entities, int pageLoaded) {
        // Only page 0, or any page on devices flagged by ViewUtils2, rebinds the grid here.
        if (pageLoaded == 0||(ViewUtils2.isKindleFire())) {
            reload();
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemsLoaded(EntityDataSource<E, DataSourceItem> source, List<E> entities) {
        reload();
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemsChanged(EntityDataSource<E, DataSourceItem> source, List<E> entities, int page) {
        reload();
    }

    @Override
    public void onItemsCleared(EntityDataSource<E, DataSourceItem> source) {
        reload();
    }

    protected void setDataSource(EntityDataSource<E, DataSourceItem> dataSource, boolean showProgress) {
        // Passing a source equal to the current one does nothing, so no second observer or extra
        // load is set up.
        if ((this.dataSource == null) || (!this.dataSource.equals(dataSource))) {
            if (this.dataSource != null)
                this.dataSource.removeObserver(this);

            this.dataSource = dataSource;

            if(getActivity()!=null){
                // The menu rebuild is run on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        refreshOptionsMenu();
                    }
                });
            }

            // An existing adapter is repointed at the new source rather than recreated.
            if (adapter != null)
                adapter.setSource(this.dataSource);

            // A source with a query hides the empty view while it loads, and shows progress only
            // when showProgress is true.
            if (this.dataSource.hasQuery()) {
                if (emptyView != null)
                    emptyView.setVisibility(View.INVISIBLE);

                if (showProgress)
                    showLoading(true);
            }

            if (this.dataSource != null) {
                // The listener is registered before the load so the first range's callbacks reach
                // this fragment.
                this.dataSource.addObserver(this);
                this.dataSource.loadRange(0, 15, this);
            }

        }
    }

    @Override
    public void onPageLoaded(EntityDataSource<E, DataSourceItem> source, boolean hasMeta) {
        // A zero total shows the empty view; any other total rebinds the grid. The overload
        // without hasMeta does nothing.
        int totalCount = source.getTotalCount();
        if (totalCount == 0) {
            // new Handler() binds to the calling thread's looper, so the thread that reports the
            // page must have one.
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    emptyView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            reload();
        }
    }

    @Override
    public void onPageLoaded(EntityDataSource<E, DataSourceItem> source) {
    }

    @Override
    public void onPageRefreshed(EntityDataSource<E, DataSourceItem> source) {
        // A refreshed page ends any progress shown by showLoading.
        hideLoading();
    }
}
