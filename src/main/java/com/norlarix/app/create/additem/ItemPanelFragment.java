/*
 * A tabbed panel whose tab list is built once from the hosting create activity. pages holds TITLES
 * indexes: the three fixed pages always come first, and createPagerAdapter appends the contest and
 * suggestion pages only when the activity has their editors. Choosing a tab, or receiving
 * ShowItemsEvent, expands the parent CreateSliderFragment. Search, category and trend picks all
 * end in showResults, which stacks a ResultsPage on the activity with the filter set in its
 * arguments. Item taps on the liked, editor and results pages all go to onItemSelected.
 */
package com.norlarix.app.create.additem;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norlarix.AppConfig;
import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.adapter.CategoryListAdapter;
import com.norlarix.app.baseUI.fragment.BaseFragment;
import com.norlarix.app.baseUI.fragment.ColumnGridFragment;
import com.norlarix.app.baseUI.fragment.SearchFragment;
import com.norlarix.app.baseUI.fragment.SearchResultsFragment;
import com.norlarix.app.baseUI.fragment.TabbedFragment;
import com.norlarix.app.create.PVCreateActivity;
import com.norlarix.app.create.editor.CreateSliderFragment;
import com.norlarix.app.create.editor.TextEditorDialog;
import com.norlarix.app.shop.TrendsFragment;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Thing;
import com.norlarix.model.User;
import com.norlarix.model.filter.SearchFilter;
import com.norlarix.model.filter.SearchFilterSet;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.events.Events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The item panel that slides up over the canvas, with its tabs in the panel itself: search (by
 * query or by editor category, whose "Text" row adds text), the user's liked items and the
 * trends, then the contest's items and the suggestions when the editor has them. A tapped item
 * opens AddItemInterstitialFragment, which adds it to the canvas.
 */
public class ItemPanelFragment extends TabbedFragment {

    /**
     * These are both the values stored in pages and indexes into TITLES, since a page's title is
     * TITLES[page]. They must stay in step with the array order: 3 is contest items and 4 is
     * suggestions.
     */
    private static final int CONTEST_ITEMS = 3, SUGGESTIONS = 4;
    private static final int[] TITLES = {R.string.search, R.string.liked, R.string.tab_trending_items,
            R.string.contest_items, R.string.suggestions};

    /**
     * Kept in step through setPanelCollapsed. It starts true, so a tab chosen before any update
     * asks the parent to expand.
     */
    private boolean panelCollapsed = true;
    /** The pages shown, as indexes into TITLES. */
    private final List<Integer> pages = new ArrayList<>(Arrays.asList(0, 1, 2));

    public ItemPanelFragment() {
        tabsInActivity = false;
    }

    public void setPanelCollapsed(boolean collapsed) {
        panelCollapsed = collapsed;
    }

    public String getCurrentPageName() {
        return getPageName();
    }

    /**
     * Position 1 is always the liked page because pages starts as [0, 1, 2] and later pages are
     * only appended. A null viewPager, before the views exist, counts as not showing it.
     */
    public boolean isShowingLikedItems() {
        return viewPager != null && viewPager.getCurrentItem() == 1;
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // A tab chosen while the panel is collapsed opens the panel.
        if (panelCollapsed && getParentFragment() instanceof CreateSliderFragment) {
            ((CreateSliderFragment) getParentFragment()).expandPanel();
        }
    }

    @Override
    protected String getTabTagPrefix() {
        return "editor";
    }

    /** The editor's VIEW ITEMS: the panel opens on the contest's items. */
    public void onEventMainThread(Events.ShowItemsEvent event) {
        // indexOf turns the TITLES index into a tab position: with pages [0, 1, 2, 3, 4], the
        // contest page is tab 3.
        viewPager.setCurrentItem(pages.indexOf(CONTEST_ITEMS));
        ((CreateSliderFragment) getParentFragment()).expandPanel();
    }

