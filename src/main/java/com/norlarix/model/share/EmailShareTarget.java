/*
 * Sends an entity by email through one resolved mail app, chosen by its package and component.
 * share shows progress, loads the entity image, and passes the image uri to sendWithUri, or null
 * if loading fails; sendWithUri builds an ACTION_SEND intent with a subject and an HTML body. The
 * gmail target gets a body with a link to the share url and a clipped description. Other apps get
 * plain lines, with a url first requested from the entity for this service. Progress is hidden
 * only after the mail app has been started.
 */
package com.norlarix.model.share;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.activity.PVActionBarActivity;
import com.norlarix.model.Collection2;
import com.norlarix.model.Entity;
import com.norlarix.model.SetModel;
import com.norlarix.model.Thing;
import com.norlarix.model.User;
import com.norlarix.utils.imagecache.ImageLoader;

/**
 * Share target to send emails via a resolved email application
 *
 */
public class EmailShareTarget extends ShareTarget {

    /**
     * The activity found by the package query; it supplies the package, the component and the icon
     * for this target.
     */
    private final ResolveInfo resolveInfo;
    private final boolean isGmail;

    public EmailShareTarget(final String name, final String label, ResolveInfo resolveInfo) {
        super(name, label, 0);
        this.resolveInfo = resolveInfo;
        // resolveTarget passes the mapped target name, 'email' or 'gmail', so only the package
        // mapped to 'gmail' gets the HTML link body.
        if ("gmail".equals(name)) {
            isGmail = true;
        } else {
            isGmail = false;
        }
    }

    @Override
    public boolean canShare(Entity entity) {
        return entity instanceof Thing
                || entity instanceof SetModel
                || entity instanceof Collection2;
    }

    @Override
    public void share(final PVActionBarActivity activity, final Entity entity) {
        // Progress stays visible through the image load and, for non-gmail apps, through the
        // service url request; sendWithUri hides it.
        activity.showProgress();
        ImageLoader.loadImage(entity, ImageLoader.getCurrentSizePx(), new ImageLoader.LoadListener() {
            @Override
            public void onSuccess(Uri uri) {
                sendWithUri(activity, entity, uri);
            }

            @Override
            public void onFailure() {
                // A failed image load still sends the mail, just without an attachment.
                sendWithUri(activity, entity, null);
            }
        });
    }

    @Override
    public Drawable getIcon() {
        return PVApplication.getInstance().getPackageManager().getApplicationIcon(resolveInfo.activityInfo.applicationInfo);
    }

    @Override
    public String getShareUrl(Entity entity) {
        return buildShareUrl(entity, "http");
    }

    private void sendWithUri(final PVActionBarActivity activity, final Entity entity, Uri uri) {
        // Final so that the service-url callback below can still add the body text and start the
        // intent.
        final Intent emailIntent = new Intent();
        if (uri != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        // Example: an entity labelled Red Dress gives the subject '<app name>: Red Dress'.
        final String subject = String.format("%s: %s", PVApplication.getInstance().getString(R.string.app_name), entity.getLabel());
        // Setting both the component and the package sends the intent directly to the resolved
        // mail activity rather than to a chooser.
        emailIntent.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name));
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.setPackage(resolveInfo.activityInfo.packageName);
        if (isGmail) {
            // gmail gets an HTML message with links
            StringBuilder body = new StringBuilder();
            body.append("Hi,<br>");
            body.append("<br/>");
            body.append("I saw this on Stylefolio!<br/>");
            body.append("<br/>");
            body.append("<a href='").append(getShareUrl(entity)).append("'>").append(entity.getLabel()).append("</a>");
            String description = null;
            // Only sets add the creator's name, and only when a creator is known; sets and things
            // supply a description, while collections get none.
            if (entity instanceof SetModel) {
                User setOwner = ((SetModel) entity).getCreator();
                if (setOwner != null) {
                    body.append(" by ").append(setOwner.getLabel()).append(".");
                }
                description = ((SetModel) entity).getDescription();
            }
            // For a Thing, its own description is shown.
            if (entity instanceof Thing) {
                description = ((Thing) entity).getDescription();
            }

            if (!TextUtils.isEmpty(description)) {
                // Descriptions longer than 120 characters are cut to their first 100 plus '...'. A
                // 150-character text becomes 103 characters, while one of exactly 120 stays whole.
                if (description.length() > 120) {
                    description = description.substring(0, 100) + "...";
                }
                body.append("<br>").append(description);
            }

            body.append("<br/>");
            body.append("<br/>");
            body.append("______________________________");
            body.append("<br/>");
            body.append("<br/>");
            body.append("<a href='").append("http://www.stylefolio.example/android").append("?.mid=" + "androidemail").append("'>Get the Stylefolio Android App</a>");
            body.append("<br/>");
            body.append("<br/>");
            body.append("<a href='").append("http://www.stylefolio.example/ios").append("?.mid=" + "androidemail").append("'>Get the Stylefolio iOS App</a>");
            body.append("<br/>");
            body.append("<br/>");
            // Html.fromHtml turns the markup into styled text, so the br tags become line breaks
            // and the anchors become links.
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body.toString()));
            activity.startActivity(emailIntent);
            activity.hideProgress();
        } else {
            // other email apps get the url requested for this service from the entity
            StringBuilder textMessage = new StringBuilder();
            textMessage.append("Hi,<br>");
            textMessage.append("<br/>");
            textMessage.append("I saw this on Stylefolio!<br/>");
            textMessage.append("<br/>");
            textMessage.append(entity.getLabel());

            if (entity instanceof SetModel) {
                User setOwner = ((SetModel) entity).getCreator();
                if (setOwner != null) {
                    textMessage.append(" by ").append(setOwner.getLabel()).append(".");
                }
            }

            // The url for this service name is fetched asynchronously, so the intent is sent only
            // from the callback, once the body is complete.
            entity.requestServiceUrl(this.name, new Entity.StringCallback() {
                @Override
                public void onResult(String result) {
                    // A null or empty result falls back to the locally built http share url.
                    String resultingUrl = TextUtils.isEmpty(result) ? getShareUrl(entity) : result;
                    textMessage.append("<br/>");
                    textMessage.append(resultingUrl);
                    textMessage.append("<br/>");
                    textMessage.append("<br/>");
                    textMessage.append("______________________________");
                    textMessage.append("<br/>");
                    textMessage.append("<br/>");
                    textMessage.append("Get the Stylefolio App");
                    textMessage.append("<br/>");
                    textMessage.append("<br/>");
                    textMessage.append("For Android:");
                    textMessage.append("<br/>");
                    textMessage.append("http://go.stylefolio.example/android");
                    textMessage.append("<br/>");
                    textMessage.append("<br/>");
                    textMessage.append("For iPhone and iPad:");
                    textMessage.append("<br/>");
                    textMessage.append("http://go.stylefolio.example/ios");
                    textMessage.append("<br/>");
                    textMessage.append("<br/>");

                    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(textMessage.toString()));
                    activity.startActivity(emailIntent);
                    activity.hideProgress();
                }
            });
        }

    }
}
