/*
 * Hosts the onboarding topic list fragment under one tag, reusing it after a restore and adding a
 * new one otherwise, with the action bar hidden. Each resume looks for a sticky publish-complete
 * event. If one is found, it opens top picks with the event's topic and removes the event, so the
 * event is handled once; if not, it logs onboarding as skipped. Back press clears the create
 * screen's stored preferences after the default handling.
 */
package com.norlarix.app.onboarding;

import android.content.Intent;
import android.os.Bundle;

import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.fragment.ActionBarFragment;
import com.norlarix.app.create.PVCreateActivity;
import com.norlarix.app.top_picks.PVTopPicksActivity;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.events.Events;

import de.greenrobot.event.EventBus;

public class PVOnboardingTopicActivity extends PVActionBarActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		OnboardingTopicsFragment topicsFragment = null;

		/*
		 * if restoring, retrieve the fragment and reload topics
		 */
		if (savedInstanceState != null) {
			// This tag must match the one passed to addFragment and looked up in onNewIntent.
			topicsFragment = (OnboardingTopicsFragment) findFragmentByTag("PVOnboardingTopicListFragment");

			if (topicsFragment != null) {
				topicsFragment.reloadTopics();
			}
		}

		/*
		 * if creating fresh, add the topic list fragment
		 */
		if (topicsFragment == null) {
			topicsFragment = OnboardingTopicsFragment.newInstance();

			addFragment(topicsFragment, "PVOnboardingTopicListFragment");
		}

		if (actionBar != null) {
			actionBar.hide();
		}

	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		final ActionBarFragment actionBarFragment = (ActionBarFragment) findFragmentByTag("PVOnboardingTopicListFragment");

		// The instanceof check also covers a missing fragment.
		if (actionBarFragment instanceof OnboardingTopicsFragment) {
			((OnboardingTopicsFragment) actionBarFragment).reloadTopics();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		PVCreateActivity.clearPreferences();

	}

	@Override
	protected void onResume() {
		super.onResume();

		/*
		 * handles event for interest selection
		 */
		final Events.PublishCompleteEvent topicEvent = EventBus.getDefault().getStickyEvent(Events.PublishCompleteEvent.class);
		if (topicEvent != null) {
			startActivityWithBundle(PVTopPicksActivity.class, topicEvent.topic);
			EventBus.getDefault().removeStickyEvent(Events.PublishCompleteEvent.class);
		} else {
			// This runs on every resume without the event, including the first.
			AnalyticsTracker.trackOnboardingSkipped();
		}
	}

	@Override
	public String getPageNamePrefix() {
		return "onboarding-topic";
	}
}
