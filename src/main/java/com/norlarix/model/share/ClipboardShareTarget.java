/*
 * Copies an entity's share link to the system clipboard and confirms it with a toast. canShare
 * accepts the same five entity types that buildShareUrl turns into a path, so getShareUrl gives a
 * link for every entity this target lets through.
 */
package com.norlarix.model.share;

import android.graphics.drawable.Drawable;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.model.Collection2;
import com.norlarix.model.Contest;
import com.norlarix.model.Entity;
import com.norlarix.model.Group;
import com.norlarix.model.SetModel;
import com.norlarix.model.Thing;
import com.norlarix.utils.DeviceInfo;
import com.norlarix.utils.ViewUtils;

/**
 * A share target for copying the entity share url to clipboard
 *
 */
public class ClipboardShareTarget extends ShareTarget {

    /**
     * Instantiates a new clipboard share target
     *
     * @param name  The target name
     * @param label The label
     */
    public ClipboardShareTarget(String name, String label) {
        // An icon id of 0 means no resource icon, so the base getIcon would return null; the
        // getIcon override below supplies the clipboard drawable instead.
        super(name, label, 0);
    }

    @Override
    public boolean canShare(Entity entity) {
        return entity instanceof Thing
                || entity instanceof SetModel
                || entity instanceof Collection2
                || entity instanceof Contest
                || entity instanceof Group;
    }

    @Override
    public void share(PVActionBarActivity activity, Entity entity) {
        DeviceInfo.copyToClipboard(getShareUrl(entity));
        ViewUtils.showToast(ViewUtils.getString(R.string.copied_to_clipboard), activity);
    }


    @Override
    public Drawable getIcon() {
        return PVApplication.getInstance().getResources().getDrawable(R.drawable.ic_sharing_3d464d_clipboard);
    }

    @Override
    public String getShareUrl(Entity entity) {
        // The link uses the http scheme and carries this target's name as its service parameter.
        return buildShareUrl(entity, "http");
    }
}
