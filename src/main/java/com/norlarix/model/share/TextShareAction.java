/*
 * Shares an entity by opening an SMS containing its share message and its http share URL, joined
 * by one space. It is offered only to a logged-in user and only for a Thing, SetModel or
 * Collection2.
 */
package com.norlarix.model.share;

import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.model.Collection2;
import com.norlarix.model.Entity;
import com.norlarix.model.SetModel;
import com.norlarix.model.Thing;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.ViewUtils;

public class TextShareAction extends ShareTarget {
    public TextShareAction(String name, String label) {
        super(name, label, 0);
    }

    @Override
    public boolean canShare(Entity entity) {
        return AccountSession.isLoggedIn()
                && (entity instanceof Thing || entity instanceof SetModel || entity instanceof Collection2);
    }

    @Override
    public void share(PVActionBarActivity activity, Entity entity) {
        // The empty first argument is passed through as is to ViewUtils.sendSms as the number.
        ViewUtils.sendSms("", activity, entity.getShareMessage(true) + " " + getShareUrl(entity));
    }

    /**
     * The URL is built with the http scheme, as in every other share target in this package.
     */
    @Override
    public String getShareUrl(Entity entity) {
        return buildShareUrl(entity, "http");
    }
}
