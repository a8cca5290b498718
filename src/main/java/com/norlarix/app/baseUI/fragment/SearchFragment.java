/*
 * Shows an autocomplete page: a search box in the action bar filters a list of SearchFilter
 * entries, and a tapped entry or a submitted query goes back to the caller. show wraps the
 * caller's callback in a delegate that holds the chosen text and passes it on only after the
 * fragment is popped, so the caller acts once this page is gone. The initial keyword and analytics
 * track name travel in the arguments, and onCreate takes the items from the callback. Leaving
 * through handleBack posts a SliderRefreshEvent.
 */
package com.norlarix.app.baseUI.fragment;

import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.adapter.FilterableArrayAdapter;
import com.norlarix.model.filter.SearchFilter;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.events.Events.SliderRefreshEvent;

import de.greenrobot.event.EventBus;

public class SearchFragment extends SubPageFragment implements SearchView.OnQueryTextListener {
    private SearchView searchView;
    private String initialKeyword;

    /**
     * Implemented by callers: getItems gives the entries to list, and onSelected receives the
     * chosen text.
     */
    public interface AutoCompleteCallback {
        public void onSelected(String selected);

        public SearchFilter[] getItems();
    }

    /**
     * Lets one object serve both as the fragment's callback and as the activity's pop listener.
     */
    private interface AutoCompleteHost extends PVActionBarActivity.FragmentPopListener, AutoCompleteCallback {};

    private SearchFilter[] items;
    private FilterableArrayAdapter<SearchFilter> adapter;
    private String trackName;

    public static void show(final AutoCompleteCallback callback, PVActionBarActivity activity, String initialKeyword, String trackName) {
        // Only one autocomplete page is added at a time; a call while one is current does nothing.
        if (!(activity.getCurrentFragment() instanceof SearchFragment)) {
            SearchFragment fr = new SearchFragment();
            Bundle args = new Bundle();
            args.putString("INI_KEYWORD", initialKeyword);
            args.putString("GA_TRACK_NAME", trackName);

            fr.setArguments(args);

            AutoCompleteHost delegate = new AutoCompleteHost() {

                private String selectedText;

                @Override
                public void onFragmentPopped() {
                    // An empty or missing selection, as when the user backs out without choosing,
                    // is not passed on.
                    if (!TextUtils.isEmpty(selectedText)) {
                        // the stored selection is passed on once the fragment is popped
                        callback.onSelected(selectedText);
                    }
                }

                @Override
                public SearchFilter[] getItems() {
                    return callback.getItems();
                }

                @Override
                public void onSelected(String selected) {
                    // The text is only stored here; delivery waits for onFragmentPopped.
                    selectedText = selected;
                }
            };
            fr.setCallback(delegate);

            activity.addFragmentWithListener(fr, "autocomplete.fragment", delegate);
        }
    }

    private AutoCompleteCallback callback;

    public void setCallback(AutoCompleteCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // callback is set only through setCallback, as show does, so a fragment made without it
        // leaves at once.
        if (callback == null) {
            // don't display empty search fragment
            handleBack();
        } else {
            items = callback.getItems();

            Bundle arguments = getArguments();
            if (arguments != null) {
                trackName = arguments.getString("GA_TRACK_NAME");
                initialKeyword = arguments.getString("INI_KEYWORD", null);
            }
            // A null list from the callback becomes an empty array, so the adapter in initViews
            // gets an array either way.
            if (items == null) {
                items = new SearchFilter[] {};
            }
        }
    }

    @Override
    public String getPageName() {
        // For example, track name "home" gives "autocomplete home", and no track name gives
        // "autocomplete".
        return TextUtils.isEmpty(trackName) ? "autocomplete" : "autocomplete " + trackName;
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);
        if (items == null) {
            items = new SearchFilter[] {};
        }

        ListView list = (ListView) rootView.findViewById(android.R.id.list);
        // The adapter is kept so onQueryTextChange can filter it.
        list.setAdapter(adapter = new FilterableArrayAdapter<SearchFilter>(getActivity(), android.R.layout.simple_list_item_1, items));

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchFilter selected = (SearchFilter) parent.getAdapter().getItem(position);

                // The entry's label is the text handed back; the click is tracked under "unknown"
                // when there is no track name.
                final String keywordFor = getKeywordFor(selected);
                AnalyticsTracker.trackSrpClickInput(TextUtils.isEmpty(trackName) ? "unknown" : trackName, keywordFor);
                callback.onSelected(keywordFor);
                goBack();
            }
        });

        // The initial keyword is applied here or in setupSearchView, whichever runs once both the
        // search view and the adapter exist, since the menu and the views can be ready in either
        // order.
        if (searchView != null && !TextUtils.isEmpty(initialKeyword)) {
            searchView.setQuery(initialKeyword, false);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.search_results_list;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (getActivity() != null) {
            // The search view sits in the action bar layout from getActionBarLayoutId, so it is
            // looked up on the activity.
            searchView = (SearchView) getActivity().findViewById(R.id.search_view);
            setupSearchView();
        }
    }

    @Override
    protected int getActionBarLayoutId() {
        return R.layout.auto_complete_search_view_action_bar;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (searchView != null) {
            searchView.requestFocus();
            ViewUtils.showKeyboard();
        }
    }

    private void setupSearchView() {
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        if (adapter != null && !TextUtils.isEmpty(initialKeyword)) {
            searchView.setQuery(initialKeyword, false);
        }
        // Submitting goes through the keyboard action, which lands in onQueryTextSubmit.
        searchView.setSubmitButtonEnabled(false);
        searchView.setQueryHint(getString(R.string.search));
    }

    private String getKeywordFor(SearchFilter selected) {
        String newPrompt;
        if (selected != null) {
            // A null entry or label yields an empty string, which onFragmentPopped then ignores.
            newPrompt = selected.getLabel() == null ? "" : selected.getLabel();
        } else {
            newPrompt = "";
        }
        return newPrompt;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        AnalyticsTracker.trackSrpClickInput(TextUtils.isEmpty(trackName) ? "unknown" : trackName, query);
        // The raw typed query is passed on even if it matches no entry.
        callback.onSelected(query);
        goBack();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The list is filtered on each keystroke; returning true marks the change as handled.
        adapter.getFilter().filter(newText);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard opened in onPrepareOptionsMenu is closed when the page pauses.
        ViewUtils.hideKeyboard(getActivity());
    }

    @Override
    public boolean handleBack() {
        // A SliderRefreshEvent is posted on every pop, including the early pop when there is no
        // callback.
        EventBus.getDefault().post(new SliderRefreshEvent());
        return super.handleBack();
    }

}
