/*
 * Shows a list of users in a vertical RecyclerView with thin separators between rows. The
 * arguments, or the saved state when there are no arguments, can set the title, the empty-list
 * text and a tracking suffix for the page name. When the adapter reports an attached footer, the
 * user at that index has their profile opened.
 */
package com.norlarix.app.baseUI.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.baseUI.adapter.ContactListAdapter;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.widgets.recycler_view.GridSpacingDecoration;
import com.norlarix.model.User;
import com.norlarix.utils.ViewUtils;

public class ContactsFragment extends DataListFragment<User> {
    private String emptyResultText;
    private String trackName;

    @Override
    protected void initViews(final View V, Bundle savedInstanceState) {
        super.initViews(V, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(GridSpacingDecoration.create(getActivity(), R.dimen.separator_height_micro));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to savedInstanceState when no arguments were given. The title is only
        // replaced when the key is present; the other two values default to the empty string.
        Bundle args = getArguments() != null ? getArguments() : savedInstanceState;
        if (args != null) {
            if (args.containsKey("TITLE")) {
                subPageTitle = args.getString("TITLE", "");
            }
            emptyResultText = args.getString("EMPTY_RESULT", "");
            trackName = args.getString("GA_TRACK_NAME", "");
        }
    }

    @Override
    public String getPageName() {
        // Example: a tracking name of "x" gives "contacts view(x)"; an empty or missing one gives
        // "contacts view".
        return TextUtils.isEmpty(trackName) ? "contacts view" : "contacts view(" + trackName + ")";
    }

    @Override
    protected HeaderFooterRecyclerAdapter createAdapter() {
        return new ContactListAdapter(dataSource, getActivity());
    }

    @Override
    protected String getEmptyText() {
        // An empty or missing EMPTY_RESULT argument falls back to the app's "no contacts" string.
        return TextUtils.isEmpty(emptyResultText) ? PVApplication.getInstance().getString(R.string.no_contacts)
                : emptyResultText;
    }

    @Override
    public void onFooterAttached(View convertView, int index) {
        // Looks up the user at the given adapter index and opens that profile, tagged with the
        // hosting activity's page name prefix.
        final User user = ((ContactListAdapter) getAdapter()).getItem(index);
        final PVActionBarActivity activity = (PVActionBarActivity) getActivity();
        PVSubActionActivity.startUserProfile(activity, user, activity.getPageNamePrefix());
    }

    @Override
    public boolean handleBack() {
        // Hides the keyboard on navigation; returning false leaves the back step to the
        // activity.
        ViewUtils.hideKeyboard(getActivity());
        return false;
    }

}
