/*
 * Shows the signed-in user's feed as a pull-to-refresh stream of entities. newInstance builds a
 * login-dependent data source for the current user's feed and stores it in the registry keyed by
 * the argument bundle that the fragment receives. onCreate builds a one-time onboarding hint, and
 * getHeaderLayoutId later reads that hint to decide whether a header is shown. A login-state event
 * resets the data source and rebuilds the header, but only when the user is logged in.
 */
package com.norlarix.app.following;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.appenguin.onboarding.OnboardingHint;
import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.feeds.PullToRefreshStreamFragment;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.model.Entity;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.DataSourceRegistry;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.json.JsonObject;

public class FollowingFeedFragment extends PullToRefreshStreamFragment<Entity> {

    private OnboardingHint firstTimePill;

    /**
     * Creates a following feed fragment instance
     * @return FollowingFeedFragment
     */
    public static FollowingFeedFragment newInstance() {
        // The user id is read once, here, so the source stays tied to whoever was signed in when
        // the fragment was built.
        FollowingFeedFragment fragment = new FollowingFeedFragment();

        Bundle args = new Bundle();
        JsonObject params = new JsonObject();
        params.put("id", AccountSession.getCurrentUserId());

        EntityDataSource entityDataSource = new EntityDataSource<>("1.0/user/%s/feed", params);
        entityDataSource.setLoggedInDependent(true);

        DataSourceRegistry.getInstance().saveSource(args, entityDataSource);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getHeaderLayoutId dereferences this field, so the hint must exist before the header
        // layout is requested.
        firstTimePill = ViewUtils2.buildOnboarding("FIRST_TIME_TO_USE_FOLLOWING");
    }

    @Override
    protected String getEmptyText() {
        return PVApplication.getInstance().getString(R.string.no_following_feeds);
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);
        // The header is configured only when one exists: its content block is hidden and only the
        // title text is set.
        if (getHeaderView() != null) {
            getHeaderView().findViewById(R.id.header_content).setVisibility(View.GONE);
            ((TextView) getHeaderView().findViewById(R.id.header_title)).setText(ViewUtils.getString(R.string.creations_for_followed_members));
        }
    }

    /**
     * EventBus calls this by name on the main thread when the login state changes.
     */
    public void onEventMainThread(Events.LoginStateEvent loginStateEvent) {
        refreshIfJoined();
    }

    private void refreshIfJoined() {
        // dataSource can still be null here, and logged-out users get no reset.
        if (AccountSession.isLoggedIn() && dataSource != null) {
            dataSource.reset();
            setupHeaderView();
        }
    }

    @Override
    protected int getHeaderLayoutId() {
        // The header shows at most once, because the hint is marked seen when it is first shown.
        // Later calls get 0 instead of a layout id.
        if (firstTimePill.shouldShow()) {
            firstTimePill.markSeen();
            return R.layout.feeds_header;
        } else return 0;
    }

    @Override
    public boolean handleBack() {
        return false;
    }
}
