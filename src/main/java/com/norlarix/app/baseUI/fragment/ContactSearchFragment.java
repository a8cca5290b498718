/*
 * Base for a contact picker whose list switches between a subclass's own contacts and a user
 * search as the user types. Each text change runs search, which clears the search loader and sets
 * its query when the text is non-empty. search then rebuilds the data source, hands it to the
 * ContactListAdapter and asks for the next page. Results come back through loaderListener, which
 * drops them when the query no longer matches the search box and otherwise merges in matching
 * local contacts. createDataSource picks the search loader for non-empty text and the createLoader
 * source otherwise.
 */
package com.norlarix.app.baseUI.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.profile.ContactListAdapter;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.ItemListener;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.User;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.json.JsonObject;

import java.util.List;

public abstract class ContactSearchFragment extends PagedListFragment<User> implements TextWatcher {
    private EditText searchBox;
    private EntityDataSource<User, DataSourceItem> loader;
    private ItemListener<User, DataSourceItem> loaderListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A title the subclass took from its arguments is kept.
        if (subPageTitle == null) {
            subPageTitle = ViewUtils.getString(R.string.new_message);
        }
        // The search loader starts with no params; search sets them for each non-empty query.
        loader = new EntityDataSource<User, DataSourceItem>("search.users", null);
        loaderListener = new ItemListener<User, DataSourceItem>() {

            @Override
            public void onItemsCleared(EntityDataSource<User, DataSourceItem> l) {
            }

            @Override
            public void onItemsAdded(EntityDataSource<User, DataSourceItem> source, List<User> items, int startIndex) {
                // A result for an older query is discarded by resetting the loader, because the
                // text has moved on. For example, results for "an" that arrive after the box reads
                // "ann" are dropped.
                String params = source.getParams().get("query").toString();
                if (!params.equals(searchBox.getText().toString())) {
                    source.reset();
                } else {
                    // On appended pages, local contacts are merged only when the source reports a
                    // nonzero total.
                    if (source.getTotalCount() != 0) {
                        filterContacts(params);
                        getAdapter().notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onItemsChanged(EntityDataSource<User, DataSourceItem> l, List<User> items, int startIndex) {
            }

            @Override
            public void onItemsLoaded(EntityDataSource<User, DataSourceItem> source, List<User> items) {
                String params = source.getParams().get("query").toString();
                if (!params.equals(searchBox.getText().toString())) {
                    source.reset();
                } else {
                    filterContacts(params);
                    getAdapter().notifyDataSetChanged();
                }
            }
        };
        loader.addObserver(loaderListener);
    }

    @Override
    protected EntityDataSource<User, DataSourceItem> createDataSource() {
        // Non-empty search text selects the search loader; an empty box, or one not yet created,
        // falls back to the subclass loader.
        if (searchBox != null && !TextUtils.isEmpty(searchBox.getText())) {
            return loader;
        } else {
            return createLoader();
        }
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);
        searchBox = (EditText) rootView.findViewById(R.id.user_search_box);
        searchBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                search(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An Enter key event is consumed. Other editor actions, including ones delivered
                // with a null event, are left to the default handling.
                return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            }
        });
        // Focus and the keyboard are requested as the view is built, so typing can start at once.
        searchBox.requestFocus();
        ViewUtils.showKeyboard();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void search(String text) {
        // clear(false) empties the loader before each new query; for empty text the loader is left
        // with no new query.
        loader.clear(false);
        if (!TextUtils.isEmpty(text)) {
            JsonObject params = new JsonObject();
            params.put("query", text);
            // The text goes under "query", the key the listener reads back to compare with the
            // box.
            params.put("ac", 1);
            loader.setQuery("search.users", params);
        }

        // setupDataSource fills dataSource, which the adapter then reads from.
        setupDataSource();
        ((ContactListAdapter) getAdapter()).setSource(dataSource);
        // The next page is requested with no page listener.
        dataSource.loadNextPage((PageListener) null);

        // loaderListener only watches the search loader, so for empty text the adapter is
        // refreshed here.
        if (TextUtils.isEmpty(text)) {
            getAdapter().notifyDataSetChanged();
        }
    }

    // Adds the locally known contacts whose label starts with the query
    private void filterContacts(String text) {
        EntityDataSource<User, DataSourceItem> dataSource = createLoader();
        for (User user : dataSource.getItems()) {
            // Matching ignores case: query "an" keeps "Anna" but not "Joan". replaceItem puts each
            // match into the search loader.
            if (user.getLabel().toLowerCase().startsWith(text.toLowerCase())) {
                loader.replaceItem(user, false);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.message_recipient_list;
    }

    @Override
    public BaseAdapter createAdapter() {
        return new ContactListAdapter(dataSource, getActivity());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    protected String getEmptyText() {
        return PVApplication.getInstance().getString(R.string.no_contacts);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        search(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Supplies the source of known contacts, used for the empty query and for the local prefix
     * matches.
     */
    protected abstract EntityDataSource<User, DataSourceItem> createLoader();
}
