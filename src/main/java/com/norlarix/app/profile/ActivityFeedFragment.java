/*
 * Shows the signed-in user's activity feed in a vertical pull-to-refresh list and turns the feed's
 * entries into navigation. createDataSource takes the feed from the current user, createAdapter
 * binds it to an ActivityFeedAdapter that gets this fragment as a listener, and initViews wires
 * the list, the refresh layout and the host activity's app bar. Pull-to-refresh works only while
 * that app bar is fully expanded; the offset listener is added in onResume and removed in onPause.
 * onFooterAttached reads the latest event of the entry at a position and either opens one item or
 * gathers items from all of the entry's events into a grid through collectItems and showItemsGrid.
 * onRefresh reloads the feed, replaces the list contents and updates unread counts and navigation
 * badges.
 */
package com.norlarix.app.profile;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import de.greenrobot.event.EventBus;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.DetailStreamActivity;
import com.norlarix.app.baseUI.activity.PVEntityGridActivity;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.baseUI.adapter.HeaderFooterRecyclerAdapter;
import com.norlarix.app.baseUI.fragment.DataListFragment;
import com.norlarix.app.baseUI.widgets.recycler_view.GridSpacingDecoration;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.Entity;
import com.norlarix.model.EventItem;
import com.norlarix.model.PVActivity;
import com.norlarix.model.User;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.events.Events;

import java.util.ArrayList;

/**
 * Fragment that displays activity feed, i.e. likes, follows, shares etc.
 */
