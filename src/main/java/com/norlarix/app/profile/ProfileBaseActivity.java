/*
 * Shared options menu for profile-area activities, covering search, compose, logout, version info,
 * and web pages for terms, privacy and help. onCreateOptionsMenu inflates the full menu, and
 * onPrepareOptionsMenu hides compose outside PVMessageActivity and logout outside
 * PVUserProfileActivity. Logout goes through a confirmation dialog whose button press comes back
 * to this activity's onClick. The positive button signs out and restarts at onboarding; any other
 * button calls onLogoutCancelled.
 */
package com.norlarix.app.profile;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.BaseDrawerActivity;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.app.baseUI.activity.PVWebViewActivity;
import com.norlarix.app.onboarding.PVOnboardingActivity;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.DeviceInfo;
import com.norlarix.utils.Logger;
import com.norlarix.utils.ViewUtils;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.json.JsonObject;

public abstract class ProfileBaseActivity extends BaseDrawerActivity implements DialogInterface.OnClickListener {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every listed id counts as handled; ids not listed fall to the drawer base through the
        // default case.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_search:
                //analytics tracking
                AnalyticsTracker.trackSrpStart("profile");
                PVSubActionActivity.startSearch(this);
                break;
            case R.id.action_compose:
                // Opens the message dialog with the new_message string as its title and empty
                // content.
                PVSubActionActivity.startMessageDialog(this, "", ViewUtils.getString(R.string.new_message), "", false);
                break;
            case R.id.action_logout:
                // This activity is passed as the dialog listener, so the answer arrives in onClick
                // below.
                showAlertDialog(getString(R.string.logout), getString(R.string.logout_confrim), R.string.logout, R.string.cancel, true, true, this);
                break;
            case R.id.action_version:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Shows the app's version name and version code in one cancelable dialog that also
                // closes on an outside touch.
                String message = String.format("v.%s Version Code(%s)", DeviceInfo.getAppVersionName(), DeviceInfo.getAppVersionCode());
                builder.setMessage(message).setCancelable(true);
                final AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                // Alongside the dialog, a reload request is issued. Success marks the application
                // visible, and failure is only logged.
                JsonObjectRequest.reload(new Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject jsonObject) {
                        PVApplication.getInstance().setVisible(true);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.errorCaller(error);
                    }
                });
                break;
            case R.id.action_terms_of_service:
                PVWebViewActivity.launch(this, getString(R.string.term_of_service_link), getString(R.string.term_of_service), true);
                break;
            case R.id.action_privacy_policy:
                PVWebViewActivity.launch(this, getString(R.string.privacy_policy_link), getString(R.string.privacy_policy), true);
                break;
            case R.id.action_help:
                PVWebViewActivity.launch(this, getString(R.string.help_link), getString(R.string.help), true);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.user_profile_page_menus, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem composeMessage = menu.findItem(R.id.action_compose);
        if (composeMessage != null) {
            // Visibility depends on the runtime type of the activity, so one menu resource serves
            // every subclass.
            composeMessage.setVisible(this instanceof PVMessageActivity);
        }
        MenuItem logout = menu.findItem(R.id.action_logout);
        if (logout != null) {
            logout.setVisible(this instanceof PVUserProfileActivity);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button logs out; the negative, neutral and any other button go to
        // onLogoutCancelled. The session is cleared before the activities are finished and
        // onboarding is started.
        if (which == AlertDialog.BUTTON_POSITIVE) {
            AccountSession.logout();
            finishAll();
            startActivityOfClass(PVOnboardingActivity.class);
        } else {
            onLogoutCancelled();
        }
    }
}
