/*
 * Runs one background thread that drains a shared queue of image requests in arrival order. For
 * each request it reads the current target size, then decodes a local picture for a Contact entity
 * or builds a sized URL for any other entity. The view is only touched through View.post, so
 * updates run on the view's own thread while decoding stays off it.
 */
package com.norlarix.utils.imagecache;

import android.content.Context;
import android.graphics.Bitmap;

import com.norlarix.app.baseUI.widgets.PVNetworkImageView;
import com.norlarix.model.Entity;

import java.net.URL;
import java.util.concurrent.BlockingQueue;

/**
 * Dispatcher thread for {@link ImageLoader#load}: takes queued requests one at a time. A
 * {@link Contact} entity is decoded from its local URI on this thread; any other entity gets its
 * image URL set on the view.
 */
public class ContactSource extends Thread {

    /**
     * An entity whose image comes from a local URI (camera upload or address-book photo) instead of
     * an image URL.
     */
    public interface Contact {
        /**
         * Both defaults return null, so an implementor overrides the one it has.
         */
        default String getImageUri() {
            return null;
        }

        default String getPhotoUri() {
            return null;
        }
    }

    public static class ImageRequest {
        private final PVNetworkImageView imageView;
        private final Entity entity;
        private final MemoryCache memoryCache;

        public ImageRequest(PVNetworkImageView imageView, Entity entity, MemoryCache memoryCache) {
            this.imageView = imageView;
            this.entity = entity;
            this.memoryCache = memoryCache;
        }

        private void load(Context context) {
            int sizePx = ImageLoader.getCurrentSizePx();
            if (entity instanceof Contact) {
                Contact contact = (Contact) entity;
                // The image URI wins; the photo URI is only used when the image URI is null.
                String uri = contact.getImageUri() != null ? contact.getImageUri() : contact.getPhotoUri();
                // Decoding happens here on the dispatcher thread; no URI or a failed decode gives
                // null and leaves the view unchanged.
                final Bitmap bitmap = uri == null ? null : BitmapUtil.loadFromUri(context, uri, sizePx);
                if (bitmap != null) {
                    imageView.post(() -> imageView.setImageBitmap(bitmap));
                }
            } else {
                // The entity chooses its own image size from sizePx; a null URL is skipped.
                final URL url = entity.buildImageUrl(entity.getImageSize(sizePx));
                if (url != null) {
                    imageView.post(() -> imageView.setImageUrl(url.toString(), entity, memoryCache));
                }
            }
        }
    }

    private final Context context;
    private final BlockingQueue<ImageRequest> queue;

    public ContactSource(Context context, BlockingQueue<ImageRequest> queue) {
        super("ContactSource");
        this.context = context;
        this.queue = queue;
    }

    @Override
    public void run() {
        try {
            while (true) {
                // take() blocks until a request arrives; interrupting the thread ends the loop and
                // the thread.
                queue.take().load(context);
            }
        } catch (InterruptedException e) {
            // stop dispatching
        }
    }
}
