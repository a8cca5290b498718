/*
 * Shares an entity's http share link through the Facebook share dialog. canShare offers this
 * target only when the installed Facebook app can present that dialog and the entity is a thing,
 * set or collection. share then builds the dialog on the given activity and presents it.
 */
package com.norlarix.model.share;

import com.facebook.widget.FacebookDialog;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.model.Collection2;
import com.norlarix.model.Entity;
import com.norlarix.model.SetModel;
import com.norlarix.model.Thing;

/**
 * Facebook share target using the Facebook share dialog
 *
 */
public class FacebookShareTarget extends ShareTarget {

    public FacebookShareTarget(String name, String label, int iconResId) {
        super(name, label, iconResId);
    }

    @Override
    public boolean canShare(Entity entity) {
        return FacebookDialog.canPresentShareDialog(PVApplication.getInstance(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)
                && (entity instanceof Thing || entity instanceof SetModel || entity instanceof Collection2);
    }

    @Override
    public void share(final PVActionBarActivity activity, Entity entity) {
        FacebookDialog shareDialog = null;
        // The dialog carries only the link, and the link names this target as its service.
        shareDialog = new FacebookDialog.ShareDialogBuilder(activity).setLink(getShareUrl(entity)).build();

        shareDialog.present();
    }

    @Override
    public String getShareUrl(Entity entity) {
        return buildShareUrl(entity, "http");
    }
}
