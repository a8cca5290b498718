/*
 * Hosts the grid of sharing services on the publish screen and keeps an ordered, name-keyed map of
 * them as the source of truth. loadEndpoints fetches the services while the map is empty, putting
 * a locally created Instagram entry first if that app is installed. refreshEndpoints then copies
 * the map into the adapter's data source and recomputes hasConnectedEndpoint. Taps from
 * EndpointAdapter arrive in onEndpointToggled, which for non-persistent services posts a Facebook
 * event, runs Pinterest connection and board setup, or connects other social accounts, then sets
 * the quick-share flag from the outcome. Callers read the results through getSelectedCategories
 * and getSelectedEndpoints.
 */
package com.norlarix.app.create.publish;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.adapter.PagingAdapter;
import com.norlarix.app.baseUI.fragment.SubPageFragment;
import com.norlarix.app.baseUI.widgets.PVGridView;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.ExtServiceItem;
import com.norlarix.model.share.PinterestShareAction;
import com.norlarix.model.share.ShareTarget;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.DeviceInfo;
import com.norlarix.utils.Logger;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.json.JsonObject;
import com.norlarix.utils.sharing.PinterestBoardSettingsFragment;
import com.norlarix.utils.events.Events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SharingEndpointsFragment extends SubPageFragment implements EndpointAdapter.EndpointToggleListener {
    protected EndpointAdapter adapter;
    /**
     * True when at least one service is both authorized and enabled for quick share; recomputed
     * only in refreshEndpoints.
     */
    protected boolean hasConnectedEndpoint;
    /**
     * Insertion order is display order. Keys are the names passed to enableEndpoint and
     * isEndpointConnectable.
     */
    protected LinkedHashMap<String, ExtServiceItem> endpoints;
    private EntityDataSource<ExtServiceItem, DataSourceItem> endpointCache;

    public static SharingEndpointsFragment newInstance() {
        return new SharingEndpointsFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.publish_sharing_endpoints_grid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so it exists before initViews hands it to the adapter.
        endpointCache = new EntityDataSource<>(null, "");
    }

    @Override
    protected boolean hasActionBarMenu() {
        return false;
    }

    @Override
    protected int getActionBarLayoutId() {
        return 0;
    }

    @Override
    protected void initViews(View v, Bundle savedInstanceState) {
        super.initViews(v, savedInstanceState);

        PVGridView grid = (PVGridView) v.findViewById(R.id.grid);
        grid.setNumColumns(5);
        grid.setExpanded(true);

        adapter = new EndpointAdapter(endpointCache, getActivity());
        grid.setAdapter(adapter);
        adapter.setOnEndpointToggleListener(this);
        // Loading is asynchronous; the grid stays empty until the callback runs refreshEndpoints.
        loadEndpoints();
    }

    protected void refreshEndpoints() {
        if (endpoints != null) {
            // The adapter reads from endpointCache, not from the map, so each refresh resets and
            // refills the cache before notifying.
            setCacheItems(endpoints);
            hasConnectedEndpoint = false;
            // Stops at the first match; one authorized, enabled service among ten is enough to set
            // the flag.
            for (String name : endpoints.keySet()) {
                ExtServiceItem endpoint = endpoints.get(name);
                if (endpoint != null && endpoint.isAuthorized() && endpoint.isQuickShare()) {
                    hasConnectedEndpoint = true;
                    break;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void setCacheItems(LinkedHashMap<String, ExtServiceItem> items) {
        if (endpointCache != null) {
            endpointCache.reset();
            // A null or empty map leaves the cache reset and empty.
            if (items != null && items.size() > 0) {
                List<ExtServiceItem> serviceItems = new ArrayList<>(items.values());
                endpointCache.addItems(serviceItems);
            }
        }
    }

    /**
     * Collects persistent, enabled services as ShareTargets, in map order.
     */
    public List<ShareTarget> getSelectedCategories() {
        List<ShareTarget> categories = new LinkedList<>();
        if (endpoints != null) {
            for (String shareTargetName : endpoints.keySet()) {
                ExtServiceItem service = endpoints.get(shareTargetName);
                if (service != null && service.isPersistent() && service.isQuickShare()) {
                    // Looked up by display name; a service with no cached target is skipped
                    // without notice.
                    ShareTarget shareTarget = ShareTarget.getCachedTarget(service.getDisplayName());
                    if (shareTarget != null) {
                        categories.add(shareTarget);
                    }
                }
            }
        }
        return categories;
    }

    /**
     * The complement of getSelectedCategories: enabled services that are not persistent, returned
     * as-is.
     */
    public List<ExtServiceItem> getSelectedEndpoints() {
        List<ExtServiceItem> selectedEndpoints = new LinkedList<>();
        if (endpoints != null) {
            for (String shareTargetName : endpoints.keySet()) {
                ExtServiceItem service = endpoints.get(shareTargetName);
                if (service != null && !service.isPersistent() && service.isQuickShare()) {
                    selectedEndpoints.add(service);

                }
            }
        }
        return selectedEndpoints;
    }

    /**
     * Only persistent entries can be enabled here; unknown names and non-persistent entries are
     * ignored.
     */
    public void enableEndpoint(String endpointName) {
        if (endpoints != null) {
            ExtServiceItem endpoint = endpoints.get(endpointName);
            if (endpoint != null && endpoint.isPersistent()) {
                endpoint.setQuickShare(true);
                adapter.notifyDataSetChanged();
            }
        }
    }

    public boolean isEndpointConnectable(String endpointName) {
        if (endpoints != null) {
            final ExtServiceItem endpoint = endpoints.get(endpointName);
            // Connectable means non-persistent and already authorized; a missing map or an unknown
            // name gives false.
            if (endpoint != null && !endpoint.isPersistent() && endpoint.isAuthorized()) {
                return true;
            }
        }
        return false;
    }

    // Pinterest Board Setup
    private void loadBoards(final PVActionBarActivity activity, final ExtServiceItem endpoint) {
        // With no signed-in user, no request is sent and board setup never opens.
        final String userId = AccountSession.getCurrentUserId();
        if (userId == null) {
            return;
        }
        Map<String, Object> parms = new HashMap<>();
        parms.put("id", userId);
        parms.put("service", "pinterest");
        parms.put("detail_level", "full");
        // On success, the response's content object decides whether board setup is needed.
        // Failures are only logged, so the endpoint's flag stays as the adapter left it.
        JsonObjectRequest.get("1.0/user/%s/external_service/%s", parms,
                new Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                        JsonObject content = response.getObject("content");
                        ensureDefaultBoard(activity, endpoint, content);

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.error("Error getting user boards.");
                    }
                });
    }

    private void ensureDefaultBoard(final PVActionBarActivity activity, final ExtServiceItem endpoint, JsonObject response) {
        // An empty result covers a missing preferences object, a missing default_board object, and
        // an empty or null board_name; each of these opens board setup.
        String defaultBoard = "";
        JsonObject preferences = response.getObject("preferences");
        if (preferences != null) {
            JsonObject defaultBoardData = preferences.getObject("default_board");
            if (defaultBoardData != null) {
                defaultBoard = defaultBoardData.getString("board_name");
            }
        }
        if (TextUtils.isEmpty(defaultBoard)) {
            showPinterestBoardSetup(activity, endpoint);
        }
    }

    @Override
    public void onEndpointToggled(PagingAdapter<ExtServiceItem> adapter, View view, boolean isSelected, final ExtServiceItem endpoint) {
        // Does nothing once the map has entries, because loadEndpoints fetches only while it is
        // empty.
        loadEndpoints();
        // Persistent services get no further handling; only the adapter's flag change applies.
        if (!endpoint.isPersistent()) {
            if ("facebook".equals(endpoint.getService())) {
                de.greenrobot.event.EventBus.getDefault().post(new Events.EndpointSelectedEvent(endpoint));
            } else if ("pinterest".equals(endpoint.getService())) {
                if (!endpoint.isAuthorized()) {
                    // The flag stays off until authorization succeeds. The callback then turns it
                    // on after opening board setup, or keeps it off and shows a toast.
                    endpoint.setQuickShare(false);
                    final PVActionBarActivity activity = (PVActionBarActivity) getActivity();
                    PinterestShareAction.ensurePinterestConnected(activity,
                        endpoint, new AccountSession.ServiceAuthCallback() {
                            @Override
                            public void onServiceAuthResult(ExtServiceItem endpoint, boolean succeeded) {
                                if (succeeded) {
                                    showPinterestBoardSetup((PVActionBarActivity) getActivity(), endpoint);
                                    endpoint.setQuickShare(true);
                                } else {
                                    Logger.error("can't connect to service");
                                    ViewUtils.showToast(String.format(ViewUtils.getString(R.string.cannot_connect_to_service), endpoint.getDisplayName()), Toast.LENGTH_LONG, getActivity());
                                    endpoint.setQuickShare(false);
                                }
                            }
                        });
                    loadEndpoints();
                    // Redraws right away with the flag cleared, without waiting for the
                    // authorization result.
                    this.adapter.notifyDataSetChanged();
                } else {
                    // Already authorized: fetch preferences and open board setup only when no
                    // default board is saved.
                    loadBoards((PVActionBarActivity) getActivity(), endpoint);
                }
            } else {
                // Every other non-persistent service goes through the generic social connect. On
                // failure the flag is cleared even though the adapter just turned it on.
                AccountSession.connectSocialAccount((PVActionBarActivity) getActivity(), endpoint, new AccountSession.ServiceAuthCallback() {
                    @Override
                    public void onServiceAuthResult(ExtServiceItem endpoint, boolean succeeded) {
                        if (succeeded) {
                            if (!endpoint.isQuickShare()) {
                                endpoint.setQuickShare(true);
                            }
                        } else {
                            Logger.error("can't connect to service");
                            ViewUtils.showToast(String.format(ViewUtils.getString(R.string.cannot_connect_to_service), endpoint.getDisplayName()), Toast.LENGTH_LONG, getActivity());
                            endpoint.setQuickShare(false);
                        }
                        // Redraws after either outcome so the icon matches the flag.
                        SharingEndpointsFragment.this.adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    protected void loadEndpoints() {
        // Fetches only while the map is null or empty; once filled, later calls keep its contents.
        if (endpoints == null || endpoints.size() == 0) {
            AccountSession.loadSharingServices(new AccountSession.SharingServicesCallback() {
                @Override
                public void onSharingServicesLoaded(LinkedHashMap<String, ExtServiceItem> result) {
                    if (endpoints == null) {
                        endpoints = new LinkedHashMap<>();
                    }
                    // Instagram is inserted before the fetched services so it is shown first. A
                    // fetched entry under the same key would replace its value but keep that first
                    // position.
                    endpoints.clear();
                    if (DeviceInfo.isPackageInstalled("com.instagram.android")) {
                        ExtServiceItem instagramService = new ExtServiceItem(
                            "Instagram");
                        endpoints.put("Instagram", instagramService);
                    }
                    if (result != null) {
                        endpoints.putAll(result);
                    }
                    refreshEndpoints();
                }
            });
        }
    }

    private void showPinterestBoardSetup(final PVActionBarActivity activity, final ExtServiceItem endpoint) {
        final Bundle args = new Bundle();
        args.putBoolean("PINTEREST_BOARD_SHARING_SETUP", true);
        // Both flags are set on the arguments for the board settings fragment.
        args.putBoolean("PINTEREST_BOARD_SHARING_SETUP_FROM_SETTINGS", true);
        PinterestBoardSettingsFragment pinterestFragment = new PinterestBoardSettingsFragment();
        pinterestFragment.setArguments(args);
        activity.addFragmentWithListener(pinterestFragment, "PVPinterestSharingWithBoardFragment",
            new PVActionBarActivity.FragmentPopListener() {
                @Override
                public void onFragmentPopped() {
                    // The pref is removed on pop so a later setup starts from false again. Leaving
                    // setup without it set turns the service off.
                    boolean isReturnedFromBoardSetup = DeviceInfo.getBooleanPref("SP_SET_BOARD_DONE", activity, false);
                    if (isReturnedFromBoardSetup) {
                        DeviceInfo.removePref("SP_SET_BOARD_DONE", activity);
                        endpoint.setQuickShare(true);
                    } else {
                        endpoint.setQuickShare(false);
                    }
                    // Pushes the updated flag into the cache and redraws the grid.
                    refreshEndpoints();
                }
            });
    }
}
