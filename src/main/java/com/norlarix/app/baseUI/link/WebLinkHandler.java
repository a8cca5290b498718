/*
 * Opens URLs from a TextView in PVWebViewActivity when a link matching UrlBuilder.emptyPattern is
 * clicked or long-clicked. It needs an Activity rather than a plain Context, holds it weakly, and
 * linkify registers one fresh handler for both callbacks.
 */
package com.norlarix.app.baseUI.link;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.norlarix.app.baseUI.activity.PVWebViewActivity;

import java.lang.ref.WeakReference;

public class WebLinkHandler implements com.klinker.android.link_builder.Link.OnClickListener, com.klinker.android.link_builder.Link.OnLongClickListener {
    private final WeakReference<? extends Activity> activityRef;

    public WebLinkHandler(Activity activity) {
        Preconditions.checkNotNull(activity);
        activityRef = new WeakReference<>(activity);
    }

    private void openUrl(String url) {
        final Activity activity = activityRef.get();
        // A collected activity or an empty URL ends the call without launching anything.
        if (null == activity || TextUtils.isEmpty(url)) {
            return;
        }
        // The same URL is passed for both string parameters of launch.
        PVWebViewActivity.launch(activity, url, url, true);
    }

    @Override
    public void onClick(String s) {
        openUrl(s);
    }

    @Override
    public void onLongClick(String s) {
        openUrl(s);
    }

    /**
     * Both arguments are checked first, so a null activity or view throws NullPointerException
     * before any link is added.
     */
    public static void linkify(Activity activity, TextView textView) {
        Preconditions.checkNotNull(activity);
        Preconditions.checkNotNull(textView);
        WebLinkHandler listener = new WebLinkHandler(activity);
        com.klinker.android.link_builder.LinkBuilder.on(textView)
                .addLink(new com.klinker.android.link_builder.Link(com.norlarix.utils.UrlBuilder.emptyPattern)
                        .setOnClickListener((com.klinker.android.link_builder.Link.OnClickListener) listener)
                        .setOnLongClickListener((com.klinker.android.link_builder.Link.OnLongClickListener) listener)).build();
    }

}
