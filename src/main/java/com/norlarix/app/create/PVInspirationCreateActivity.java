/*
 * Drives the create section of the drawer. It wires the blank-canvas, open-draft and use-a-photo
 * entries, then adds the inspiration tabs fragment once the user is logged in, or sends the user
 * to onboarding otherwise. onCreate reads whether the camera promo tooltip should show before
 * resolveCurrentSection runs, because that method adds the tooltip when the flag is set. onResume
 * switches to the profile section while a sticky publish-complete event is present.
 * onActivityResult turns a chosen entity key into a fresh launch of the create screen.
 */
package com.norlarix.app.create;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.BaseDrawerActivity;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.create.inspiration.InspirationTabsFragment;
import com.norlarix.app.create.open.PVOpenSetActivity;
import com.norlarix.app.onboarding.PVOnboardingActivity;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.analytics.AnalyticsTracker;

public class PVInspirationCreateActivity extends BaseDrawerActivity {

    /**
     * Set once in onCreate from the per-user onboarding state and read by resolveCurrentSection.
     */
    private boolean showCameraPromo = false;

    /**
     * Returns a private preferences file with a fixed name, reached through the application
     * instance so callers need no Context of their own.
     */
    public static SharedPreferences getInspirationPreferences() {
        return PVApplication.getInstance().getSharedPreferences("INSPIRATION_PREFERENCE", Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(getString(R.string.create));

        // The onboarding key appends the current user id, so each account has its own tooltip
        // state. It must be evaluated before resolveCurrentSection, which reads showCameraPromo.
        showCameraPromo = ViewUtils2.buildOnboarding("ONBOARDING_CAMERA_PROMO_TOOLTIP" + AccountSession.getCurrentUserId()).shouldShow();

        resolveCurrentSection();

        // The tabs fragment is only added after the login check succeeds; a user who is not logged
        // in is sent to onboarding instead.
        AccountSession.requireLogin(this, new PVActionBarActivity.LoginCallback() {
            @Override
            public void onLoggedIn() {
                InspirationTabsFragment fragment = null;
                // After a configuration change the fragment manager may already hold the tabs
                // fragment, so it is looked up by tag first; this avoids adding a second copy on
                // top of it.
                if (savedInstanceState != null) {
                    fragment = (InspirationTabsFragment) findFragmentByTag("PVInspirationFragment");
                }

                if (fragment == null) {
                    fragment = new InspirationTabsFragment();
                    addFragment(fragment, "PVInspirationFragment");
                }
            }

            @Override
            public void onNotLoggedIn() {
                startActivityOfClass(PVOnboardingActivity.class);
            }
        });
    }

    @Override
    protected Section getNavigationSection() {
        return Section.CREATE;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.collapsing_home_activity;
    }

    @Override
    protected int getNavigationItemId() {
        return R.id.navigation_item_create;
    }

    /**
     * Every view lookup may return null when the inflated layout lacks that id, so each listener
     * and the tooltip anchor are used only behind a null check.
     */
    private void resolveCurrentSection() {
        final View layoutOpenDraft = findViewById(R.id.inspiration_menu_open_draft_small_layout);
        final View layoutBlankCanvas = findViewById(R.id.start_with_a_blank_canvas_layout);
        final View layoutUseAPhoto = findViewById(R.id.inspiration_menu_use_a_photo);
        final View layoutCta = findViewById(R.id.inspiration_cta_layout);
        final TextView textViewCta = (TextView) findViewById(R.id.inspiration_cta);
        final View layoutPageTabSeparator = findViewById(R.id.inspiration_tab_separator);
        if (layoutBlankCanvas != null) {
            layoutBlankCanvas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.trackClick("blank-canvas", "");
                    PVCreateActivity.openBlankCanvas(layoutBlankCanvas.getContext());
                }
            });
        }
        if (layoutOpenDraft != null) {
            layoutOpenDraft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.trackClick("open-draft", "");
                    // Opening drafts also requires login. The cast relies on the clicked view's
                    // context being this activity. On success the open-set screen starts on tab
                    // index 1; without login the click does nothing.
                    AccountSession.requireLogin((PVActionBarActivity) v.getContext(), new PVActionBarActivity.LoginCallback() {
                        @Override
                        public void onLoggedIn() {
                            PVOpenSetActivity.startWithTab(PVInspirationCreateActivity.this, 1);
                        }

                        @Override
                        public void onNotLoggedIn() {

                        }
                    });
                }
            });
        }
        if (layoutUseAPhoto != null) {
            layoutUseAPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.trackClick("create-use-a-photo", "");
                    PVCreateActivity.openWithPhoto(layoutUseAPhoto.getContext(), "inspiration-list");
                }
            });
        }

        // The tooltip uses the same per-user key checked in onCreate and is anchored below
        // layoutUseAPhoto, centered, with 100 as its delay argument.
        if (showCameraPromo) {
            addTooltip("ONBOARDING_CAMERA_PROMO_TOOLTIP" + AccountSession.getCurrentUserId(),
                    getString(R.string.camera_promo_tooltip), layoutUseAPhoto, 100,
                    com.appenguin.onboarding.ToolTip.AnimationType.FROM_MASTER_VIEW,
                    com.appenguin.onboarding.ToolTip.Gravity.CENTER,
                    com.appenguin.onboarding.ToolTip.Position.BOTTOM);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // getStickyEvent reads the latest sticky publish event without consuming it. When one
        // exists, the drawer navigates to the profile section with that event's payload.
        Events.PublishCompleteEvent event = de.greenrobot.event.EventBus.getDefault().getStickyEvent(Events.PublishCompleteEvent.class);
        if (event != null) {
            navigateTo(Section.PROFILE, event.payload);
        }
    }

    /* (non-Javadoc)
     * @see com.norlarix.app.baseUI.activity.BaseDrawerActivity#getPageNamePrefix()
     */
    @Override
    public String getPageNamePrefix() {
        return "inspiration-create";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1025 is acted on, and only when the result carries an intent with
        // extras; every other code falls through to default.
        switch (requestCode) {
            case 1025:
                if (data != null) {
                    Bundle bundle = data.getExtras();

                    if (bundle != null) {
                        Intent intent = new Intent(this, PVCreateActivity.class);
                        Bundle bundleParameters = new Bundle();

                        // The chosen key is copied under the create activity's own extra name. A
                        // null key still starts PVCreateActivity, just without that extra.
                        String chosenEntityKey = bundle.getString("ENTITY_GRID_CHOSEN_ENTITY_KEY");

                        if (chosenEntityKey != null) {
                            bundleParameters.putString("CREATE_ACTIVITY_OPEN_WITH_ENTITY_GRID_CHOSEN_ENTITY_KEY", chosenEntityKey);
                        }

                        intent.putExtras(bundleParameters);
                        startActivity(intent);
                    }
                }
                break;
            default:
                break;
        }
    }
}
