/*
 * Lets the user pick who receives a prepared message from a sorted list of contacts. createLoader
 * builds that list once from the current user's tagging-search results, adding ContactsLoader's
 * address-book contacts when the arguments ask for them. If those results are empty, it loads
 * their first page asynchronously. Tapping an entry finishes the activity: an address-book entry
 * then gets the text by SMS or email, and a Norlarix user gets a message thread prefilled with the
 * content and beacon URL.
 */
package com.norlarix.app.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.baseUI.fragment.ContactSearchFragment;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.User;
import com.norlarix.model.contacts.UserAddressBookEntry;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.ContactsLoader;
import com.norlarix.utils.ViewUtils;

import java.util.Collections;
import java.util.List;

public class MessageRecipientsFragment extends ContactSearchFragment {

    private EntityDataSource<User, DataSourceItem> recipients;
    /**
     * Starts empty, but bundle.getString returns null for an absent key, so this can become null.
     * onItemClick tests it with TextUtils.isEmpty, which covers both cases.
     */
    private String messageContent = "";
    private String beaconUrl = null;
    private boolean showAddressBook = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate so that subPageTitle and the flags are set before the
        // base class uses them.
        Bundle bundle = getArguments();
        if (bundle != null) {
            messageContent = bundle.getString("MESSAGE_CONTENT");

            subPageTitle = bundle.getString("MESSAGE_TITLE");
            beaconUrl = bundle.getString("MESSAGE_BEACON_URL");
            showAddressBook = bundle.getBoolean("MESSAGE_SHOW_ADDRESS_BOOK");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected EntityDataSource<User, DataSourceItem> createLoader() {

        // The source is memoised: the first call builds recipients, and every later call returns
        // the same object whatever happened to the search results since.
        if (recipients != null) {
            return recipients;
        }
        recipients = new EntityDataSource<>(null, "");
        User user = AccountSession.getCurrentUser();
        if (user != null) {
            List<User> initialContacts = user.getUserTaggingSearch().getItems();
            // With cached results, the list is combined, sorted by User's natural ordering and
            // filled at once.
            if (initialContacts.size() > 0) {
                if (showAddressBook) {
                    initialContacts.addAll(ContactsLoader.loadContacts());
                }
                Collections.sort(initialContacts);
                recipients.addItems(initialContacts);
            } else {
                // With no cached results, the loading state is shown and the still-empty source is
                // returned. Only onPageRefreshed fills it later.
                showLoading(true);
                user.getUserTaggingSearch().loadFirstPage(new PageListener<User, DataSourceItem>() {
                    @Override
                    public void onPageLoaded(EntityDataSource<User, DataSourceItem> dataSource) {
                    }

                    @Override
                    public void onPageLoaded(EntityDataSource<User, DataSourceItem> dataSource, boolean successful) {
                    }

                    @Override
                    public void onPageRefreshed(EntityDataSource<User, DataSourceItem> dataSource) {
                        List<User> contacts = dataSource.getItems();
                        if (showAddressBook) {
                            contacts.addAll(ContactsLoader.loadContacts());
                        }
                        Collections.sort(contacts);
                        // Resetting before adding means a repeated refresh delivery replaces the
                        // entries instead of duplicating them. reload and notifyDataSetChanged
                        // then show the new list.
                        recipients.reset();
                        recipients.addItems(contacts);
                        reload();
                        getAdapter().notifyDataSetChanged();
                    }
                });
            }
            return recipients;
        } else {
            return recipients;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        User user = (User) getListItem(position);
        if (user != null) {
            final PVActionBarActivity context = (PVActionBarActivity) getActivity();
            // The activity is finished before the SMS, email or thread screen is launched, so
            // going back does not return to this list.
            context.finish();
            if (user instanceof UserAddressBookEntry) {
                UserAddressBookEntry address = (UserAddressBookEntry) user;
                // An empty message is sent as "" with no suffix; otherwise the on_norlarix string
                // is appended after a space.
                String content = TextUtils.isEmpty(messageContent) ? "" : messageContent + " " + ViewUtils.getString(R.string.on_norlarix);
                // Phone takes precedence over email. An entry with neither is not sent anything.
                if (address.getPhone() != null) {
                    ViewUtils.sendSms(address.getPhone(), context, content);
                } else if (address.getEmail() != null) {
                    ViewUtils.sendEmail(subPageTitle, content, address.getEmail(), context);
                }
            } else {
                // Norlarix users receive the raw messageContent and beaconUrl, without the
                // on_norlarix suffix.
                PVSubActionActivity.startMessageThread(context, user, true, messageContent, beaconUrl);
            }
        }
    }

    @Override
    public String getPageName() {
        return "msg recipients list view";
    }

    @Override
    public boolean handleBack() {
        // Hides the keyboard on every back step, then returns false so the activity handles
        // it.
        ViewUtils.hideKeyboard(getActivity());
        return false;
    }
}
