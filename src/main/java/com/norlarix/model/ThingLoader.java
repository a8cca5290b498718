/*
 * Uploads local images so that each one becomes a Thing, remembering the result per image in a
 * static synchronized map. requestThing is the entry point. An image already mapped to a thing
 * goes straight to attachThing; otherwise a background LoadTask decodes the bitmap and uploads it.
 * In the map, an absent key means not tried, a null value means an upload is in flight, and a
 * thing means done. A missing connection puts the image in pendingImages and registers a listener
 * that retries each queued image once the network is connected.
 */
package com.norlarix.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norlarix.app.PVApplication;
import com.norlarix.network.JsonObjectRequest;
import com.norlarix.utils.AccountSession;
import com.norlarix.utils.NetworkStatusReceiver.NetworkStatus;
import com.norlarix.utils.NetworkStatusReceiver.NetworkStatusListener;
import com.norlarix.utils.ViewUtils2;
import com.norlarix.utils.events.Events;
import com.norlarix.utils.imagecache.BitmapUtil;
import com.norlarix.utils.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThingLoader {
    /**
     * Shared by the background task, the upload callbacks and the network listener, so it is
     * synchronized. Null values are meaningful here.
     */
    private static final Map<ImageModel, Thing> thingsByImage = Collections.synchronizedMap(new HashMap<ImageModel, Thing>());
    /**
     * Guarded by synchronizing on the list itself, both where images are added and where they are
     * drained.
     */
    private static final List<ImageModel> pendingImages = new ArrayList<>();

    /**
     * handleLoadResult has no case for Unknown, so passing it does nothing.
     */
    private enum LoadResult {
        NO_NETWORK, NO_BITMAP, Unknown
    }

    /**
     * Runs loadImageFor off the main thread, because it decodes a bitmap.
     */
    private static class LoadTask extends AsyncTask<ImageModel, Object, Void> {

        @Override
        protected Void doInBackground(ImageModel... images) {
            for (ImageModel image : images) {
                ThingLoader.loadImageFor(image);
            }
            return null;
        }
    }

    private static final NetworkStatusListener connectionListener = new NetworkStatusListener() {
        @Override
        public void onNetworkStatusChanged(NetworkStatus connectionType) {
            // Copies and clears the queue and unregisters itself while holding the lock, then
            // retries outside the lock, so images queued during the retries wait for the next
            // connect.
            if (connectionType == NetworkStatus.CONNECTED) {
                List<ImageModel> images;
                synchronized (pendingImages) {
                    images = new ArrayList<ImageModel>(pendingImages);
                    pendingImages.clear();
                    PVApplication.getInstance().getSessionManager().removeListener(this);
                }

                for (ImageModel image : images) {
                    ThingLoader.requestThing(image);
                }

            }
        }
    };

    /**
     * When the thing has no editor item, it first fetches "item" by id and stores the thing only
     * when the response holds a "thing" object. No error listener is given, so a failed fetch
     * leaves the map entry as it was. Either path saves the item to the account and posts a
     * RefreshEvent and an ItemUpdatedEvent.
     */
    public static void attachThing(final ImageModel image, final Thing thing) {
        if (thing.getEditorItem() == null) {
            JsonObjectRequest.fetch(
                    "item",
                    Collections.singletonMap("id", thing.getEntityId()),
                    new Response.Listener<JsonObject>() {
                        @Override
                        public void onResponse(JsonObject response) {
                            if (response.optJsonObject("thing") != null) {
                                thing.setEditorItemJson(response.getJsonObject("thing"));
                                thingsByImage.put(image, thing);
                                AccountSession.addSavedItem(thing);
                                de.greenrobot.event.EventBus.getDefault().post(new Events.RefreshEvent());
                                de.greenrobot.event.EventBus.getDefault().post(new Events.ItemUpdatedEvent(image, thing));
                            }
                        }
                    },
                    null
            );
        } else {
            thingsByImage.put(image, thing);
            AccountSession.addSavedItem(thing);
            de.greenrobot.event.EventBus.getDefault().post(new Events.RefreshEvent());
            de.greenrobot.event.EventBus.getDefault().post(new Events.ItemUpdatedEvent(image, thing));
        }
    }

    public static void handleLoadResult(ImageModel image, LoadResult result) {
        switch (result) {
            // Removing the entry lets a later requestThing try this image again from the start.
            case NO_BITMAP:
                thingsByImage.remove(image);
                de.greenrobot.event.EventBus.getDefault().post(new Events.ImageLoadResultEvent(image, false));
                break;
            case NO_NETWORK:
                // Takes the lock so the entry swap, the queueing and the listener registration
                // happen together with respect to the listener's drain.
                synchronized (pendingImages) {
                    thingsByImage.remove(image);
                    pendingImages.add(image);
                    PVApplication.getInstance().getSessionManager().addListener(connectionListener);
                }
                de.greenrobot.event.EventBus.getDefault().post(new Events.ImageLoadResultEvent(image, true));
                break;
        }
    }

    public static void requestThing(ImageModel image) {
        if (image == null) return;
        // A null value counts as not found here, so an image with an upload in flight also starts
        // a LoadTask; loadImageFor then skips it.
        if (thingsByImage.get(image) != null){
            attachThing(image, thingsByImage.get(image));
        }
        else{
            new LoadTask().execute(image);
        }
    }

    private static void loadImageFor(final ImageModel image) {
        /*
         * Try to resolve it from the map again.
         */
        if (thingsByImage.get(image) != null) {
            // The first check catches a thing stored while the task waited. The containsKey check
            // skips images whose upload is still in flight (null value).
            attachThing(image, thingsByImage.get(image));
        } else if (!thingsByImage.containsKey(image)) {
            Bitmap bitmap =
                    BitmapUtil.decodeScaled(
                            Uri.parse(image.getImageUri()),
                            2000);
            // An image that cannot be decoded is reported as NO_BITMAP before any upload.
            if(bitmap==null) {
                handleLoadResult(image, LoadResult.NO_BITMAP);
                return;
            }

            // Marks the upload as in flight until attachThing or handleLoadResult replaces or
            // removes the entry; set before the upload, whose answer comes on the main thread.
            thingsByImage.put(image, null);
            // A false return means the upload did not start; that is treated like an upload with
            // no bitmap.
            if (!ViewUtils2.compressAndUpload(
                    bitmap,
                    new ViewUtils2.ImageUploadCallback() {

                        @Override
                        public void onSuccess(Thing thing) {
                            attachThing(image, thing);
                        }

                        @Override
                        public void onError(VolleyError error) {
                            // Only a NoConnectionError queues the image for retry. Every other
                            // error is final and clears the entry.
                            if (error instanceof com.android.volley.NoConnectionError) {
                                handleLoadResult(image, LoadResult.NO_NETWORK);
                            } else {
                                handleLoadResult(image, LoadResult.NO_BITMAP);
                            }
                        }
                    })) {
                handleLoadResult(image, LoadResult.NO_BITMAP);
            }
        }

    }
}
