/*
 * Shows a grid of search results driven by a SearchFilterSet. onCreate takes the set from saved
 * state or the arguments and builds the data source from it, or removes the fragment when there is
 * no set. Each loaded page's response metadata is parsed into filterResponse, which the filter
 * button passes, with the set, to a new SearchFilterFragment. When that page posts a
 * FilterSetEvent, the new set replaces the old one, and the grid reloads only if the resulting
 * query differs.
 */
package com.norlarix.app.baseUI.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Thing;
import com.norlarix.model.filter.SearchFacets;
import com.norlarix.model.filter.SearchFilterSet;
import com.norlarix.utils.events.Events;

import java.util.HashSet;
import java.util.Set;

public class SearchResultsFragment extends ColumnGridFragment<Thing> implements View.OnClickListener {
  protected SearchFilterSet filterSet;
  protected TextView subtitleView;
  private String subtitle;
  private boolean canFilter = true;
  /**
   * Parsed from every loaded page, then handed to the filter page.
   */
  private SearchFacets filterResponse = new SearchFacets();
  /**
   * When true, back pops the fragment back stack and is consumed.
   */
  private boolean handleBackPress = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    if (args != null) {
      // With an arguments bundle, a missing CAN_FILTER key reads as false; the true default only
      // holds without any arguments.
      canFilter = args.getBoolean("CAN_FILTER");
      handleBackPress = args.getBoolean("HANDLE_BACK_PRESS", true);
      filterSet = (SearchFilterSet) args.getSerializable("FILTER_SET");
    }

    if (savedInstanceState != null) {
      // A saved set takes precedence over the one in the arguments.
      filterSet = (SearchFilterSet) savedInstanceState.getSerializable("FILTER_SET");
    }

    if (filterSet != null) {
      dataSource = filterSet.toSearchRequest();
      setupHeaderView();
      // The category id is kept to pass as primaryCategoryId when the filter page opens.
      subtitle = filterSet.getCategoryId();
      subPageTitle = filterSet.getFirstLabel();
    } else {
      // Nothing to show without a filter set
      if (getFragmentManager() != null)
        getFragmentManager().beginTransaction().remove(SearchResultsFragment.this).commit();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("FILTER_SET", filterSet);
  }

  @Override
  public String getPageName() {
    return "srp";
  }

  @Override
  protected void initViews(View itemView, Bundle savedInstanceState) {
    super.initViews(itemView, savedInstanceState);
    // subtitleView is still null until onCreateOptionsMenu finds it, so this call may do nothing;
    // that method calls updateSubtitle again.
    updateSubtitle();
  }

  @Override
  public boolean handleBack() {
    if (handleBackPress) {
      FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
      fragmentManager.popBackStack();
      return true;
    }
    // false leaves back handling to the caller.
    return false;
  }

  @Override
  protected int getActionBarLayoutId() {
    return R.layout.search_results_grid_action_bar;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    Activity activity = getActivity();
    if (activity == null)
      return;
    
    View filterView = activity.findViewById(R.id.filter);
    {
      filterView.setOnClickListener(this);
      filterView.setVisibility(canFilter ? View.VISIBLE : View.GONE);
    }
    subtitleView = (TextView) activity.findViewById(R.id.sub_page_actionbar_sub_title);
    updateSubtitle();
  }

  @Override
  public void onPageLoaded(EntityDataSource<Thing, DataSourceItem> dataSource, boolean finalUpdate) {
    // Parsed before the base handling, so the facets are current before the grid updates.
    filterResponse.parseResponse(dataSource.getResponseMeta());
    super.onPageLoaded(dataSource, finalUpdate);
  }

  protected String getSubtitleText() {
    if (filterSet == null)
      return "";

    Set<String> set = new HashSet<String>();
    // toLabel gets a set holding only the first label, which also serves as the page title.
    set.add(filterSet.getFirstLabel());
    return filterSet.toLabel(set);
  }

  protected void updateSubtitle() {
    if (subtitleView != null) {
      String subtitle = getSubtitleText();

      if (!TextUtils.isEmpty(subtitle)) {
        subtitleView.setVisibility(View.VISIBLE);
        subtitleView.setText(subtitle);
      } else
        subtitleView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.filter:
      // isForShopping is false here, so the filter page hides its shopping-only toggles unless a
      // subclass overrides it.
      SearchFilterFragment next = SearchFilterFragment.newInstance(filterSet, filterResponse, isForShopping(), subtitle);
      ((PVActionBarActivity) getActivity()).replaceFragment(next, "PVSearchFilterFragment");
      break;
    default:
      super.onClick(v);
    }
  }

  public void onEventMainThread(Events.FilterSetEvent event) {
    // The set is replaced even when the query is unchanged.
    filterSet = event.filterSet;
    reloadIfFilterChanged();
  }

  protected boolean isForShopping() {
    return false;
  }

  private void reloadIfFilterChanged() {
    EntityDataSource<Thing, DataSourceItem> newDataSource = filterSet.toSearchRequest();
    // sameQuery compares names and params. An unchanged query, for example after leaving the
    // filter page without edits, keeps the current results without a reload.
    if (!EntityDataSource.sameQuery(dataSource.getName(), dataSource.getParams(), newDataSource.getName(), newDataSource
        .getParams())) {
      setDataSource(newDataSource, false);
    }
  }
}
