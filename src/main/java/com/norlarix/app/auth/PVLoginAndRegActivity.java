/*
 * Shows the login and registration screen in portrait only, with the up button enabled. onCreate
 * inflates the shared single-frame layout, registers a LoginAndRegCallback bound to this activity,
 * and then places a LoginAndRegFragment into the content frame.
 */
package com.norlarix.app.auth;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.norlarix.R;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;

public class PVLoginAndRegActivity extends PVActionBarActivity {

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // only portrait mode
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

      // setup the action bar for this activity
      actionBar.setDisplayHomeAsUpEnabled(true);

      // The layout has to be set before setupFragments runs, because the fragment transaction
      // targets R.id.content_frame from this layout.
      setContentView(R.layout.default_activity);
      // get ready for the fragments...
      setupFragments();

   }

   // ----------------------------------------------
   private void setupFragments() {
      // The callback is registered before the transaction is committed, so it is already set on
      // the activity when the fragment attaches.
      LoginAndRegCallback loginFrag = new LoginAndRegCallback(this);
      this.setCallback(loginFrag);

      LoginAndRegFragment regFragment = new LoginAndRegFragment();
      android.support.v4.app.FragmentManager fragmentManager = this.getSupportFragmentManager();
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      // replace, not add, removes any fragment the framework restored into content_frame, so the
      // frame holds one login fragment after recreation.
      fragmentTransaction.replace(R.id.content_frame, regFragment);
      /** Committing your changes */
      fragmentTransaction.commit();
   }

   // ----------------------------------------------
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
   }

}
