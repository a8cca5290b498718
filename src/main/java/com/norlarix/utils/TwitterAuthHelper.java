/*
 * Runs Twitter sign-in through the backend's OAuth flow. start builds an "oauth.request" URL whose
 * "done" target is the custom callbackUrl and shows it in an OAuthDialog. onDismiss then reads the
 * URI the dialog captured. A result whose login is zero or less carries the Twitter account
 * fields, which are packed into JSON and handed to a new TwitterRegisterFragment. Every other
 * outcome reports onCancel on the optional LoginCallback, which must be set before the dialog
 * closes for that report to arrive.
 */
package com.norlarix.utils;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.norlarix.app.auth.TwitterRegisterFragment;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.widgets.OAuthDialog;
import com.norlarix.app.external_share.PVExternalShareActivity;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class TwitterAuthHelper implements DialogInterface.OnDismissListener
{
   private static String scheme = "x-oauthflow-chargepoint";
   private static String callbackPath = "callback";
   /**
    * Built from scheme and path. The dialog watches for this URL, and onDismiss checks the scheme
    * part of its result.
    */
   private static String callbackUrl = scheme + "://" + callbackPath;

   /**
    * Replaced on each start. onDismiss reads this field rather than its own argument.
    */
   private OAuthDialog dialog;
   private PVActionBarActivity activity;
   private LoginCallback callback;

   public TwitterAuthHelper(PVActionBarActivity activity)
   {
      this.activity = activity;
   }


   public void start()
   {
      Map<String, Object> requestParams = new HashMap<String, Object>();
      requestParams.put("service", "twitter");
      requestParams.put("done", callbackUrl);
      requestParams.put("twitter_connect", 1);
      requestParams.put("signin", 0);
      requestParams.put(".out", "html_mobile");
      String url = UrlBuilder.buildDefaultUrl("oauth.request", requestParams).toString();

      Logger.infoCaller("Popping a browser with the authorize URL : " + url);

      dialog = new OAuthDialog(activity, url, callbackUrl);
      dialog.setOnDismissListener(this);
      dialog.show();
   }

   @Override
   public void onDismiss(DialogInterface dialog)
   {

      // A null result means the dialog closed without reaching the callback URL, which is treated
      // as the user cancelling.
      Uri resultUri = this.dialog.getResultUri();

      // user canceled login
      if (resultUri == null)
      {
         if(callback != null)
         {
            callback.onCancel();
         }
         return;

      }

      // A result with another scheme returns without notifying the callback.
      if (resultUri == null || !resultUri.getScheme().equals(scheme))
      {
         return;
      }

      Logger.infoCaller("Callback received");

      String login = resultUri.getQueryParameter("login");

      // A missing or empty login value, or a positive one, goes to the cancel branch.
      if (!TextUtils.isEmpty(login) && Integer.parseInt(login) <= 0)
      {
         JsonObject jsonObject = new JsonObject();
         // Each field is copied under the same name from the callback URI's query string.
         jsonObject.putString("name", resultUri.getQueryParameter("name"));
         jsonObject.putString("access_token", resultUri.getQueryParameter("access_token"));
         jsonObject.putString("twitter_id", resultUri.getQueryParameter("twitter_id"));
         jsonObject.putString("twitter_name", resultUri.getQueryParameter("twitter_name"));
         jsonObject.putString("screen_name", resultUri.getQueryParameter("screen_name"));

         showFragment(jsonObject.toString());
      }
      else
      {
         if(callback != null)
         {
            callback.onCancel();
         }
      }
   }

   /**
    * The payload travels in the fragment's arguments under "PAYLOAD_KEY".
    */
   protected void showFragment(String payload)
   {
      Fragment newFragment = new TwitterRegisterFragment();
      Bundle args = new Bundle();
      args.putString("PAYLOAD_KEY", payload);
      newFragment.setArguments(args);

      //if the parent activity is PVExternalShareActivity, then close the auth dialog fragment
      if(activity instanceof PVExternalShareActivity)
      {
         Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("PVAuthDialogFragment");
         if (fragment != null)
         {
            ((DialogFragment) fragment).dismiss();
         }
      }

      activity.showFragment(newFragment);
   }

   public void setCallback(LoginCallback callback)
   {
      this.callback = callback;
   }

   public interface LoginCallback
   {
      void onCancel();
   }

   /**
    * A ProfileRefreshEvent tagged "TWITTER_REGISTER_FRAGMENT" also ends the flow through onCancel.
    */
   public void onEventMainThread(Events.ProfileRefreshEvent event)
   {
      if(event.tag.equals("TWITTER_REGISTER_FRAGMENT"))
      {
         if(callback != null)
         {
            callback.onCancel();
         }
      }
   }
}
