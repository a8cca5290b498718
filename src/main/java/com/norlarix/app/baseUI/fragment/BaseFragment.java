/*
 * A DialogFragment base that can run embedded in an activity or be shown as a dialog, and that
 * ties each instance to the event bus, the request queue and page-view tracking. onCreate
 * registers with the default EventBus and reads the title argument. onCreateView inflates the
 * subclass layout and sets up the dialog when one exists, and onActivityCreated then passes that
 * view to initViews. onDestroy unregisters and cancels this fragment's requests. On resume a page
 * view is reported through onTriggered, unless a Callback fragment is found among the children or
 * above this one in the activity's fragment list.
 */
package com.norlarix.app.baseUI.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.callback.Callback;
import com.norlarix.utils.Logger;
import com.norlarix.utils.events.DataEvent;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.analytics.AnalyticsTracker;

import java.util.List;

public abstract class BaseFragment extends DialogFragment implements Callback {
	protected String title;

	/**
	 * Embedded means no dialog was created, so the fragment was added as a normal fragment rather
	 * than shown with show().
	 */
	public boolean isEmbedded() {
		return getDialog() == null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initViews receives getView(), so subclasses see the layout already inflated by
		// onCreateView.
		initViews(getView(), savedInstanceState);
	}

	protected int getActionBarMode() {
		// This value goes to setFabMenu in onStart; subclasses return another mode to change the
		// host's floating menu.
		return View.NO_ID;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		de.greenrobot.event.EventBus.getDefault().unregister(this);
		// cancelAll(this) drops pending queue requests whose tag is this fragment.
		PVApplication.getRequestQueue(getActivity()).cancelAll(this);
	}

	public void onFragmentStarted() {

	}

	public String getPageName() {
		return "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registering here and unregistering in onDestroy lets the onEvent handlers receive events
		// for the whole life of the instance.
		de.greenrobot.event.EventBus.getDefault().register(this);
		Bundle args = getArguments();
		if (args != null) {
			title = args.getString("FRAGMENT_TITLE_KEY");
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Every dismissal reports true to onDialogClosed.
		onDialogClosed(true);
	}

	protected void onDialogClosed(boolean triggered) {
		Logger.debugCaller("fragment closed");
	}

	@Override
	public void onStart() {
		super.onStart();
		((PVActionBarActivity) getActivity()).setFabMenu(getActionBarMode());
		onFragmentStarted();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(getLayoutId(), container, false);
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.setCancelable(true);
			// requestFeature has to come before the dialog's content is set, which is why it runs
			// during onCreateView.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		// A clickable root consumes touches, so taps do not fall through to views beneath the
		// fragment.
		v.setClickable(true);
		return v;
	}


	abstract protected int getLayoutId();

	//overrides of initViews will do their work starting with getView from onActivityCreated
	abstract protected void initViews(View v, Bundle savedInstanceState);

	@Override
	public void onResume() {
		super.onResume();
		boolean triggered = false;
		List<Fragment> active = getChildFragmentManager().getFragments();
		if (active != null) {
			// Any child fragment that implements Callback suppresses this fragment's page view.
			for (int i = active.size() - 1; i >= 0; i--) {
				Fragment fragment = active.get(i);
				if (fragment instanceof Callback) {
					triggered = true;
					break;
				}
			}
		}

		if(!triggered) {
			// a callback fragment above this one only counts once this fragment is found in the list
			boolean callbackAbove = false;
			active = getActivity().getSupportFragmentManager().getFragments();
			if (active != null) {
				for (int i = active.size() - 1; i >= 0; i--) {
					Fragment fragment = active.get(i);
					// The list is scanned from the top. With [A, this, B] and B a Callback, B is
					// seen first, then this, so triggered is true and nothing is tracked. With [B,
					// this], this is reached first and tracking proceeds. If this is not in the
					// list at all, triggered stays false.
					if (fragment == this) {
						triggered = callbackAbove;
						break;
					} else if (fragment instanceof Callback) {
						callbackAbove = true;
					}
				}
			}
		}

		if (!triggered) {
			onTriggered();
		}
	}

	@Override
	public void onTriggered() {
		String pageName = getPageName();
		// The default empty page name skips tracking. With prefix "Shop" and page "profile", the
		// tracked name is "Shop profile".
		if (!TextUtils.isEmpty(pageName)) {
			FragmentActivity activity = getActivity();
			if (activity instanceof PVActionBarActivity) {
				String prefix = ((PVActionBarActivity) activity).getPageNamePrefix();
				AnalyticsTracker.trackPageView(!TextUtils.isEmpty(prefix) ? prefix + " " + pageName : pageName);
			}
		}
	}

	public void showLoading(final boolean cancelable) {
		// Posting defers the work to a later pass of the current thread's looper, so the activity
		// is looked up at run time and may by then be null.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				PVActionBarActivity hostingActivity = (PVActionBarActivity) getActivity();
				if (hostingActivity != null) {
					hostingActivity.showLoadingDialog("", cancelable);
				}
			}
		});
	}

	public void hideLoading() {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				PVActionBarActivity hostingActivity = (PVActionBarActivity) getActivity();
				if (hostingActivity != null) {
					hostingActivity.hideLoading();
				}
			}
		});
	}

	/**
	 * Override this in implementing classes to receive data events.
	 */
	public void onEvent(final DataEvent event) {

	}

	public void onEventMainThread(final Events.ExperimentsChangedEvent event) {

	}

	public String getClassName() {

		return this.getClass().getName();
	}

	public void showMessage(String title, String message) {
		PVActionBarActivity hostingActivity = (PVActionBarActivity) getActivity();
		if (hostingActivity != null) {
			hostingActivity.showAlert(title, message);
		} else {
			// When detached, only the message is shown, as a long toast on the application
			// context.
			Toast.makeText(PVApplication.getInstance().getApplicationContext(), message, Toast.LENGTH_LONG).show();
		}
	}


	public boolean handleBack() {
		// The default reports that back presses are not handled.
		return false;
	}
}
