/*
 * launch packs the URL, the title and the user-agent choice into intent extras. onCreate hands
 * those extras unchanged to a WebFragment added under the tag PVWebFragment, and onBackPressed
 * finds it by that same tag so it can handle back first.
 */
package com.norlarix.app.baseUI.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norlarix.app.baseUI.fragment.WebFragment;

/**
 * Shows a web page in WebFragment, which reads the extras (URL, ACTIONBAR_TITLE_KEY,
 * USE_DEFAULT_USER_AGENT) as its arguments. Back goes back in the page's history first.
 */
public class PVWebViewActivity extends PVActionBarActivity {

    /** Opens url titled title; useDefaultUserAgent leaves the app's name out of the user agent. */
    public static void launch(Context context, String url, String title, boolean useDefaultUserAgent) {
        Intent intent = new Intent(context, PVWebViewActivity.class);
        intent.putExtra("URL", url);
        intent.putExtra("ACTIONBAR_TITLE_KEY", title);
        intent.putExtra("USE_DEFAULT_USER_AGENT", useDefaultUserAgent);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Only on a fresh start: after recreation the fragment manager restores the fragment and
        // its arguments, and adding another would duplicate it.
        if (savedInstanceState == null) {
            WebFragment fragment = new WebFragment();
            fragment.setArguments(getIntent().getExtras());
            addFragment(fragment, "PVWebFragment");
        }
    }

    @Override
    public void onBackPressed() {
        WebFragment fragment = (WebFragment) findFragmentByTag("PVWebFragment");
        // With no fragment under the tag, or when the fragment does not consume back, the default
        // back behavior runs.
        if (fragment == null || !fragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public String getPageNamePrefix() {
        return "webview";
    }
}
