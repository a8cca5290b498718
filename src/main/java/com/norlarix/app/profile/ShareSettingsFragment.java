/*
 * Builds the sharing settings screen from one map of external services loaded through
 * AccountSession. Every service appears in the connected-accounts list, whose switch reflects
 * authorization, and authorized facebook, tumblr and pinterest services also appear in a second
 * list whose switch reflects posting of activities. onServiceToggled handles linking, unlinking
 * and opting in or out; the routes it takes end in refreshAccountState, which rebuilds both data
 * sources from the map and shows or hides the second list. After a successful link scheduleReload
 * waits off the main thread and then forces loadAccounts on the UI thread. A FacebookLoginHelper
 * created in onActivityCreated is fed the lifecycle calls and activity results and answers through
 * onResult, with pendingService telling it which row to mark.
 */
package com.norlarix.app.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.adapter.PagingAdapter;
import com.norlarix.app.baseUI.adapter.SharingServiceAdapter;
import com.norlarix.app.baseUI.fragment.SubPageFragment;
import com.norlarix.app.baseUI.widgets.PVListView;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.ExtServiceItem;
import com.norlarix.model.share.PinterestShareAction;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.DeviceInfo;
import com.norlarix.utils.FacebookLoginHelper;
import com.norlarix.utils.Logger;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.json.JsonObject;
import com.norlarix.utils.sharing.PinterestBoardSettingsFragment;
import com.norlarix.utils.sharing.PinterestShareManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ShareSettingsFragment extends SubPageFragment implements SharingServiceAdapter.OnServiceToggleListener
        , FacebookLoginHelper.AuthListener {
    /**
     * Null until the first load; LinkedHashMap keeps the server's order, which both lists follow.
     */
    private LinkedHashMap<String, ExtServiceItem> services;
    private PVListView connectedAccountsList;
    private SharingServiceAdapter connectedAccountsAdapter;
    private PVListView receiveEmailsList;
    private SharingServiceAdapter receiveEmailsAdapter;
    private TextView shareTitleView;
    /**
     * Recomputed by refreshAccountState and true only when the second list holds at least one
     * service.
     */
    private boolean hasAutoPostServices;
    /**
     * Created in initViews and reused; populateAdapters resets and refills them on every refresh.
     */
    private EntityDataSource<ExtServiceItem, DataSourceItem> connectedAccounts;
    private EntityDataSource<ExtServiceItem, DataSourceItem> receiveEmailsItems;
    /**
     * Set only when a Facebook link starts and read by onResult.
     */
    private ExtServiceItem pendingService;
    /**
     * Stays null until onActivityCreated, and the lifecycle methods below dereference it without a
     * check.
     */
    private FacebookLoginHelper facebookAuth = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        facebookAuth = new FacebookLoginHelper((PVActionBarActivity) getActivity(), this, this);
        // savedInstanceState is null on a first creation and carries the helper's saved state
        // after a recreation.
        facebookAuth.restoreState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        facebookAuth.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        facebookAuth.onDestroy();
    }

    @Override
    public String getPageName() {
        return "share setting view";
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Facebook login returns through an activity result, so forwarding it here is what
        // eventually triggers onResult.
        facebookAuth.handleActivityResult(requestCode, responseCode, intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the helper's state into the same bundle that restoreState reads back in
        // onActivityCreated.
        facebookAuth.saveState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        facebookAuth.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        facebookAuth.onStop();
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);
        // Both lists start empty and are filled only by populateAdapters.
        connectedAccounts = new EntityDataSource<ExtServiceItem, DataSourceItem>("", null);
        receiveEmailsItems = new EntityDataSource<ExtServiceItem, DataSourceItem>("", null);

        shareTitleView = (TextView) rootView.findViewById(R.id.share_norlarix_activity_on_title);
        connectedAccountsList = (PVListView) rootView.findViewById(R.id.connected_accounts_list_view);
        connectedAccountsList.setExpanded(true);
        connectedAccountsAdapter = new SharingServiceAdapter(connectedAccounts, getActivity());
        // The two adapters share one class; the value type chooses which flag of an ExtServiceItem
        // the switch shows, authorization here and posting of activities in the second list.
        connectedAccountsAdapter.setValueType(SharingServiceAdapter.SharingValueType.VALUE_TYPE_IS_AUTHORIZED);
        // Both adapters report to this fragment, and onServiceToggled tells them apart by
        // identity.
        connectedAccountsAdapter.setOnToggleListener(this);
        connectedAccountsList.setAdapter(connectedAccountsAdapter);
        connectedAccountsList.setTag("CONNECTED_ACCOUNTS_LIST_VIEW_TAG");

        receiveEmailsList = (PVListView) rootView.findViewById(R.id.activity_receive_emails_for_list_view);
        receiveEmailsList.setExpanded(true);
        receiveEmailsAdapter = new SharingServiceAdapter(receiveEmailsItems, getActivity());
        receiveEmailsAdapter.setValueType(SharingServiceAdapter.SharingValueType.VALUE_TYPE_WILL_POST_ACTIVITIES);
        receiveEmailsAdapter.setOnToggleListener(this);
        receiveEmailsList.setAdapter(receiveEmailsAdapter);
        receiveEmailsList.setTag("CONNECTED_ACCOUNTS_LIST_VIEW_TAG");

        // subPageTitle may still hold the base class value here; onCreateOptionsMenu later sets it
        // from the Sharing_Settings string.
        if (actionBar != null) {
            actionBar.setTitle(subPageTitle);
        }
        // Not forced, so a fragment whose services map is already filled does not fetch again.
        loadAccounts(false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.account_sharing_settings;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        subPageTitle =  getResources().getString(R.string.Sharing_Settings);
        if (actionBar != null) {
            actionBar.setTitle(subPageTitle);
        }
    }

    /**
     * Loads from the server when nothing is cached yet, or always when forced, as the reload after
     * linking is; the cached services stay until the answer replaces them.
     */
    private void loadAccounts(boolean force) {
        if (force || services == null || services.size() == 0) {
            // With no signed-in user nothing is requested and no spinner is shown.
            if (AccountSession.getCurrentUser() != null) {
                // The spinner stays up until the callback below hides it.
                showLoading(false);
                AccountSession.loadSharingServices(new AccountSession.SharingServicesCallback() {
                    @Override
                    public void onSharingServicesLoaded(LinkedHashMap<String, ExtServiceItem> serviceItemMap) {
                        hideLoading();
                        // A null answer leaves the cached map and both lists as they were.
                        if (serviceItemMap != null) {
                            // The existing map is cleared and refilled rather than replaced, so it
                            // stays the same object.
                            if (services == null) {
                                services = new LinkedHashMap<String, ExtServiceItem>();
                            } else {
                                services.clear();
                            }
                            if (serviceItemMap != null) {
                                services.putAll(serviceItemMap);
                            }
                            refreshAccountState();
                        }
                    }
                });
            }
        }
    }

    private void refreshAccountState() {
        populateAdapters(services);
        // Reset first so a state from an earlier refresh never carries over.
        hasAutoPostServices = false;
        if (services != null) {
            for (String key : services.keySet()) {
                ExtServiceItem shareService = services.get(key);
                if (shareService != null) {
                    if (shareService.isAuthorized()) {
                        if (shareService.isQuickShare()) {
                            break;
                        }
                    }
                }
            }
        }
        // Depends on populateAdapters having just refilled receiveEmailsItems. For example, if
        // only tumblr is authorized, the second list holds one service and the section becomes
        // visible.
        if (receiveEmailsItems.getTotalCount() > 0) {
            hasAutoPostServices = true;
        }
        updateVisibility();
    }

    private void populateAdapters(LinkedHashMap<String, ExtServiceItem> serviceItemHashMap) {
        if (connectedAccounts != null) {
            connectedAccounts.reset();
            if (serviceItemHashMap != null && serviceItemHashMap.size() > 0) {
                // Every service goes into the first list, authorized or not.
                ArrayList<ExtServiceItem> list = new ArrayList(serviceItemHashMap.values());
                connectedAccounts.addItems(list);
            }

            if (receiveEmailsItems != null) {
                receiveEmailsItems.reset();
                if (serviceItemHashMap != null && serviceItemHashMap.size() > 0) {
                    // For example, a map with facebook authorized, tumblr not authorized and
                    // another authorized service gives three rows in the first list and only
                    // facebook in the second.
                    for (String key : serviceItemHashMap.keySet()) {
                        ExtServiceItem shareService = serviceItemHashMap.get(key);
                        Logger.debug("isAuthorized = " + shareService.isAuthorized() + " service = " + shareService);
                        if (shareService != null && shareService.isAuthorized()) {
                            if ("facebook".equals(shareService.getService())
                            || "tumblr".equals(shareService.getService())
                            || "pinterest".equals(shareService.getService())) {
                                receiveEmailsItems.addItem(shareService);    // add service into list if service is enabled.
                            }
                        }
                    }
                }
            }
        }
    }

    private void updateVisibility() {
        if (hasAutoPostServices) {
            shareTitleView.setVisibility(View.VISIBLE);
            receiveEmailsList.setVisibility(View.VISIBLE);
        } else {
            shareTitleView.setVisibility(View.GONE);
            receiveEmailsList.setVisibility(View.GONE);
        }
        // Both adapters redraw after any rebuild, so the switches follow the model flags.
        connectedAccountsAdapter.notifyDataSetChanged();
        receiveEmailsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onServiceToggled(PagingAdapter<ExtServiceItem> pagingAdapter, final CompoundButton compoundButton, boolean isOnState, final ExtServiceItem service) {
        if (pagingAdapter != null) {
            if (pagingAdapter == connectedAccountsAdapter) {    // accounts connected to
                // Acts only when the switch and the model disagree; a call where they already
                // match changes nothing.
                if (service.isAuthorized() != isOnState) {   // state changed
                    if (service.isAuthorized()) {   // unlink
                        // The model and the screen are updated at once, before the unlink is sent.
                        // Unlinking also drops posting of activities, so the service leaves the
                        // second list.
                        service.setAuthorized(false);
                        service.setPostActivities(false);
                        refreshAccountState();
                        if ("pinterest".equals(service.getService())) {
                            // Pinterest is logged out through its own manager; other services send
                            // the server unlink request.
                            PinterestShareManager.logoutPinterest();
                        } else {
                            unlinkService(service);
                        }
                    } else {        // link account
                        if ("facebook".equals(service.getService())) {
                            if (facebookAuth != null) {
                                // Saved so that onResult knows which item to mark
                                // authorized; it is never cleared.
                                pendingService = service;
                                facebookAuth.startLogin();
                            }
                        } else if ("pinterest".equals(service.getService())) {
                            // Turned back off until the connection is confirmed; the callback's
                            // refreshAccountState then shows the service's real state.
                            compoundButton.setChecked(false);
                            PinterestShareAction.ensurePinterestConnected((PVActionBarActivity)getActivity(),
                                    service, new AccountSession.ServiceAuthCallback() {
                                        @Override
                                        public void onServiceAuthResult(ExtServiceItem service, boolean isAuthorized) {
                                            refreshAccountState();
                                            if (isAuthorized) {
                                                scheduleReload();
                                            } else {
                                                Logger.error("can't connect to service");
                                                ViewUtils.showToast(String.format(ViewUtils.getString(R.string.cannot_connect_to_service), service.getDisplayName()), Toast.LENGTH_LONG, getActivity());
                                            }
                                        }
                                    });
                        } else {
                            AccountSession.connectSocialAccount((PVActionBarActivity) getActivity(), service, new AccountSession.ServiceAuthCallback() {
                                @Override
                                public void onServiceAuthResult(ExtServiceItem service, boolean isAuthorized) {
                                    refreshAccountState();
                                    if (isAuthorized) {
                                        // On success the services are fetched again after a delay
                                        // so the lists show the server's view.
                                        scheduleReload();
                                    } else {
                                        Logger.error("can't connect to service");
                                        ViewUtils.showToast(String.format(ViewUtils.getString(R.string.cannot_connect_to_service), service.getDisplayName()), Toast.LENGTH_LONG, getActivity());
                                    }
                                }
                            });
                        }
                    }
                }
            } else if (pagingAdapter == receiveEmailsAdapter) {    // service list can opt in
                if (service.isPostActivities() != isOnState) {
                    if (service.isPostActivities()) {
                        // The model is turned off, but the switch is forced back on while the
                        // change is pending.
                        service.setPostActivities(false);
                        compoundButton.setChecked(true);
                        if ("pinterest".equals(service.getService())) {
                            PinterestShareManager.resetLikeToShare(new Response.Listener<JsonObject>() {
                                @Override
                                public void onResponse(JsonObject response) {
                                    // The switch goes off only once the Pinterest reset answers.
                                    compoundButton.setChecked(false);
                                }
                            });
                            // Returns before the shared refreshAccountState at the end, so the
                            // switch stays on until that response.
                            return;
                        } else {
                            ViewUtils2.setPostingOptIn(service, false);
                        }
                    } else {
                        if ("pinterest".equals(service.getService())) {
                            // Kept on while the board setup fragment is open.
                            compoundButton.setChecked(true);
                            final PVActionBarActivity activity = (PVActionBarActivity)getActivity();
                            Bundle args = new Bundle();
                            args.putBoolean("PINTEREST_BOARD_SHARING_SETUP", true);
                            args.putBoolean("PINTEREST_BOARD_SHARING_SETUP_FROM_SETTINGS", true);
                            PinterestBoardSettingsFragment fragment = new PinterestBoardSettingsFragment();
                            fragment.setArguments(args);
                            activity.addFragmentWithListener(fragment,
                                    "PVPinterestSharingWithBoardFragment",
                                    new PVActionBarActivity.FragmentPopListener() {
                                        @Override
                                        public void onFragmentPopped() {
                                            // The board fragment signals completion through this
                                            // preference; only then is posting turned on, and the
                                            // flag is removed so a later setup reads it fresh.
                                            if (DeviceInfo.getBooleanPref(
                                                    "SP_SET_BOARD_DONE", activity, false)) {
                                                service.setPostActivities(true);
                                                DeviceInfo.removePref(
                                                        "SP_SET_BOARD_DONE", activity);
                                            }
                                            // Runs whether or not setup finished, so a cancelled
                                            // setup leaves the switch matching the still-off
                                            // model.
                                            refreshAccountState();
                                        }
                                    });
                            return;
                        } else {
                            service.setPostActivities(true);
                            // The model is changed first, then the opt-in is sent for this
                            // service.
                            ViewUtils2.setPostingOptIn(service, true);
                        }
                    }
                    // Reached by the non-Pinterest opt-in and opt-out routes.
                    refreshAccountState();
                }
            }
        }
    }

    /**
     * A null service sends nothing; the request carries only the service name and passes no
     * listeners, so its result is not observed.
     */
    private void unlinkService(ExtServiceItem service) {
        if (service != null) {
            Map<String, Object> arrayMap = new HashMap<String, Object>();
            arrayMap.put("service_name", service.getService());
            JsonObjectRequest.send("account.unlink_service", arrayMap, null, null);
        }
    }

    /**
     * Static, so every instance shares the same one-second delay.
     */
    private static long reloadDelayMs = 1000;

    /**
     * A plain thread sleeps so the UI thread is not blocked, then posts the forced reload back to
     * it, since loadAccounts touches views. A detached fragment has no activity and skips the
     * reload; an interruption prints the trace and skips it too.
     */
    private void scheduleReload() {
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(reloadDelayMs);
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadAccounts(true);
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void onResult(FacebookLoginHelper.AuthResult authResult, String accessToken, String facebookId, Date expiresOn) {
        Logger.error("finsih FB auth with " + authResult + " : " + facebookId + " : " + expiresOn);
        // Success needs write permission, a non-empty token and id, and a pending service;
        // anything else only re-renders, which puts the switch back to the service's unchanged
        // state.
        if (authResult == FacebookLoginHelper.AuthResult.FBAuthFinishWithWritePermission
                && !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(facebookId) && pendingService != null) {
            if (!pendingService.isAuthorized()) {
                pendingService.setAuthorized(true);
            }
            refreshAccountState();
            scheduleReload();
        } else {
            refreshAccountState();
        }
    }

    @Override
    protected int getActionBarLayoutId() {
        return 0;
    }

    @Override
    public boolean handleBack() {
        // Hides the keyboard on every back step, which it leaves to the activity (false).
        ViewUtils.hideKeyboard((PVActionBarActivity) getActivity());
        return false;
    }

}
