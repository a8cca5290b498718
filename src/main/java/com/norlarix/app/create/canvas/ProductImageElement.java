/*
 * Shows a product picture as a canvas item that cannot be moved. The constructor keeps the asin,
 * title and artist strings and parses "imgurl" and "url" into URLs. It then starts loading the
 * image from "imgurl", or attaches at once when that URL is invalid. A later successful load event
 * for this view attaches the item, and buildConfig writes back the strings plus whichever URLs
 * parsed.
 */
package com.norlarix.app.create.canvas;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.norlarix.app.baseUI.widgets.PVNetworkImageView;
import com.norlarix.utils.Logger;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.json.JsonObject;
import com.norlarix.utils.imagecache.ImageLoader;

import java.net.MalformedURLException;
import java.net.URL;

public class ProductImageElement extends EditorItem {
    private PVNetworkImageView imageView = null;
    private URL imageUrl;
    private URL url;
    private String asin = "";
    private String title = "";
    private String artist = "";

    protected ProductImageElement(JsonObject config, Context context) {
        super(config);
        imageView = new PVNetworkImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        asin = config.optString("asin", "");
        title = config.optString("title", "");
        artist = config.optString("artist", "");
        try {
            // Each URL is parsed on its own, so a malformed one leaves only that field null.
            imageUrl = new URL(config.optString("imgurl", ""));
        } catch (MalformedURLException e) {
            // Logs both raw strings and carries on with the failed field left null.
            Logger.error(" %s %s ", new Object[]{config.optString("url", ""), config.optString("imgurl", "")});
            e.printStackTrace();
        }
        try {
            url = new URL(config.optString("url", ""));
        } catch (MalformedURLException e) {
            Logger.error(" %s %s ", new Object[]{config.optString("url", ""), config.optString("imgurl", "")});
            e.printStackTrace();
        }
        // With no valid image URL no load is started, so the item attaches directly instead of
        // waiting for a load event.
        if (imageUrl != null) {
            ImageLoader.loadUrl(imageView, imageUrl);
        } else {
            attach();
        }

    }

    @Override
    public View getView() {
        return imageView;
    }

    @Override
    public boolean isMovable() {
        return false;
    }

    @Override
    public JsonObject buildConfig(){
        JsonObject config = super.buildConfig();
        config.putString("asin", asin);
        config.putString("title", title);
        config.putString("artist", artist);
        // A URL that failed to parse is left out of the rebuilt config instead of being written as
        // an empty string.
        if (imageUrl != null) {
            config.putString("imgurl", imageUrl.toString());
        }
        if (url != null) {
            config.putString("url", url.toString());
        }
        return config;
    }

    @Override
    public void onEventMainThread(Events.MainThreadEvent event) {
        final PVNetworkImageView view = event.viewRef.get();
        // Attaches only when the load succeeded for this element's own view; a failed load leaves
        // it unattached.
        if (event.success && view != null && imageView == view) {
            attach();
        }
    }

}
