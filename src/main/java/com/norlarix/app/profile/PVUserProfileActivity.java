/*
 * Profile screen for the signed-in user. On a fresh start, onCreate reads the launch extras and
 * chooses at most one follow-up: open a newly published set, show the liked items, open account
 * settings, or show registration in the auth dialog. A published set or the liked items are opened
 * through runnables posted with a 500 ms delay. The auth dialog, on success, adds a PVUserFragment
 * marked as the logged-in user and, if asked, posts a call to open account settings. On failure it
 * sends the user to onboarding.
 */
package com.norlarix.app.profile;

import android.os.Bundle;
import android.os.Handler;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.BaseDrawerActivity;
import com.norlarix.app.baseUI.activity.DetailStreamActivity;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVEntityVerticalStreamActivity;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.baseUI.fragment.PVUserFragment;
import com.norlarix.app.onboarding.PVOnboardingActivity;
import com.norlarix.data.cache.DataSourceItem;
import com.norlarix.data.cache.EntityDataSource;
import com.norlarix.data.cache.PageListener;
import com.norlarix.model.Entity;
import com.norlarix.model.ModelCache;
import com.norlarix.model.SetModel;
import com.norlarix.model.Thing;
import com.norlarix.model.User;
import com.norlarix.utils.AccountSession;

/**
 * Activity class for the signed in user profile.
 */
public class PVUserProfileActivity extends ProfileBaseActivity {


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = this.getIntent().getExtras();

        // Each of these finals is assigned exactly once on every branch below, which is why each
        // branch repeats the false and null defaults.
        final SetModel publishedSet;
        final boolean showClippedItems;
        final boolean startAccountSettings;
        final boolean showRegister;

        if (extras != null) {
            // When the activity is recreated, every flag is false and publishedSet is null, so
            // none of the follow-up screens opens again.
            if(savedInstanceState == null) {
                // The keys are checked in the order published set, clipped items, account
                // settings, register. For example, extras holding both ITEMS_NEWLY_CLIPPED and
                // SHOW_REGISTER give showClippedItems true and showRegister false.
                if (extras.containsKey("NEWLY_PUBLISHED_SET_KEY")) {
                    final String newSet =
                            extras.getString("NEWLY_PUBLISHED_SET_KEY", null);
                    if (newSet != null && newSet.length() > 0) {
                        // An empty or missing key, or a cached entity that is not a SetModel,
                        // leaves publishedSet null, so no detail screen opens.
                        final Entity publishedSetEntity =
                                ModelCache.getInstance().getByKey(newSet);
                        if (publishedSetEntity instanceof SetModel) {
                            publishedSet = (SetModel) publishedSetEntity;
                        } else {
                            publishedSet = null;
                        }
                    } else {
                        publishedSet = null;
                    }
                    showClippedItems = false;
                    showRegister = false;
                    startAccountSettings = false;
                } else {
                    publishedSet = null;
                    // Only the presence of this key counts and its value is never read. The next
                    // two branches read their boolean, so a key that is present with false yields
                    // false.
                    if (extras.containsKey("ITEMS_NEWLY_CLIPPED")) {
                        showClippedItems = true;
                        showRegister = false;
                        startAccountSettings = false;
                    } else if (extras.containsKey("START_SHOW_ACCOUNT_SETTINGS"))  {
                        startAccountSettings = extras.getBoolean("START_SHOW_ACCOUNT_SETTINGS");
                        showClippedItems = false;
                        showRegister = false;
                    } else if (extras.containsKey("SHOW_REGISTER")) {
                        showRegister = extras.getBoolean("SHOW_REGISTER");
                        showClippedItems = false;
                        startAccountSettings = false;
                    } else {
                        showRegister = false;
                        showClippedItems = false;
                        startAccountSettings = false;

                    }
                }
            } else {
                showRegister = false;
                showClippedItems = false;
                publishedSet = null;
                startAccountSettings = false;
            }
        } else {
            showRegister = false;
            showClippedItems = false;
            publishedSet = null;
            startAccountSettings = false;
        }

