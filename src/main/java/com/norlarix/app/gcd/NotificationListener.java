/*
 * A push library NotificationFactory. createNotification reads the push's payload through
 * getPayload, picks a link from it and hands the link to newBuilder. Every notification here goes
 * through newBuilder, which points the tap at PVDeepLinkActivity. appLink builds the app's own
 * links from an action and its params, used both for push payloads and for the clipper's success
 * notification. The clipper's started, success and error notifications are built by separate
 * calls, and the success one does network I/O for its image.
 */
package com.norlarix.app.gcd;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.norlarix.AppConfig;
import com.norlarix.R;
import com.norlarix.app.deeplink.PVDeepLinkActivity;
import com.norlarix.model.Thing;
import com.norlarix.utils.Logger;
import com.norlarix.utils.analytics.AnalyticsTracker;
import com.norlarix.utils.imagecache.ImageLoader;
import com.norlarix.utils.imagecache.ImageSpec;
import com.norlarix.utils.json.JsonException;
import com.norlarix.utils.json.JsonObject;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.NotificationFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

/**
 * Builds the app's notifications: the one for a received push, whose tap opens the push's link in
 * PVDeepLinkActivity (and so through UrlRouter), and the clipper's progress notifications.
 */
public class NotificationListener extends NotificationFactory {

    public NotificationListener(Context context) {
        super(context);
    }

    /**
     * The app's own data of a push: the JSON object in its "payload" extra ({type, id, at, ds: {action,
     * params}, url}), or null for a push without one.
     */
    public static JsonObject getPayload(PushMessage message) {
        // A missing or empty extra means the push carries no app data. Invalid JSON is logged and
        // treated the same way, so callers only check for null.
        String payload = message.getPushBundle().getString("payload");
        if (TextUtils.isEmpty(payload)) {
            return null;
        }
        try {
            return new JsonObject(payload);
        } catch (JsonException e) {
            Logger.errorCaller(e);
            return null;
        }
    }

    @Override
    public Notification createNotification(PushMessage message, int notificationId) {
        // Every push is tracked as received first, including one whose payload fails to parse.
        AnalyticsTracker.trackPushReceived(message);
        String alert = message.getPushBundle().getString("com.urbanairship.push.ALERT");

        // The deep link of the payload is opened as the app's own link for its action; a push
        // without a link opens the app's start screen.
        String link = null;
        JsonObject payload = getPayload(message);
        if (payload != null) {
            // A ds block with a non-empty action takes precedence over url. A ds without an action
            // falls back to url, which may be absent and leave link null.
            JsonObject ds = payload.getJsonObject("ds");
            if (ds != null && !TextUtils.isEmpty(ds.getString("action"))) {
                link = appLink(ds.getString("action"), ds.getJsonObject("params"));
            } else {
                link = payload.getString("url");
            }
        }
        // The title is always the app name. The alert is both the collapsed text and the expanded
        // big text, so a long alert can be read in full.
        return newBuilder(getContext().getString(R.string.app_name), link)
                .setContentText(alert)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(alert))
                .build();
    }

    public Notification buildStartedNotification() {
        // setProgress(0, 0, true) shows an indeterminate bar, and ongoing keeps the user from
        // swiping the notification away. With no link, a tap starts PVDeepLinkActivity with a
        // plain intent.
        return newBuilder(getContext().getString(R.string.clipper_notification_started), null)
                .setProgress(0, 0, true)
                .setOngoing(true)
                .build();
    }

    /**
     * Fetches the thing's image, so it is called off the main thread; tapping opens the thing.
     */
    public Notification buildSuccessNotification(Thing thing) {
        // A tap opens the thing through an app link with action thing and the thing's entity id as
        // id.
        NotificationCompat.Builder builder = newBuilder(getContext().getString(R.string.clipper_notification_success),
                appLink("thing", Collections.singletonMap("id", thing.getEntityId())))
                .setContentText(thing.getLabel());
        try {
            // The image is requested at the S size category. The stream is closed in finally even
            // if decoding throws.
            InputStream in = thing.buildImageUrl(ImageLoader.getSize(ImageSpec.SizeCategory.S)).openStream();
            try {
                builder.setLargeIcon(BitmapFactory.decodeStream(in));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A failed download is logged, and the notification is still built, only without the
            // large icon.
            Logger.errorCaller(e);
        }
        return builder.build();
    }

    public Notification buildErrorNotification() {
        return newBuilder(getContext().getString(R.string.clipper_notification_error), null).build();
    }

    /**
     * The app's own link for an action, in the form PVDeepLinkActivity routes (UrlBuilder.parseDeepLink
     * reads the action from the second path segment): norlarix://www.norlarix.net/android/action?params.
     */
    private static String appLink(String action, Map<String, ?> params) {
        // Example: action thing with params {id=42} gives a norlarix-scheme link whose path is the
        // platform, then thing, with the query id=42. Each value goes through String.valueOf, so a
        // null value becomes the text null.
        Uri.Builder link = new Uri.Builder().scheme("norlarix").authority("www.norlarix.net")
                .appendPath(AppConfig.getPlatform()).appendPath(action);
        // Null params leave the link without a query.
        if (params != null) {
            for (Map.Entry<String, ?> param : params.entrySet()) {
                link.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
            }
        }
        return link.build().toString();
    }

    private NotificationCompat.Builder newBuilder(String title, String link) {
        // Without a link the intent has no action or data and simply starts PVDeepLinkActivity.
        Intent intent = new Intent(getContext(), PVDeepLinkActivity.class);
        if (link != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        }
        // All notifications use request code 0, so their PendingIntents differ only by the
        // intent's action and data. FLAG_UPDATE_CURRENT reuses a matching one with the new intent,
        // and FLAG_IMMUTABLE keeps the receiver from filling it in. Auto-cancel removes the
        // notification once it is tapped.
        return new NotificationCompat.Builder(getContext())
                .setSmallIcon(R.drawable.ic_launcher_norlarix)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(getContext(), 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
}
