/*
 * Shows brand or merchant names as a picker grouped by first letter and posts the chosen name on
 * the EventBus. show() packs a title, a callback type and a SearchFilterSet into the arguments and
 * adds the fragment through the activity. onCreate turns the filter set into a search data source.
 * initViews loads one result only to read its facets, fills the shared sections map and refreshes
 * the adapter. A click posts an event matching the callback type and goes back.
 */
package com.norlarix.app.baseUI.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.adapter.SectionedAdapter.Section;
import com.norlarix.app.baseUI.adapter.SectionedTextAdapter;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.Thing;
import com.norlarix.model.filter.SearchFacets;
import com.norlarix.model.filter.SearchFilterSet;
import com.norlarix.utils.MultiValueMap;
import com.norlarix.utils.events.Events.BrandEvent;
import com.norlarix.utils.events.Events.DisplayUrlEvent;

import java.util.List;

public class ListSelectionFragment
	extends BaseListFragment {

	/**
	 * Maps each section label to the names under it; the page callback fills this map and the
	 * adapter is built on this same instance, so notifyDataSetChanged is enough to show new
	 * entries.
	 */
	private MultiValueMap<String, String> sections = new MultiValueMap<String, String>();
	private EntityDataSource<Thing, DataSourceItem> items;
	/**
	 * 3 selects brands and 4 selects display URLs; any other value leaves the list empty and makes
	 * clicks post nothing.
	 */
	private int callbackType;

	public static void show(
		final PVActionBarActivity activity,
		final String title,
		final SearchFilterSet filterSet,
		final int requestType) {

		ListSelectionFragment listSelectionFragment = new ListSelectionFragment();
		Bundle args = new Bundle();
		args.putString("PV_STRING_PICKER_TITLE_KEY", title);
		args.putInt("PV_STRING_PICKER_EVENT_BUS_CALLBACK_TYPE_KEY", requestType);
		args.putSerializable("SEARCH_FILTER_FILTER_SET", filterSet);
		listSelectionFragment.setArguments(args);
		activity.addFragmentWithListener(listSelectionFragment, "list.selection.fragment", null);


	}

	@Override
	public void onCreate(
		Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		if (args != null) {
			subPageTitle = args.getString("PV_STRING_PICKER_TITLE_KEY");
			// Bundle.getInt returns 0 when the key is absent, which matches neither picker type.
			callbackType = args.getInt("PV_STRING_PICKER_EVENT_BUS_CALLBACK_TYPE_KEY");
			SearchFilterSet filterSet = (SearchFilterSet) args.getSerializable("SEARCH_FILTER_FILTER_SET");
			// Without a filter set, items stays null and initViews loads nothing.
			if (filterSet != null) {
				items = filterSet.toSearchRequest();
			}
		}
	}

	@Override
	public String getPageName() {

		// For example, the title "Brands" gives "section list view(brands)".
		return "section list view(" + subPageTitle.toLowerCase() + ")";
	}

	@Override
	protected void initViews(
		View rootView,
		Bundle savedInstanceState) {

		// Loading is shown before base setup and is hidden only once a page arrives or the view is
		// destroyed.
		showLoading(true);

		super.initViews(rootView, savedInstanceState);

		if (items != null) {
			// Only the response meta is read, so a page size of 1 is enough

			items.loadRange(0, 1, new PageListener<Thing, DataSourceItem>() {

				@Override
				public void onPageLoaded(
					EntityDataSource<Thing, DataSourceItem> dataSource,
					boolean isCachePage) {

					SearchFacets facets = new SearchFacets(dataSource.getResponseMeta());
					List<String> section = null;
					// 3 picks a brand, 4 picks a merchant
					if (callbackType == 3) {
						section = facets.getBrands();
					}
					else if (callbackType == 4) {
						section = facets.getDisplayUrls();
					}

					if (section != null) {
						for (String s : section) {
							// Names starting with a character from 'A' to 'z' go under that
							// character upper-cased, so "nike" lands under "N", while "3M" lands
							// under "#".
							char c = s.charAt(0);
							if (c >= 'A' && c <= 'z') {
								sections.add(String.valueOf(c).toUpperCase(),
									s);
							}
							else {
								sections.add("#",
									s);
							}
						}
					}

					// The activity can be detached by the time the page arrives; in that case,
					// loading is not hidden and the list is not refreshed.
					PVActionBarActivity parent = (PVActionBarActivity) getActivity();
					if (parent != null) {
						parent.hideLoading();
						getAdapter().notifyDataSetChanged();
					}
				}

				@Override
				public void onPageLoaded(
					EntityDataSource<Thing, DataSourceItem> dataSource) {}

				@Override
				public void onPageRefreshed(
					EntityDataSource<Thing, DataSourceItem> dataSource) {}
			});
		}

	}

	@Override
	public void onDestroy() {
		if (items != null) {
			// Resets the search source built in onCreate when the fragment goes away.
			items.reset();
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		final PVActionBarActivity activity = (PVActionBarActivity) getActivity();
		// Also clears the loading indicator if the view closes before the facet page arrives.
		activity.hideLoading();
	}

	@Override
	public BaseAdapter createAdapter() {

		return new SectionedTextAdapter<String>(getActivity(), sections) {

			@Override
			protected View bindView(
				View convertView,
				final ViewGroup parent,
				final Section<String, String> section) {

				View ret = super.bindView(convertView, parent, section);

				return ret;
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows whose tag is not a TextItemHolder are ignored entirely, including the back
		// navigation.
		Object tag = view.getTag();
		if (tag instanceof SectionedTextAdapter.TextItemHolder) {
			SectionedTextAdapter.TextItemHolder textItemHolder = (SectionedTextAdapter.TextItemHolder) tag;

			switch (callbackType) {
				case 3:
					de.greenrobot.event.EventBus.getDefault().post(new BrandEvent((String) textItemHolder.value));
					break;
				case 4:
					de.greenrobot.event.EventBus.getDefault().post(new DisplayUrlEvent((String) textItemHolder.value));
					break;
			}

			// Goes back after any item row click, even when callbackType matched neither case.
			handleBack();
		}

	}

}
