/*
 * Base for every screen. onCreate inflates getLayoutId, adopts its toolbar as the action bar, and
 * registers the screen on the event bus until onDestroy. Fragments go into R.id.content_frame, and
 * onBackStackChanged watches the back stack to call pop listeners. Back and the home button first
 * offer the step to the shown BaseFragment. A LoginCallback waits here until onLoginSucceeded, an
 * auth cancel or a Twitter cancel ends it once. The class also keeps the single loading dialog,
 * pending tooltips by id, and the FAB layout with its click events.
 */
package com.norlarix.app.baseUI.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.appenguin.onboarding.OnboardingHint;
import com.appenguin.onboarding.ToolTip;
import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.norlarix.R;
import com.norlarix.app.baseUI.fragment.BaseFragment;
import com.norlarix.app.baseUI.fragment.LoadingDialogFragment;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.AppRater;
import com.norlarix.utils.TwitterAuthHelper;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.events.Events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import de.greenrobot.event.EventBus;

/**
 * Root of the app's screens: the content frame and its fragments, the action bar (the layout's
 * toolbar when it has one), the waiting login, dialogs, the loading dialog, tooltips and the FAB.
 * Each screen is registered on the event bus while it exists.
 */
public class PVActionBarActivity extends AppCompatActivity implements TwitterAuthHelper.LoginCallback,
        FragmentManager.OnBackStackChangedListener {

    /**
     * Told once how a login asked for by AccountSession ended. AccountSession and the activity call
     * onLoggedIn / onNotLoggedIn, which go on to onLoginSuccess / onLoginFailure unless overridden.
     */
    public static abstract class LoginCallback {
        public void onLoginSuccess() {
        }

        public void onLoginFailure() {
        }

        public void onLoggedIn() {
            onLoginSuccess();
        }

        public void onNotLoggedIn() {
            onLoginFailure();
        }
    }

    /** Told when the fragment added with it leaves the back stack. */
    public interface FragmentPopListener {
        void onFragmentPopped();
    }

    protected ActionBar actionBar;
    /**
     * Refers to the screen itself, for code in inner classes.
     */
    protected PVActionBarActivity selfActivity = this;

    private LoginCallback loginCallback;
    /**
     * The one loading dialog on show: each show replaces it and hideProgress clears it.
     */
    private LoadingDialogFragment loadingDialog;
    private int fabMenuId;
    /**
     * True between onSaveInstanceState and the next onStart; a fragment commit in that window
     * throws IllegalStateException.
     */
    private boolean stateSaved;
    /**
     * Set by startActivityForResult for intents with no component, and cleared when this screen
     * resumes.
     */
    private boolean launchingExternal;
    /**
     * Pop listeners keyed by back stack tag; a second listener for the same tag replaces the
     * first.
     */
    private final Map<String, FragmentPopListener> popListeners = new HashMap<String, FragmentPopListener>();
    /**
     * Tags already seen on the back stack whose listeners now wait for the pop.
     */
    private final Set<String> stackedTags = new HashSet<String>();
    /**
     * Tooltips by id from addTooltip until they are tapped or removeTooltip runs. Pending ones are
     * held too, which blocks a second add of the same id.
     */
    private final Map<String, View> tooltips = new HashMap<String, View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A layout with a toolbar gets it as the action bar in place of the window's own.
        View content = getLayoutInflater().inflate(getLayoutId(), null);
        Toolbar toolbar = (Toolbar) content.findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The window feature must be requested before setContentView adds content, or the
            // window throws.
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // BaseDrawerActivity overrides this call to wrap the content in the drawer.
        setContentView(content);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        actionBar = getSupportActionBar();
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // A page that closes tells the pages it changed (they match its getClassName) to redraw.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(FragmentManager manager, Fragment fragment) {
                // Only BaseFragments post; the false flag passed below leaves fragments nested in
                // child managers unwatched.
                if (fragment instanceof BaseFragment) {
                    EventBus.getDefault().post(new Events.ProfileRefreshEvent(((BaseFragment) fragment).getClassName()));
                }
            }
        }, false);
        // Registered last, once the layout and actionBar exist.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the parent teardown, so no event reaches a destroyed screen.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        stateSaved = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        launchingExternal = false;
        // A launch counted by PVApplication's lifecycle tracker may bring the rating prompt.
        AppRater.maybeShowRatingDialog(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    /** The screen's layout; it holds R.id.content_frame. */
    protected int getLayoutId() {
        return R.layout.pv_action_bar_activity;
    }

    /** Page name for tracking. */
    public String getPageName() {
        return "";
    }

    /** Prefix of the page names tracked on this screen. */
    public String getPageNamePrefix() {
        return getPageName();
    }

    /** True while fragment transactions may run: the state has not been saved since the start. */
    public boolean canCommitFragments() {
        return !stateSaved;
    }

    /** True from starting another app's screen until this one is back. */
    public boolean isLaunchingExternal() {
        return launchingExternal;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Activity.startActivity also passes through here, so every launch counts. An implicit
        // intent, such as a share chooser, has no component and sets the flag; new Intent(this,
        // X.class) clears it.
        launchingExternal = intent.getComponent() == null;
        super.startActivityForResult(intent, requestCode, options);
    }

    public void startActivityOfClass(Class<?> activityClass) {
        startActivityWithBundle(activityClass, null);
    }

    /** Starts the class with the extras; no class starts the app's launcher screen. */
    public void startActivityWithBundle(Class<?> activityClass, Bundle extras) {
        // With a null class, getLaunchIntentForPackage supplies the app's launcher screen.
        Intent intent = activityClass != null ? new Intent(this, activityClass)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    // Fragments in R.id.content_frame

    /** Adds a screen's first fragment, not on the back stack. */
    public void addFragment(Fragment fragment, String tag) {
        // Not on the back stack, so back never removes it; it stays until the screen closes.
        getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, tag).commit();
    }

    /** Adds the fragment on top, on the back stack under its tag; the listener hears when it is popped. */
    public void addFragmentWithListener(Fragment fragment, String tag, FragmentPopListener listener) {
        if (listener != null) {
            // A null listener registers nothing, so that pop goes unheard.
            popListeners.put(tag, listener);
        }
        getSupportFragmentManager().beginTransaction()
                .add(R.id.content_frame, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /** Adds the fragment on top, on the back stack under its class name (a BaseFragment's getClassName, which it pops). */
    public void showFragment(Fragment fragment) {
        // A BaseFragment's getClassName becomes the tag and back stack name; other fragments use
        // their Java class name.
        addFragmentWithListener(fragment, fragment instanceof BaseFragment ? ((BaseFragment) fragment).getClassName()
                : fragment.getClass().getName(), null);
    }

    public void showFragmentDefault(Fragment fragment) {
        showFragment(fragment);
    }

    /** Puts the fragment in place of the shown one, on the back stack under its tag. */
    public void replaceFragment(Fragment fragment, String tag) {
        // replace takes out every fragment in the frame, added ones too; popping the entry brings
        // them back.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    public Fragment findFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    public Fragment findFragment(String tag) {
        return findFragmentByTag(tag);
    }

    /** The top fragment in the content frame. */
    public Fragment getCurrentFragment() {
        // findFragmentById checks the most recently added fragment first, so the newest one counts
        // as current.
        return getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Override
    public void onBackStackChanged() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Set<String> names = new HashSet<String>();
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            names.add(fragmentManager.getBackStackEntryAt(i).getName());
        }
        // A listener is told once its fragment has been on the stack and is gone from it.
        for (String tag : new ArrayList<String>(popListeners.keySet())) {
            // E.g. after addFragmentWithListener(f, "A", l), the first change finds "A" on the
            // stack and notes it. When "A" is popped, it is missing from the stack but was noted,
            // so l is removed and called once. Iterating over a copy lets entries be removed
            // inside the loop.
            if (names.contains(tag)) {
                stackedTags.add(tag);
            } else if (stackedTags.remove(tag)) {
                popListeners.remove(tag).onFragmentPopped();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key is tracked as a temporal back and the home button as a hierarchical
        // one; both then take the same path.
        AnalyticsTracker.trackTemporalBack(this);
        navigateBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            AnalyticsTracker.trackHierarchicalBack(this);
            navigateBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The shown fragment may take the back step (handleBack); else the back stack pops or the screen closes. */
    private void navigateBack() {
        Fragment current = getCurrentFragment();
        // handleBack returning true means the fragment used the step. Otherwise the default pops
        // the back stack, or closes the screen when the stack is empty.
        if (!(current instanceof BaseFragment && ((BaseFragment) current).handleBack())) {
            super.onBackPressed();
        }
    }

    // Login

    /** Keeps the callback of the login now asked for. */
    public void setLoginCallback(LoginCallback loginCallback) {
        // A new callback replaces a waiting one, which is then never told.
        this.loginCallback = loginCallback;
    }

    /** A login or registration succeeded: closes the auth form and tells the waiting login. */
    public void onLoginSucceeded() {
        // The dismiss event and the pop of the auth form (with everything above it) come first.
        // LoginStateEvent then refreshes the drawer headers, and the waiting callback runs last.
        EventBus.getDefault().post(new Events.DismissEvent());
        getSupportFragmentManager().popBackStack("PVAuthDialogFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        EventBus.getDefault().post(new Events.LoginStateEvent());
        finishPendingLogin(true);
    }

    /** Ends the waiting login, if any, as logged in or not. */
    public void finishPendingLogin(boolean loggedIn) {
        // The field is cleared before the call, so the callback runs at most once and may set a
        // new callback without it being wiped.
        LoginCallback callback = loginCallback;
        loginCallback = null;
        if (callback != null) {
            if (loggedIn) {
                callback.onLoggedIn();
            } else {
                callback.onNotLoggedIn();
            }
        }
    }

    /** The auth dialog was cancelled. */
    public void onEventMainThread(Events.AuthCancelledEvent event) {
        finishPendingLogin(false);
    }

    /**
     * The Twitter login ended without a sign-up: cancelled, or a returning user whom the server
     * signed in, which ends as a login does.
     */
    @Override
    public void onCancel() {
        hideProgress();
        // The server may have signed in a returning user even though the flow was cancelled; only
        // then is the cancel treated as a login.
        if (AccountSession.isLoggedIn()) {
            onLoginSucceeded();
        }
    }

    // Dialogs and progress

    public void showAlert(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void showAlertDialog(String title, String message, int positiveText, int negativeText,
            boolean cancelable, boolean cancelOnTouchOutside, DialogInterface.OnClickListener listener) {
        // Both buttons share one listener, which tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE).
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(positiveText, listener)
                .setNegativeButton(negativeText, listener)
                .setCancelable(cancelable)
                .create();
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.show();
    }

    /** An OK dialog, with Cancel too when showCancel. */
    public void showConfirmAlert(String title, String message, boolean showCancel, boolean cancelable,
            DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setCancelable(cancelable);
        if (showCancel) {
            builder.setNegativeButton(android.R.string.cancel, listener);
        }
        builder.show();
    }

    public void showLoadingDialog(String message, boolean cancelable) {
        showLoadingDialogWithTag(message, cancelable, "");
    }

    /** Shows the loading dialog; cancelling it posts an ExtractorLoadingEvent with the tag. */
    public void showLoadingDialogWithTag(String message, boolean cancelable, String tag) {
        // Any earlier loading dialog is dismissed first, since loadingDialog keeps only the
        // newest.
        hideProgress();
        loadingDialog = LoadingDialogFragment.newInstance(message, cancelable, tag);
        loadingDialog.show(getSupportFragmentManager(), "PVLoadingDialogFragment");
    }

    public void showLoadingMessage(String message) {
        showLoadingDialog(message, false);
    }

    public void showProgress() {
        // Empty message and cancelable, unlike showLoadingMessage.
        showLoadingDialog("", true);
    }

    public void hideProgress() {
        if (loadingDialog != null) {
            // Allowing state loss lets this run after onSaveInstanceState, where a plain dismiss
            // would throw.
            loadingDialog.dismissAllowingStateLoss();
            loadingDialog = null;
        }
    }

    /** Shows the loading dialog. */
    public void showLoading() {
        showProgress();
    }

    /** Hides the loading dialog. */
    public void hideLoading() {
        hideProgress();
    }

    /** Shows the layout (a spinner) in place of the menu item. */
    public void showMenuItemSpinner(MenuItem item, int layout) {
        // The layout's view takes the item's place in the action bar until hideMenuItemSpinner
        // puts the item back.
        MenuItemCompat.setActionView(item, layout);
    }

    public void hideMenuItemSpinner(MenuItem item) {
        MenuItemCompat.setActionView(item, null);
    }

    // Tooltips

    /**
     * After delay ms shows text in a bubble centred above (TOP) or below the anchor, once per id
     * ever; a tap or removeTooltip(id) takes it away. Animation and gravity have one value each
     * (from the anchor, centred); the bubble simply appears.
     */
    public void addTooltip(final String id, String text, final View anchor, int delay,
            ToolTip.AnimationType animation, ToolTip.Gravity gravity, final ToolTip.Position position) {
        final OnboardingHint hint = ViewUtils2.buildOnboarding(id);
        // Nothing shows when there is no anchor, when the id is already pending or shown, or when
        // the hint was already seen (shouldShow false).
        if (anchor == null || tooltips.containsKey(id) || !hint.shouldShow()) {
            return;
        }
        final TextView tip = (TextView) getLayoutInflater().inflate(R.layout.tooltip, null);
        tip.setText(text);
        tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeTooltip(id);
            }
        });
        // Stored at once, so a second call during the delay is ignored and removeTooltip can
        // cancel the pending show.
        tooltips.put(id, tip);
        anchor.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the show when the tooltip was removed, or replaced under the same id,
                // while waiting; it is then not marked seen either.
                if (tooltips.get(id) != tip) {
                    return;
                }
                // Marked seen only when the tooltip actually appears, so later shouldShow calls
                // return false.
                hint.markSeen();
                FrameLayout root = (FrameLayout) findViewById(android.R.id.content);
                int[] anchorAt = new int[2];
                int[] rootAt = new int[2];
                anchor.getLocationInWindow(anchorAt);
                root.getLocationInWindow(rootAt);
                // UNSPECIFIED lets the text take the size it wants, which gives the width and
                // height the margins below need.
                tip.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Both margins are relative to the content root. E.g. an anchor at x 100 and 80
                // wide, a root at x 0 and a bubble 120 wide give left = 100 + (80 - 120) / 2 = 80.
                // For TOP, an anchor at y 500, a root at y 50 and a bubble 60 high give top = 500
                // - 50 - 60 = 390. Negative results are clamped to 0.
                params.leftMargin = Math.max(0, anchorAt[0] - rootAt[0] + (anchor.getWidth() - tip.getMeasuredWidth()) / 2);
                params.topMargin = Math.max(0, position == ToolTip.Position.TOP
                        ? anchorAt[1] - rootAt[1] - tip.getMeasuredHeight()
                        : anchorAt[1] - rootAt[1] + anchor.getHeight());
                root.addView(tip, params);
            }
        }, delay);
    }

    public void removeTooltip(String id) {
        // Removing the entry also cancels a pending show, which checks the map before showing.
        View tip = tooltips.remove(id);
        if (tip != null && tip.getParent() != null) {
            ((ViewGroup) tip.getParent()).removeView(tip);
        }
    }

    // FAB

    /**
     * Shows the FAB layout (0 or less: none) in the screen's R.id.fab_container; a tap on one of
     * its buttons posts a ContestEvent with that button.
     */
    public void setFabMenu(int fabMenuId) {
        // The id is kept even when the layout has no FAB container.
        this.fabMenuId = fabMenuId;
        ViewGroup container = (ViewGroup) findViewById(R.id.fab_container);
        if (container == null) {
            return;
        }
        // Clears earlier buttons, so calling again swaps the layout.
        container.removeAllViews();
        if (fabMenuId > 0) {
            getLayoutInflater().inflate(fabMenuId, container, true);
            listenToFabs(container);
        }
    }

    public int getFabMenuId() {
        return fabMenuId;
    }

    private void listenToFabs(View view) {
        // Every FloatingActionButton at any depth gets the listener except
        // AddFloatingActionButton, which is left without it.
        if (view instanceof FloatingActionButton && !(view instanceof AddFloatingActionButton)) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    Events.ContestEvent event = new Events.ContestEvent();
                    // The tapped button goes in as contest, view and payload alike.
                    event.contest = event.view = event.payload = button;
                    EventBus.getDefault().post(event);
                }
            });
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                listenToFabs(group.getChildAt(i));
            }
        }
    }
}
