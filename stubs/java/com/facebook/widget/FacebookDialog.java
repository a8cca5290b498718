// Stand-in for the Facebook SDK 3.x (FacebookDialog): the link share; it can be presented only when the Facebook app is installed, and then hands the link to that app.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class FacebookDialog {
    private static final String FACEBOOK_APP = "com.facebook.katana";

    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    private final Activity activity;
    private final String link;

    private FacebookDialog(Activity activity, String link) {
        this.activity = activity;
        this.link = link;
    }

    /**
     * Ignores features and only checks that the Facebook app is installed; the SDK also checks
     * that the app supports the dialog's protocol version.
     */
    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        try {
            context.getPackageManager().getPackageInfo(FACEBOOK_APP, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void present() {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .setPackage(FACEBOOK_APP)
                .putExtra(Intent.EXTRA_TEXT, link);
        activity.startActivity(intent);
    }

    public static class ShareDialogBuilder {
        private final Activity activity;
        private String link;

        public ShareDialogBuilder(Activity activity) {
            this.activity = activity;
        }

        public ShareDialogBuilder setLink(String link) {
            this.link = link;
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(activity, link);
        }
    }
}