    @Override
    protected PagerAdapter createPagerAdapter() {
        // When pagerAdapter is already non-null it is returned unchanged. This way the optional
        // pages are appended to pages only on the first build, never twice.
        if (pagerAdapter != null) {
            return pagerAdapter;
        }
        // The hosting activity must be a PVCreateActivity. Its two editors decide the optional
        // tabs, always added in the order contest items, then suggestions.
        PVCreateActivity editor = (PVCreateActivity) getActivity();
        if (editor.getContestItemsEditor() != null) {
            pages.add(CONTEST_ITEMS);
        }
        if (editor.getItemsEditor() != null) {
            pages.add(SUGGESTIONS);
        }
        return new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Maps the tab position to its page. With pages [0, 1, 2, 4], position 3 gives 4,
                // which is not 0, 1 or 2, so an EditorItemsPage with contestItems false (the
                // suggestions) is created.
                int page = pages.get(position);
                return page == 0 ? new SearchPage() : page == 1 ? new LikedPage() : page == 2 ? new TrendPage()
                        : EditorItemsPage.newInstance(page == CONTEST_ITEMS);
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // The title follows the stored page, so position 3 reads TITLES[4], the
                // suggestions title, when there is no contest page.
                return getString(TITLES[pages.get(position)]);
            }
        };
    }

    /**
     * Shows the search results over the create screen; back returns to the panel.
     */
    private static void showResults(Activity activity, SearchFilterSet filterSet) {
        // The filter set travels in the fragment's arguments under FILTER_SET, which Android keeps
        // when it recreates the fragment. The activity must be a PVActionBarActivity to show it.
        Bundle args = new Bundle();
        args.putSerializable("FILTER_SET", filterSet);
        ResultsPage results = new ResultsPage();
        results.setArguments(args);
        ((PVActionBarActivity) activity).showFragment(results);
    }

    /**
     * The search box opens the editor's autocomplete; a category opens its results and "Text"
     * opens the text dialog, whose TextAppliedEvent carries this list's id.
     */
    public static class SearchPage extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
            SearchFragment.AutoCompleteCallback {

        @Override
        protected int getLayoutId() {
            return R.layout.add_item_panel_search;
        }

        @Override
        protected void initViews(View v, Bundle savedInstanceState) {
            v.findViewById(R.id.add_item_search_box).setOnClickListener(this);
            // Gathers the tab names of types 1, 2 and 3 into one set, so a name listed under
            // several types appears only once.
            Set<String> groups = new HashSet<>();
            for (int type : new int[]{1, 2, 3}) {
                groups.addAll(AppConfig.getTabsForType(type));
            }
            ListView categories = (ListView) v.findViewById(R.id.items_category_list);
            // The rows are read from the editorcategories raw resource under Categories, given the
            // group names above and the single name Text. Each row is a SearchFilter, as
            // onItemClick casts it.
            categories.setAdapter(new CategoryListAdapter(getActivity(), ViewUtils2.loadSearchFilters(R.raw.editorcategories,
                    "Categories", groups, Collections.singleton("Text"))));
            categories.setOnItemClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Opens SearchFragment with this page as its AutoCompleteCallback, so getItems
            // supplies the suggestions and onSelected receives the choice.
            SearchFragment.show(this, (PVActionBarActivity) getActivity(), null, "editor");
        }

        @Override
        public SearchFilter[] getItems() {
            // Copies the shared PVCreateActivity.autocompleteItems into an array of exactly its
            // size; an empty list gives an empty array.
            return PVCreateActivity.autocompleteItems.toArray(new SearchFilter[PVCreateActivity.autocompleteItems.size()]);
        }

        @Override
        public void onSelected(String selected) {
            // A known suggestion keeps its own filter params; other text is searched as typed.
            SearchFilter filter = PVCreateActivity.autocompleteIndex.get(selected.toLowerCase());
            // Only the lowercased text is looked up, so "Shoes" and "shoes" reach the same entry.
            // A miss builds a query filter whose label and query both keep the original casing.
            if (filter == null) {
                filter = new SearchFilter();
                filter.setLabel(selected);
                filter.getParams().put("query", selected);
                filter.setFilterType(SearchFilter.SearchFilterType.PVSearchFilterTypeQuery);
            }
            // Both paths search the same 1.0/shop/search endpoint; only the filter differs.
            showResults(getActivity(), SearchFilterSet.create("1.0/shop/search", filter));
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SearchFilter filter = (SearchFilter) parent.getItemAtPosition(position);
            // The Text row is recognised by its filter type, not by its label.
            if (filter.getFilterType() == SearchFilter.SearchFilterType.PVSearchFilterTypeText) {
                // The dialog is shown through this page's child fragment manager, with an empty
                // starting text and the list view as its last argument.
                TextEditorDialog.newInstance(getString(R.string.add_text), "", 0, parent)
                        .show(getChildFragmentManager(), "PVEditorTextInputFragment");
            } else {
                showResults(getActivity(), SearchFilterSet.create("1.0/shop/search", filter));
            }
        }
    }

    /**
     * The current user's liked and uploaded items; empty when nobody is logged in.
     */
    public static class LikedPage extends ColumnGridFragment<Thing> {

        @Override
        protected EntityDataSource<Thing, DataSourceItem> createDataSource() {
            // The user is read each time a source is created, so the page follows whoever is
            // signed in when the grid builds it.
            User user = AccountSession.getCurrentUser();
            return user == null ? null : user.getMyThingsStream();
        }

        @Override
        protected boolean hasActionBarMenu() {
            return false;
        }

        @Override
        public void onFooterAttached(View footer, int position) {
            // A tapped item is handed to onItemSelected by position. EditorItemsPage inherits this
            // path, and ResultsPage repeats it.
            onItemSelected(position);
        }
    }

    /**
     * The editor's contest's items (the required ones first), or its inspiration's or onboarding
     * topic's suggestions; a tapped one is added as on the liked page.
     */
    public static class EditorItemsPage extends LikedPage {

        static EditorItemsPage newInstance(boolean contestItems) {
            // The flag is stored in the arguments rather than a field because Android keeps
            // arguments when it recreates the fragment; createDataSource reads it back from there.
            Bundle args = new Bundle();
            args.putBoolean("CONTEST_ITEMS", contestItems);
            EditorItemsPage page = new EditorItemsPage();
            page.setArguments(args);
            return page;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected EntityDataSource<Thing, DataSourceItem> createDataSource() {
            PVCreateActivity editor = (PVCreateActivity) getActivity();
            // true gives the contest's items and false the items editor. The contest source passes
            // through the raw EntityDataSource type, hence the suppressed unchecked warning.
            return getArguments().getBoolean("CONTEST_ITEMS") ? (EntityDataSource) editor.getContestItemsEditor() : editor.getItemsEditor();
        }
    }

    public static class TrendPage extends TrendsFragment {

        @Override
        public void onFooterAttached(View footer, int position) {
            // A trend opens the results of the shop search of the trend at that position in
            // dataSource, the same way a search or category pick does.
            showResults(getActivity(), dataSource.get(position).getShopSearch());
        }
    }

    public static class ResultsPage extends SearchResultsFragment {

        @Override
        public void onFooterAttached(View footer, int position) {
            onItemSelected(position);
        }
    }
}
