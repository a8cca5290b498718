/*
 * Shows the picture of an entity or of a URL and reports each result. setEntity hands entity loads
 * to ImageLoader. setImageUrl checks the memory cache first; on a miss it shows the default image
 * and runs one BitmapRequest, kept in request so that a newer URL or clearImage can cancel it. The
 * url and entity fields name what the view currently shows and travel with every report. Because
 * setImageBitmap is overridden, any bitmap set on the view, whoever sets it, reaches the listener
 * and the event bus.
 */
package com.norlarix.app.baseUI.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.R;
import com.norlarix.model.Entity;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.imagecache.BitmapRequest;
import com.norlarix.utils.imagecache.ImageLoader;
import com.norlarix.utils.imagecache.MemoryCache;

import java.lang.ref.WeakReference;

import de.greenrobot.event.EventBus;

/**
 * Image view that shows the image of an entity (queued through ImageLoader) or of a URL. A URL is
 * taken from the memory cache, or else fetched with a BitmapRequest and put into the cache. Every
 * bitmap shown is reported to the BitmapDrawnListener and posted as an Events.MainThreadEvent; a
 * failed fetch is posted with success false.
 */
public class PVNetworkImageView extends ImageView {

    /**
     * Told after a bitmap is shown; entity is null for a plain URL.
     */
    public interface BitmapDrawnListener {
        void onBitmapDrawn(PVNetworkImageView networkImageView, Entity entity, String url);
    }

    /**
     * Null when nothing is loading or shown by URL; setImageUrl compares against it to skip
     * repeated loads.
     */
    private String url;
    private Entity entity;
    /**
     * The fetch in flight, or null; both callbacks and cancelLoad clear it.
     */
    private BitmapRequest request;
    /**
     * 0 means no default image, and the view is then emptied while loading.
     */
    private int defaultImageResId;
    private int errorImageResId;
    private boolean useAnimationInShowingImage;
    private BitmapDrawnListener bitmapDrawnListener;

    public PVNetworkImageView(Context context) {
        super(context);
    }

    public PVNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the default image and queues the entity's image; binding the entity already bound does
     * nothing.
     */
    public void setEntity(Entity entity) {
        // Compared by identity, so an equal but distinct entity object is loaded again.
        if (entity == this.entity) {
            return;
        }
        // Also cancels a pending URL fetch and forgets the URL before the entity is queued.
        clearImage();
        this.entity = entity;
        if (entity != null) {
            ImageLoader.load(this, entity);
        }
    }

    /**
     * Shows the image at url for entity (null for a plain URL). The URL already loading or shown
     * is not loaded again until cancelLoad or clearImage.
     */
    public void setImageUrl(String url, Entity entity, MemoryCache memoryCache) {
        // url must not be null; the check skips a URL that is already loading or shown.
        if (url.equals(this.url)) {
            return;
        }
        // Cancelling first keeps a slower earlier response from replacing this image.
        cancelLoad();
        this.url = url;
        this.entity = entity;
        // Sizes 0 and 0 are passed for the lookup; a hit shows at once without the fade and still
        // reports success through setImageBitmap.
        Bitmap cached = memoryCache.getBitmap(url, 0, 0);
        if (cached != null) {
            setImageBitmap(cached);
            return;
        }
        showDefaultImage();
        request = BitmapRequest.fetch(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                // Cleared first so a later cancelLoad does not cancel a request that has already
                // finished.
                request = null;
                ImageLoader.putBitmap(bitmap, PVNetworkImageView.this.url, false);
                setImageBitmap(bitmap);
                if (useAnimationInShowingImage) {
                    AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                    fadeIn.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                    startAnimation(fadeIn);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request = null;
                // Without an error image the default image stays, yet the failure is still posted.
                if (errorImageResId != 0) {
                    setImageResource(errorImageResId);
                }
                postDrawn(false);
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (bitmapDrawnListener != null) {
            bitmapDrawnListener.onBitmapDrawn(this, entity, url);
        }
        postDrawn(true);
    }

    private void postDrawn(boolean success) {
        Events.MainThreadEvent event = new Events.MainThreadEvent();
        // A weak reference, so a subscriber that keeps the event does not also keep the view and
        // its context alive.
        event.viewRef = new WeakReference<PVNetworkImageView>(this);
        // Both fields carry the same result.
        event.success = event.succeeded = success;
        event.url = url;
        EventBus.getDefault().post(event);
    }

    /**
     * Stops the fetch in flight and forgets the URL, so the next setImageUrl loads it again.
     */
    public void cancelLoad() {
        if (request != null) {
            request.cancel();
            request = null;
        }
        // Cleared even with no request in flight, so an image shown by URL is loaded again the
        // next time setImageUrl gets that URL.
        url = null;
    }

    /**
     * Cancels any load, unbinds the entity and shows the default image.
     */
    public void clearImage() {
        cancelLoad();
        entity = null;
        showDefaultImage();
    }

    private void showDefaultImage() {
        if (defaultImageResId != 0) {
            setImageResource(defaultImageResId);
        } else {
            // A null drawable leaves the view empty rather than showing the last image.
            setImageDrawable(null);
        }
    }

    /**
     * Sets up a tile of a collection preview: cropped to fill, with the empty cell while loading.
     */
    public void setupPreview() {
        setScaleType(ScaleType.CENTER_CROP);
        // Only stores the resource; it takes effect at the next load or clear, and the image on
        // screen is not changed.
        setDefaultImageResId(R.drawable.empty_collection_cell);
    }

    public void setDefaultImageResId(int defaultImageResId) {
        this.defaultImageResId = defaultImageResId;
    }

    public void setErrorImageResId(int errorImageResId) {
        this.errorImageResId = errorImageResId;
    }

    /**
     * When set, a fetched image fades in; a cached one shows at once.
     */
    public void setUseAnimationInShowingImage(boolean useAnimationInShowingImage) {
        this.useAnimationInShowingImage = useAnimationInShowingImage;
    }

    public void setBitmapDrawnListener(BitmapDrawnListener bitmapDrawnListener) {
        this.bitmapDrawnListener = bitmapDrawnListener;
    }
}
