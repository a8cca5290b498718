/*
 * Base for pages shown as sub-pages, with a title in the action bar and back navigation that pops
 * the fragment back stack. onCreate takes the title from a "title" argument, and onActivityCreated
 * finds a title view in the activity. When getActionBarLayoutId is non-zero, onCreateOptionsMenu
 * installs a custom action-bar view and moves the title to the view inside it.
 * onPrepareOptionsMenu clears the menu on every pass, and destroying the menu calls onSubPageReset
 * only when a custom layout is in use.
 */
package com.norlarix.app.baseUI.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.utils.ViewUtils;

public abstract class SubPageFragment extends ActionBarFragment implements View.OnClickListener {

	protected String subPageTitle;
	/**
	 * Holds the activity's title view at first, then the one inside the custom action-bar view
	 * once onCreateOptionsMenu finds it.
	 */
	private TextView titleView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle data = getArguments();
		if (data != null && data.containsKey("title")) {
			subPageTitle = data.getString("title");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		titleView = (TextView) getActivity().findViewById(R.id.sub_page_actionbar_title);
	}

	@Override
	protected void initViews(View rootView, Bundle savedInstanceState) {
		// Skipped when no title was given or no title view exists yet.
		if (!TextUtils.isEmpty(subPageTitle) && titleView != null) {
			titleView.setText(subPageTitle);
		}
	}

	@Override
	public boolean handleBack() {
		final PVActionBarActivity activity = (PVActionBarActivity) getActivity();
		// The keyboard is hidden before the back stack is popped.
		ViewUtils.hideKeyboard((Activity) activity);
		if (activity != null) {
			// popBackStackImmediate pops synchronously, so the previous fragment is back before
			// this method returns.
			activity.getSupportFragmentManager().popBackStackImmediate();
		}
		// Always reports the back press as handled, even with no activity attached.
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Subclasses returning 0 leave the menu and action bar as the base class set them.
		if (getActionBarLayoutId() != 0) {
			menu.clear();
			showMenu();
			// The custom-view flag is ORed into the existing display options so other flags
			// survive, and the built-in title is turned off so that only the custom view shows
			// one.
			actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setDisplayShowTitleEnabled(false);
			LayoutInflater inflator = (LayoutInflater) PVApplication.getInstance()
				.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			actionBar.setCustomView(inflator.inflate(getActionBarLayoutId(), null),
				new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
			TextView criterion = (TextView) actionBar.getCustomView().findViewById(R.id.sub_page_actionbar_title);
			if (criterion != null) {
				titleView = criterion;
				titleView.setText(subPageTitle);
			}
			// Re-applies the title on a later message, after the custom view has been installed.
			updateTitle();
		}
	}

	/**
	 * Default custom action-bar layout; returning 0 skips the custom bar and the onSubPageReset
	 * call.
	 */
	protected int getActionBarLayoutId() {
		return R.layout.sub_page_action_bar;
	}

	@Override
	public void onClick(View v) {}

	protected void goBack() {
		handleBack();
	}

	public void updateTitle() {
		// new Handler() binds to the calling thread's looper, so this must be called on a looper
		// thread, and the title write runs after the current message finishes.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				if (titleView != null) {
					titleView.setText(subPageTitle);
				}
			}
		});
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Clears all items on every prepare, so sub-pages show no menu items.
		menu.clear();
	}

	@Override
	public void onDestroyOptionsMenu() {
		super.onDestroyOptionsMenu();
		if (getActionBarLayoutId() != 0) {
			onSubPageReset();
		}
	}
}
