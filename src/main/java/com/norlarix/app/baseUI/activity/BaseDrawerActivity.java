/*
 * Frames each top-level screen inside a navigation drawer and maps drawer picks to the screens of
 * the Section enum. PVActionBarActivity.onCreate passes the layout it builds through
 * setContentView here, which wraps it in the drawer. Only then does this class's onCreate build
 * the toggle and wire the menu and header. onResume refreshes the header, the unread badges and
 * the experiments item, and the event bus handlers redo the same work when counts, the flag or the
 * login change.
 */
package com.norlarix.app.baseUI.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.create.PVInspirationCreateActivity;
import com.norlarix.app.experiment.PVExperimentListActivity;
import com.norlarix.app.following.PVFeedActivity;
import com.norlarix.app.onboarding.PVOnboardingActivity;
import com.norlarix.app.profile.PVActivityActivity;
import com.norlarix.app.profile.PVMessageActivity;
import com.norlarix.app.profile.PVUserProfileActivity;
import com.norlarix.app.shop.PVShopActivity;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.model.User;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.NetworkStatusReceiver;
import com.norlarix.utils.events.Events;

/**
 * A top-level screen with the navigation drawer: one item per section (the profile is the
 * drawer's header), unread counts on activity and messages, the experiments item while
 * experiments are on. A section that needs login sends a logged-out user to onboarding.
 */