        // No branch sets both publishedSet and showClippedItems, so at most one runnable is
        // posted. Both are posted before the auth dialog and do not depend on its outcome.
        if (publishedSet != null || showClippedItems) {
            final Handler handler = new Handler();
            if (publishedSet != null) {
                handler.postDelayed(createUserSetRunnable(publishedSet), 500);
            }
            if (showClippedItems) {
                handler.postDelayed(createLikedThingsRunnable(), 500);
            }
        }

        AccountSession.showAuthDialog(this, new PVActionBarActivity.LoginCallback() {
            @Override
            public void onLoginSuccess() {
                if (savedInstanceState == null) {

                    final Bundle userBundle = new Bundle();
                    final PVUserFragment userFragment = new PVUserFragment();
                    // This flag marks the fragment as the signed-in user's own profile.
                    userBundle.putBoolean("IS_LOGGEDIN_USER_KEY", true);

                    userFragment.setArguments(userBundle);
                    addFragment(userFragment, "PVUserFragment");
                }

                if (startAccountSettings) {
                    final Handler handler = new Handler();
                    // Posting defers opening account settings until the current callback has
                    // returned, after the profile fragment was added on a fresh start.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            PVSubActionActivity.startAccountSettings(PVUserProfileActivity.this);
                        }
                    });
                }
            }

            @Override
            public void onLoginFailure() {
                startActivityOfClass(PVOnboardingActivity.class);
            }
        }, false, showRegister, null);

        // The title is set only when the actionBar field is non-null.
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.me));
        }
    }

    /**
     * Builds a runnable that loads the first page of the current user's liked things and then
     * opens them in a vertical stream titled with R.string.likes_by and the user's label. If there
     * is no current user, it does nothing.
     */
    protected Runnable createLikedThingsRunnable() {
        return new Runnable() {

            /* (non-Javadoc)
             * @see java.lang.Runnable#run()
             */
            @Override
            public void run() {
                final User currentUser = AccountSession.getCurrentUser();
                if (currentUser != null) {
                    final String likes =
                            getString(R.string.likes_by, currentUser.getLabel());
                    final EntityDataSource<Thing, DataSourceItem> likeSource =
                            currentUser.getLikedThingsStream();
                    // The stream is reset before loading, so loading begins again from its first
                    // page.
                    likeSource.reset();
                    likeSource.loadFirstPage(new PageListener<Thing, DataSourceItem>() {

                        @Override
                        public void onPageLoaded(final EntityDataSource<Thing, DataSourceItem> source) {
                        }

                        // Only this two-argument callback opens the stream, and cacheHit is
                        // ignored. The other two callbacks do nothing.
                        @Override
                        public void onPageLoaded(final EntityDataSource<Thing, DataSourceItem> source,
                                final boolean cacheHit) {
                            PVEntityVerticalStreamActivity.launch(PVUserProfileActivity.this, 0, likeSource,
                                    likes, null, "like-by");
                        }

                        @Override
                        public void onPageRefreshed(
                                final EntityDataSource<Thing, DataSourceItem> dataSource) {
                        }
                    });
                }
            }
        };
    }

    /**
     * Builds a runnable that opens the detail stream for the given set, with
     * BUNDLE_IS_USER_PUBLISHED_SET set to true and the label "user-set".
     */
    protected Runnable createUserSetRunnable(final SetModel publishedSet) {
        return new Runnable() {

            /* (non-Javadoc)
             * @see java.lang.Runnable#run()
             */
            @Override
            public void run() {
                final Bundle extras = new Bundle();
                // pull up the detail activity for the newly published set
                extras.putBoolean("BUNDLE_IS_USER_PUBLISHED_SET", true);
                DetailStreamActivity.open(PVUserProfileActivity.this, publishedSet,
                        "user-set", extras);
            }
        };
    }

    @Override
    protected BaseDrawerActivity.Section getNavigationSection() {
        return BaseDrawerActivity.Section.PROFILE;
    }

    @Override
    protected int getNavigationItemId() {
        return 0;
    }

    @Override
    public String getPageNamePrefix() {
        return "me";
    }

}
