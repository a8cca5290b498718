/*
 * A loading dialog with an optional message, whose settings travel through its arguments bundle.
 * newInstance packs the message, cancelability and a tag into the arguments. onCreate unpacks
 * them, keeping the field defaults when there are no arguments, then applies the dialog style and
 * cancelability. Both show overloads catch IllegalStateException and log it, so a show the
 * fragment manager refuses does not crash the caller. Cancelling posts an event carrying the tag
 * on the default EventBus, so subscribers can tell which loading operation was cancelled.
 */
package com.norlarix.app.baseUI.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlarix.R;
import com.norlarix.utils.Logger;
import com.norlarix.utils.events.Events;

import de.greenrobot.event.EventBus;

public class LoadingDialogFragment extends DialogFragment {
  /**
   * Defaults used only when no arguments bundle is present.
   */
  private boolean cancelable = true;
  private String message = "";
  private String tag = "";

  public static LoadingDialogFragment newInstance(String message, boolean cancelable, String tag) {
    LoadingDialogFragment frag = new LoadingDialogFragment();
    Bundle args = new Bundle();
    args.putBoolean("PV_DIALOG_CANCELABLE", cancelable);
    args.putString("PV_DIALOG_MESSAGE", message);
    args.putString("PV_DIALOG_TAG", tag);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View row = inflater.inflate(R.layout.loading_dialog, container, false);
    TextView messageTextView = (TextView) row.findViewById(R.id.message);
    // An empty or null message hides the text view entirely, so the dialog shows only the rest of
    // the layout.
    if(TextUtils.isEmpty(message)) {
      messageTextView.setVisibility(View.GONE);
    } else {
      messageTextView.setVisibility(View.VISIBLE);
      messageTextView.setText(message);
    }
    // The card background is applied only when there is a message; without one the layout's own
    // background stays.
    if (!TextUtils.isEmpty(message)) {
      row.setBackgroundColor(getResources().getColor(R.color.card_bg));
    }
    return row;
  }

  @Override
  public void show(FragmentManager manager, String tag) {
    try {
      super.show(manager, tag);
    } catch (IllegalStateException e) {
      Logger.errorCaller("Crashed when showing dialog");
    }
  }

  @Override
  public int show(FragmentTransaction transaction, String tag) {
    try {
      return super.show(transaction, tag);
    } catch (IllegalStateException e) {
      Logger.errorCaller("Crashed when showing dialog");
      // Returns -1 in place of a back stack entry id when the show could not happen.
      return -1;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if(args != null) {
      cancelable = args.getBoolean("PV_DIALOG_CANCELABLE", cancelable);
      // The two-argument getString returns "" when the key is missing or maps to null, so message
      // and tag are never null after this.
      message = args.getString("PV_DIALOG_MESSAGE", "");
      tag = args.getString("PV_DIALOG_TAG", "");
    }
    setStyle(DialogFragment.STYLE_NORMAL, R.style.PVLoadingFragmentStyle);
    // With cancelable false, back presses and outside touches do not cancel the dialog, so
    // onCancel and its event are not triggered that way.
    setCancelable(cancelable);
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    // Send a cancel event with the tag
    EventBus.getDefault().post(new Events.ExtractorLoadingEvent(tag));
  }
}
