/*
 * Shares an entity through the app's own message dialog. It is offered only to a logged-in user
 * and only for a Thing, SetModel, Collection2, Contest or Group. share combines the entity's share
 * message with its http share URL and hands the joined text and both parts to
 * PVSubActionActivity.startMessageDialog.
 */
package com.norlarix.model.share;

import android.graphics.drawable.Drawable;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.app.baseUI.activity.PVSubActionActivity;
import com.norlarix.model.Collection2;
import com.norlarix.model.Contest;
import com.norlarix.model.Entity;
import com.norlarix.model.Group;
import com.norlarix.model.SetModel;
import com.norlarix.model.Thing;
import com.norlarix.utils.AccountSession;

public class ChooserShareAction extends ShareTarget {

    public ChooserShareAction(String name, String label) {
        super(name, label, 0);
    }

    @Override
    public boolean canShare(Entity entity) {
        return AccountSession.isLoggedIn()
                && (entity instanceof Thing
                        || entity instanceof SetModel
                        || entity instanceof Collection2
                        || entity instanceof Contest
                        || entity instanceof Group);
    }

    @Override
    public void share(PVActionBarActivity activity, Entity entity) {
        String message = entity.getShareMessage(true);
        String url = getShareUrl(entity);
        // The first argument joins the two with one space, so a message of Look at this and a URL
        // U give Look at this U; message and url are also passed on separately.
        PVSubActionActivity.startMessageDialog(activity, message + " " + url, message, url, true);
    }

    @Override
    public Drawable getIcon() {
        return PVApplication.getInstance().getResources().getDrawable(R.drawable.ic_launcher_norlarix);
    }

    @Override
    public String getShareUrl(Entity entity) {
        return buildShareUrl(entity, "http");
    }
}