public abstract class BaseDrawerActivity extends PVActionBarActivity implements
        NavigationView.OnNavigationItemSelectedListener, NetworkStatusReceiver.NetworkStatusListener {

    /**
     * Ties each drawer item id to the screen it opens and to whether a login is needed. PROFILE
     * has id 0 because it opens from the header, and EXPERIMENTS is the only section that opens
     * while logged out.
     */
    public enum Section {
        FEED(R.id.navigation_item_feed, PVFeedActivity.class, true),
        TOP_PICKS(R.id.navigation_item_toppicks, PVTopPicksActivity.class, true),
        CREATE(R.id.navigation_item_create, PVInspirationCreateActivity.class, true),
        SHOP(R.id.navigation_item_shop, PVShopActivity.class, true),
        PROFILE(0, PVUserProfileActivity.class, true),
        ACTIVITY(R.id.navigation_item_activity, PVActivityActivity.class, true),
        MESSAGES(R.id.navigation_item_messages, PVMessageActivity.class, true),
        EXPERIMENTS(R.id.navigation_item_experiments, PVExperimentListActivity.class, false);

        final int itemId;
        final Class<? extends Activity> activityClass;
        final boolean needsLogin;

        Section(int itemId, Class<? extends Activity> activityClass, boolean needsLogin) {
            this.itemId = itemId;
            this.activityClass = activityClass;
            this.needsLogin = needsLogin;
        }
    }

    protected ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    /** This screen's section. */
    protected abstract Section getNavigationSection();

    /** This screen's drawer item id, 0 for none. */
    protected abstract int getNavigationItemId();

    @Override
    protected int getLayoutId() {
        return R.layout.drawer_screen;
    }

    /** Puts the screen's layout beside the drawer. */
    @Override
    public void setContentView(View view) {
        // Runs from within PVActionBarActivity.onCreate, so drawerLayout is set before the toggle
        // below needs it; the drawer, not the screen's own layout, becomes the window content.
        drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.drawer_activity, null);
        ((ViewGroup) drawerLayout.findViewById(R.id.drawer_content)).addView(view);
        super.setContentView(drawerLayout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toggle listens to the drawer so the action bar icon follows the drawer's open state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        actionBar.setDisplayHomeAsUpEnabled(true);

        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        // 0 means the screen has no drawer item, so nothing is checked.
        if (getNavigationItemId() != 0) {
            navigationView.setCheckedItem(getNavigationItemId());
        }
        navigationView.getHeaderView(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(Section.PROFILE, null);
            }
        });

        // UrlRouter and the deep link screen pass a message to show on arrival.
        String message = getIntent().getStringExtra("SNACKBAR_MESSAGE");
        if (!TextUtils.isEmpty(message)) {
            Snackbar.make(findViewById(R.id.content_frame), message, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after the restored state is applied makes the icon match a drawer that was open
        // before recreation.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshHeader();
        refreshBadges();
        showExperiments();
        // Added here and removed in onPause, so the listener is only held while the screen is in
        // front.
        PVApplication.getInstance().getSessionManager().addListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PVApplication.getInstance().getSessionManager().removeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the drawer. With the indicator off
        // (setDrawerIndicator(false)), it passes home on, and the parent treats home as back.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a second back reaches the fragment or the
        // screen's own back handling.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        for (Section section : Section.values()) {
            if (section.itemId == item.getItemId()) {
                navigateTo(section, null);
            }
        }
        // The item of this screen stays checked; the chosen section opens as its own screen.
        return false;
    }

    /** Opens the section's screen with the extras, unless it is this one and there are none. */
    protected void navigateTo(Section section, Bundle extras) {
        drawerLayout.closeDrawers();
        // The login check comes first, so a logged-out user who picks any section but EXPERIMENTS
        // lands on onboarding.
        if (section.needsLogin && !AccountSession.isLoggedIn()) {
            startActivityOfClass(PVOnboardingActivity.class);
        } else if (section != getNavigationSection() || extras != null) {
            startActivityWithBundle(section.activityClass, extras);
        }
    }

    protected void openSection(Section section) {
        navigateTo(section, null);
    }

    /** Replaces the content with the screen's first fragment. */
    public void setContentFragment(Fragment fragment) {
        // The fragment's class name becomes its tag, so findFragmentByTag can find it. With no
        // back stack entry, back leaves the screen rather than removing the fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, fragment.getClass().getName())
                .commit();
    }

    /** Shows the drawer button (and lets the drawer open), or the up arrow. */
    public void setDrawerIndicator(boolean shown) {
        drawerToggle.setDrawerIndicatorEnabled(shown);
        // Locked closed, the drawer can't be swiped open while the up arrow shows.
        drawerLayout.setDrawerLockMode(shown ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public boolean isDrawerIndicatorShown() {
        return drawerToggle.isDrawerIndicatorEnabled();
    }

    /** Closes every screen of the app's task. */
    public void finishAll() {
        // finishAffinity finishes this screen and those below it in the task that share its
        // affinity.
        ActivityCompat.finishAffinity(this);
    }

    /** The logout dialog was dismissed without logging out. */
    protected void onLogoutCancelled() {
    }

    @Override
    public void onNetworkStatusChanged(NetworkStatusReceiver.NetworkStatus status) {
        if (status == NetworkStatusReceiver.NetworkStatus.NOT_CONNECTED) {
            // Only losing the network shows a notice; regaining it is silent.
            Snackbar.make(findViewById(R.id.content_frame), R.string.no_network_available, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * EventBus calls these handlers on the main thread. The screen stays registered from onCreate
     * to onDestroy, so badges, the flag and the header update while it is paused too.
     */
    public void onEventMainThread(Events.NavBadgeEvent event) {
        refreshBadges();
    }

    public void onEventMainThread(Events.ExperimentFlagEvent event) {
        showExperiments();
    }

    /** A login on this screen names the user in the header. */
    public void onEventMainThread(Events.LoginStateEvent event) {
        refreshHeader();
    }

    /** The header names the current user, or offers a login. */
    private void refreshHeader() {
        // With no current user, the header offers the login text. Tapping it still goes through
        // navigateTo(PROFILE), which sends a logged-out user to onboarding.
        User user = AccountSession.getCurrentUser();
        ((TextView) navigationView.getHeaderView(0).findViewById(R.id.drawer_header_name))
                .setText(user != null ? user.getLabel() : getString(R.string.login));
    }

    /** Unread counts after the activity and messages items. */
    private void refreshBadges() {
        User user = AccountSession.getCurrentUser();
        // A missing user gives 0, which shows the plain title and clears any earlier count.
        setBadge(R.id.navigation_item_activity, R.string.activity, user != null ? user.getUnreadCount() : 0);
        setBadge(R.id.navigation_item_messages, R.string.Messages, user != null ? user.getUnreadMessageCount() : 0);
    }

    private void setBadge(int itemId, int title, int count) {
        // A count above 0 formats drawer_badge with the title and the count, e.g. the Messages
        // title and 3; 0 or less gives the bare title.
        navigationView.getMenu().findItem(itemId).setTitle(
                count > 0 ? getString(R.string.drawer_badge, getString(title), count) : getString(title));
    }

    /** The experiments item shows while the app's experiments are on (PVApplication.isVisible). */
    private void showExperiments() {
        Menu menu = navigationView.getMenu();
        menu.findItem(R.id.navigation_item_experiments).setVisible(PVApplication.getInstance().isVisible());
    }
}