public class ActivityFeedFragment extends DataListFragment<PVActivity> implements AppBarLayout.OnOffsetChangedListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Created in initViews; onOffsetChanged switches it on and off, and onRefresh's listener stops
     * its spinner.
     */
    private SwipeRefreshLayout refreshLayout;
    /**
     * Belongs to the host activity's layout, not to this fragment's view, so it is looked up
     * through getActivity() in initViews, which must run before onResume uses it.
     */
    private AppBarLayout appBar;

    @Override
    public void onResume() {
        super.onResume();

        // Redraws every row from the current data source each time the screen returns.
        adapter.notifyDataSetChanged();

        // No callback is passed, so the result is not awaited here.
        AccountSession.getCurrentUser().refreshUnreadCounts(null);

        // Paired with the removal in onPause so the app bar, which outlives this fragment's
        // visible state, never holds this listener twice.
        appBar.addOnOffsetChangedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        appBar.removeOnOffsetChangedListener(this);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // An offset of 0 means the app bar is fully expanded; at any other offset a downward drag
        // has to expand the bar instead of starting a refresh.
        if (verticalOffset == 0) {
            refreshLayout.setEnabled(true);
        } else {
            refreshLayout.setEnabled(false);
        }
    }

    @Override
    protected boolean hasActionBarMenu() {
        return false;
    }

    @Override
    protected EntityDataSource<PVActivity, DataSourceItem> createDataSource() {
        // Dereferences the current user without a null check, so it expects a signed-in session.
        return AccountSession.getCurrentUser().getActivityFeed();
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);

        recyclerView.setHasFixedSize(true);
        // Spacing between rows comes from the separator_height_micro dimension.
        recyclerView.addItemDecoration(
                GridSpacingDecoration.fromDimen(getActivity(), R.dimen.separator_height_micro));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);
        refreshLayout.setOnRefreshListener(this);

        // Found in the activity's view tree, not in rootView.
        appBar = (AppBarLayout) getActivity().findViewById(R.id.appbar);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.pull_to_refresh_recyclerview_fragment;
    }

    @Override
    public String getPageName() {
        return "activity";
    }

    @Override
    protected HeaderFooterRecyclerAdapter createAdapter() {
        // Shares the same data source the base list uses, so a resetFrom in onRefresh is seen by
        // the adapter.
        return new ActivityFeedAdapter(dataSource, getActivity(), this);
    }

    @Override
    protected String getEmptyText() {
        return PVApplication.getInstance().getString(R.string.no_activities);
    }

    /**
     * Returns false when there are no events; otherwise only the last event's id decides, and ids
     * 27, 28, 29, 30, 31, 43 and 49 give false. For example, a last id of 4 gives true and a last
     * id of 43 gives false.
     */
    private boolean isActionable(PVActivity activity) {
        ArrayList<EventItem> events = activity.getEvents();
        if (events == null) return false;
        int latestEventId = events.get(events.size() - 1).getEventId();
        // these event types have nothing to open
        return !(latestEventId == 27
                || latestEventId == 28
                || latestEventId == 29
                || latestEventId == 30
                || latestEventId == 31
                || latestEventId == 43
                || latestEventId == 49
        );
    }

    @Override
    public void onFooterAttached(View footerView, int position) {
        // A detached fragment has no host, and the branches below need one to start activities.
        FragmentActivity host = getActivity();
        if (host == null) return;

        // getItem can return null here, which is checked together with isActionable.
        PVActivity activity = ((ActivityFeedAdapter) getAdapter()).getItem(position);
        if (activity != null && isActionable(activity)) {
            ArrayList<EventItem> events = activity.getEvents();

            //only the most recent event matters
            final EventItem event = events.get(events.size() - 1);

            // dispatch on the event type id
            switch (event.getEventId()) {
                // Ids 1, 2, 39, 44 and 45 all open the event's set, 3 and 33 share the contest
                // branch, and 41 and 42 both open the lookbook.
                case 1:
                    openItem(event.getSet());
                    break;
                case 2:
                    openItem(event.getSet());
                    break;
                case 3:
                case 33:
                    openItem(event.getContest());
                    break;
                case 4:
                    // The grid helpers below gather items from all of the entry's events, not just
                    // this last one.
                    openLikes(activity, event);
                    break;
                case 5:
                    openItem(event.getUser());
                    break;
                case 7:
                    // Opens the group's announcements; id 60 below opens the same getGroup() in a
                    // detail stream.
                    PVSubActionActivity.startGroupAnnouncements(host, event.getGroup());
                    break;
                case 8:
                    openMessages(event);
                    break;
                case 13:
                    openLikedBy(activity, event);
                    break;
                case 14:
                    openUses(activity, event);
                    break;
                case 32:
                    openTagged(activity, event);
                    break;
                case 38:
                    openRelatedItems(activity, event);
                    break;
                case 39:
                    openItem(event.getSet());
                    break;
                case 40:
                    openItem(event.getThing());
                    break;
                case 41:
                    openItem(event.getLookbook());
                    break;
                case 42:
                    openItem(event.getLookbook());
                    break;
                case 44:
                    openItem(event.getSet());
                    break;
                case 45:
                    openItem(event.getSet());
                    break;
                case 46:
                    openFriends(activity, event);
                    break;
                case 60:
                    DetailStreamActivity.open(host, event.getGroup(), "activity-detail");
                    break;
                // Ids that pass isActionable but have no case here, such as 6, are silently
                // ignored.
                default:
                    break;
            }
        }
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    protected int getActionBarLayoutId() {
        return 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_user_icon:
                // The tag is expected to hold the row's User; any other tag value makes the click
                // do nothing.
                Object object = v.getTag();
                if (object instanceof User) {
                    PVSubActionActivity.startUserProfile(getActivity(), (User) object,
                            "activity-creator");
                }
                break;
            default:
                // Other views go to the base class's click handling.
                super.onClick(v);
                break;
        }
    }

    private void openMessages(EventItem event) {
        // Both a missing event and a missing user end without opening anything.
        if (event == null) return;
        User user = event.getUser();
        if (user != null) {
            PVSubActionActivity.startMessages(getActivity(), user, false);
        }
    }

    /**
     * Prepares and displays grid with items that "match" the event
     *
     * @param activity that contains the event(s)
     * @param event    that has probably same "source" and target object we may be interested in
     */
    private void openRelatedItems(PVActivity activity, EventItem event) {
        // Only things are collected. With fewer than two of them and a known object, that object
        // opens directly. Otherwise, if the object is missing, is a User, or the entry's events do
        // not all share one object, a grid titled from the source ("clip" gives the clipped verb,
        // anything else the liked verb) is shown. For example, three things that all share one
        // non-user object still open that single object.
        ArrayList<EventItem> eventsToInspect = activity.getEvents();
        ArrayList<Entity> items = collectItems(eventsToInspect, false, true, false, false);

        Entity focusItem = event.getObject();
        if (items.size() < 2 && focusItem != null) {
            openItem(focusItem);
        } else if (focusItem == null
                || focusItem instanceof User
                || !ActivityFeedAdapter.allSameObject(activity)) {
            String verb = "clip".equals(event.getSource())
                    ? String.format("%s %s", event.getUser().getLabel(),
                    PVApplication.getInstance().getString(R.string.clipped))
                    : String.format("%s %s", event.getUser().getLabel(),
                    PVApplication.getInstance().getString(R.string.liked));
            showItemsGrid(items, verb);
        } else {
            openItem(focusItem);
        }
    }

    private void openLikes(PVActivity activity, EventItem event) {
        ArrayList<EventItem> eventsToInspect = activity.getEvents();

        // Collects only sets; openUses below collects the same sets and differs only in the verb.
        ArrayList<Entity> likes = collectItems(eventsToInspect, true, false, false, false);
        String verb = String.format("%s %s", event.getUser().getLabel(),
                PVApplication.getInstance().getString(R.string.liked));
        showItemsGrid(likes, verb);
    }

    private void openUses(PVActivity activity, EventItem event) {
        ArrayList<EventItem> eventsToInspect = activity.getEvents();

        ArrayList<Entity> likes = collectItems(eventsToInspect, true, false, false, false);
        String verb = String.format("%s %s", event.getUser().getLabel(),
                PVApplication.getInstance().getString(R.string.used));
        showItemsGrid(likes, verb);
    }

    private void openLikedBy(PVActivity activity, EventItem event) {
        ArrayList<EventItem> eventsToInspect = activity.getEvents();

        // Collects only lookbooks, although the title uses the liked verb.
        ArrayList<Entity> likes = collectItems(eventsToInspect, false, false, false, true);
        String verb = String.format("%s %s", event.getUser().getLabel(),
                PVApplication.getInstance().getString(R.string.liked));
        showItemsGrid(likes, verb);
    }

    private void openFriends(PVActivity activity, EventItem event) {
        ArrayList<EventItem> eventsToInspect = activity.getEvents();

        // Collects users, so the grid lists followed people.
        ArrayList<Entity> followed = collectItems(eventsToInspect, false, false, true, false);
        String defaultService = event.getService();
        // the service is only named when every event comes from it
        boolean needSpecifyService = true;
        for (EventItem e : eventsToInspect) {
            // Compares each event's service with the last event's. For example, two events both
            // from service "x" give a title of "x" followed by the friends string, and one
            // differing event drops the prefix.
            if (!defaultService.equals(e.getService())) {
                needSpecifyService = false;
                break;
            }
        }
        String verb = needSpecifyService
                ? String.format("%s %s", defaultService, PVApplication.getInstance().getString(R.string.friends))
                : PVApplication.getInstance().getString(R.string.friends);
        showItemsGrid(followed, verb);
    }

    private void openTagged(PVActivity activity, EventItem event) {
        ArrayList<EventItem> eventsToInspect = activity.getEvents();

        // Collects sets, things and lookbooks together.
        ArrayList<Entity> tagged = collectItems(eventsToInspect, true, true, false, true);
        String verb = String.format("%s %s", event.getUser().getLabel(),
                PVApplication.getInstance().getString(R.string.tagged));
        showItemsGrid(tagged, verb);
    }

    /**
     * An empty list opens nothing and a single item skips the grid and opens directly; only two or
     * more items launch the grid screen.
     */
    private void showItemsGrid(ArrayList<Entity> items, String verb) {
        if (items.size() == 0) return;
        if (items.size() == 1) {
            openItem(items.get(0));
        } else {
            String title = ViewUtils2.capitalizeTitle(verb);
            // A throwaway in-memory data source that exists only to carry these items to the grid
            // activity.
            EntityDataSource<Entity, DataSourceItem> grid = new EntityDataSource<Entity, DataSourceItem>("", null);
            grid.addItems(items);
            PVEntityGridActivity.launch(getActivity(), grid, title, false, "activity-detail");
        }
    }

    /**
     * Users go to their profile; every other entity goes to the detail stream, both tagged
     * "activity-detail".
     */
    private void openItem(Entity item) {
        if (item instanceof User) {
            PVSubActionActivity.startUserProfile(getActivity(), (User) item, "activity-detail");
        } else {
            DetailStreamActivity.open(getActivity(), item, "activity-detail");
        }
    }

    /**
     * Within each event the items are appended in the order set, lookbook, thing, user, so the
     * result follows event order first and item type second. No duplicates are removed.
     */
    private ArrayList<Entity> collectItems(ArrayList<EventItem> eventsToInspect, boolean sets, boolean things,
                                           boolean users, boolean lookbooks) {
        ArrayList<Entity> items = new ArrayList<>();
        for (EventItem e : eventsToInspect) {
            if (sets && e.hasSet()) items.add(e.getSet());
            if (lookbooks && e.hasLookbook()) items.add(e.getLookbook());
            if (things && e.hasThing()) items.add(e.getThing());
            if (users && e.hasUser()) items.add(e.getUser());
        }
        return items;
    }

    @Override
    public void onRefresh() {
        // loadFresh reports through this listener; the one-argument onPageLoaded does nothing.
        dataSource.loadFresh(new PageListener<PVActivity, DataSourceItem>() {
            @Override
            public void onPageLoaded(EntityDataSource<PVActivity, DataSourceItem> items) {
                // dummy impl
            }

            @Override
            public void onPageRefreshed(EntityDataSource<PVActivity, DataSourceItem> items) {
                // The spinner stops here, whether or not new data arrived.
                refreshLayout.setRefreshing(false);
                if (AccountSession.getCurrentUser() != null) {
                    AccountSession.getCurrentUser().refreshUnreadCounts(null);
                }
                // Posted on the default bus so anything showing navigation badges can update them
                // from the refreshed counts.
                EventBus.getDefault().post(new Events.NavBadgeEvent());
            }

            @Override
            public void onPageLoaded(EntityDataSource<PVActivity, DataSourceItem> items, boolean isNew) {
                // A result with no items keeps the current list and shows a toast; otherwise the
                // list is replaced from the result and scheduleRefresh is called.
                if (items != null && items.getTotalCount() != 0) {
                    dataSource.resetFrom(items);
                    scheduleRefresh();
                } else {
                    ViewUtils.showToast(R.string.refresh_stream_no_new_data, getActivity());
                }
            }
        });
    }
}
