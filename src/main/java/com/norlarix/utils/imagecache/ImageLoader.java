/*
 * Static entry point for image loading. init picks a size cap from the heap limit, builds the disk
 * and memory caches, and starts a dispatcher that shares requestQueue with load. The size helpers
 * map pixel requests onto a fixed table of six specs, and the two search helpers clamp their
 * result to that cap. loadImage looks a URL up in the memory cache, falls back to a network
 * BitmapRequest, and writes the bitmap as a JPEG file whose Uri goes to a listener. init must run
 * before any method that touches diskCache or memoryCache, because both stay null until then.
 */
package com.norlarix.utils.imagecache;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.norlarix.app.PVApplication;
import com.norlarix.app.baseUI.widgets.PVNetworkImageView;
import com.norlarix.model.Entity;
import com.norlarix.utils.DeviceInfo;
import com.norlarix.utils.Logger;
import com.norlarix.utils.NetworkSetup;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public class ImageLoader{

    /**
     * The insertion order S, M, L, E, X, Y keeps pixel sizes ascending from 100 to 600.
     * sortedSizes and every search below rely on this order, not on the enum's declaration order.
     */
    public static final ImmutableMap<ImageSpec.SizeCategory, ImageSpec> sizes = new ImmutableMap.Builder<ImageSpec.SizeCategory, ImageSpec>()
            .put(ImageSpec.SizeCategory.S, new ImageSpec(ImageSpec.SizeCategory.S, "s", 100))
            .put(ImageSpec.SizeCategory.M, new ImageSpec(ImageSpec.SizeCategory.M, "m", 150))
            .put(ImageSpec.SizeCategory.L, new ImageSpec(ImageSpec.SizeCategory.L, "l", 300))
            .put(ImageSpec.SizeCategory.E, new ImageSpec(ImageSpec.SizeCategory.E, "e", 400))
            .put(ImageSpec.SizeCategory.X, new ImageSpec(ImageSpec.SizeCategory.X, "x", 500))
            .put(ImageSpec.SizeCategory.Y, new ImageSpec(ImageSpec.SizeCategory.Y, "y", 600))
            .build();
    public static final ImmutableList<ImageSpec> sortedSizes = sizes.values().asList();

    /**
     * This dispatcher is handed requestQueue in init, so it sees every request that load adds.
     */
    private static ContactSource dispatcher;
    private static DiskCache diskCache;
    private static MemoryCache memoryCache;

    private static final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private static final LinkedBlockingQueue<ContactSource.ImageRequest> requestQueue = new LinkedBlockingQueue<ContactSource.ImageRequest>();
    /**
     * This is the upper bound used by clampSize. It stays S when init has not run or finds less
     * than 8 MB of heap.
     */
    private static ImageSpec.SizeCategory currentSize = ImageSpec.SizeCategory.S;

    public static void init(Context context){
        // This is the heap limit in whole megabytes; for example, 48 MB selects X (500 px). None
        // of the thresholds ever selects E.
        int memClass = (int) Runtime.getRuntime().maxMemory() / 1024 / 1024;
        if (memClass >= 64) {
            currentSize = ImageSpec.SizeCategory.Y;
        } else if (memClass >= 32) {
            currentSize = ImageSpec.SizeCategory.X;
        } else if (memClass >= 16) {
            currentSize = ImageSpec.SizeCategory.L;
        } else if (memClass >= 8) {
            currentSize = ImageSpec.SizeCategory.M;
        }
        // The dispatcher is built with the shared queue but started only after initCaches has set
        // diskCache and memoryCache.
        dispatcher = new ContactSource(context, requestQueue);
        initCaches(context);
        dispatcher.start();
    }

    private static void initCaches(Context context) {
        CacheParams params = new CacheParams(context, "image");
        ImageLoader.diskCache = new DiskCache(params);
        // The memory cache takes the network request queue and the disk cache, so the disk cache
        // must be built first.
        memoryCache = new MemoryCache(NetworkSetup.getRequestQueue(), diskCache);
    }

    /**
     * Adds a request to the queue and returns it
     */
    public static ContactSource.ImageRequest load(PVNetworkImageView imageView, Entity entity) {
        // The request carries memoryCache, so it is null if init has not run. The unbounded queue
        // accepts the request without blocking.
        ContactSource.ImageRequest imageReq = new ContactSource.ImageRequest(imageView, entity, memoryCache);
        requestQueue.add(imageReq);
        return imageReq;
    }

    /**
     * Binds entity to the view.
     */
    public static void bindEntity(PVNetworkImageView imageView, Entity entity) {
        imageView.setEntity(entity);
    }

    /**
     * Loads bitmap from url and sets it as image
     */
    public static void loadUrl(PVNetworkImageView imageView, URL url){
        imageView.setImageUrl(url.toString(),null, memoryCache);
    }

    /**
     * Prepares bitmap options for decoding
     */
    public static void prepareOptions(BitmapFactory.Options options){
        diskCache.prepareOptions(options);
    }

    /**
     * Stores bitmap in the cache
     */
    public static void putBitmap(Bitmap bitmap, Object key, boolean isMutable){
        diskCache.putBitmap(bitmap, key, isMutable);
    }

    /**
     * Scans in ascending order for the smallest spec of at least sizePx, so 250 gives L (300).
     * Above 600 it falls back to the cap, and clampSize then lowers any larger match; for example,
     * 550 with cap X gives X (500).
     */
    public static ImageSpec findSizeAtLeast(int sizePx) {
        ImageSpec r = null;
        Iterator<ImageSpec> iterator = sortedSizes.iterator();
        while (iterator.hasNext()) {
            ImageSpec bs = iterator.next();
            if (bs.getSizePx() >= sizePx) {
                r = bs;
                break;
            }
        }
        if (r == null)
            r = sizes.get(currentSize);

        return clampSize(r);
    }

    public static ImageSpec clampSize(ImageSpec r) {
        ImageSpec maxSize = sizes.get(currentSize);
        if (r.getSizePx() > maxSize.getSizePx())
            return maxSize;
        else
            return r;
    }

    /**
     * Scans in descending order for the largest spec not above sizePx, so 250 gives M (150). Below
     * 100 nothing matches, and the cap itself is returned.
     */
    public static ImageSpec findSizeAtMost(int sizePx) {
        ImageSpec r = null;
        Iterator<ImageSpec> iterator = sortedSizes.reverse().iterator();
        while (iterator.hasNext()) {
            ImageSpec bs = iterator.next();
            if (bs.getSizePx() <= sizePx) {
                r = bs;
                break;
            }
        }
        if (r == null)
            r = sizes.get(currentSize);

        return clampSize(r);
    }

    /**
     * Looks up the exact category without clamping. It returns null only when cat matches none of
     * the six entries.
     */
    public static ImageSpec getSize(ImageSpec.SizeCategory cat) {
        ImageSpec r = null;
        Iterator<ImageSpec> iterator = sortedSizes.reverse().iterator();
        while (iterator.hasNext()) {
            ImageSpec bs = iterator.next();
            if (bs.getCategory() == cat) {
                r = bs;
                break;
            }
        }
        return r;
    }

    public static void clearCache(){
        diskCache.clearCache();
    }

    public interface LoadListener {
        void onSuccess(Uri uri);

        void onFailure();
    }

    public static void loadImage(final Entity entity, int sizePx, final LoadListener listener) {
        String requestUrl = entity.buildImageUrl(entity.getImageSize(sizePx)).toString();
        // The memory cache is queried with width and height 0. A hit is saved at once on the
        // calling thread; a miss is fetched over the network and saved from the response callback.
        Bitmap bitmap = memoryCache.getBitmap(requestUrl, 0, 0);
        if(bitmap != null) {
            saveToFile(bitmap, entity, listener);
        } else {    // data was not cached and must also load from the network
            BitmapRequest.fetch(requestUrl, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    saveToFile(bitmap, entity, listener);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (listener != null) {
                        listener.onFailure();
                    }
                }
            });
        }
    }

    private static void saveToFile(Bitmap bitmap, Entity entity, LoadListener listener) {
        // An empty unique name yields the cache root itself, beside the "image" and "norlarix"
        // subfolders. There is one file per entity id, and FileOutputStream truncates it on each
        // save.
        File folder = ImageLoader.getDiskCacheFile(PVApplication.getInstance(), "");
        File file = new File(folder.getAbsolutePath(), entity.getEntityId() + ".jpg");
        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos, 8192);
            // The image is written at full JPEG quality and marked for deletion when the VM exits.
            // The listener receives the file Uri only after both streams are closed.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            fos.close();
            file.deleteOnExit();
            if (listener != null) {
                Uri uri = Uri.fromFile(file);
                listener.onSuccess(uri);
            }
        } catch (FileNotFoundException ex) {
            Logger.errorCaller(ex.getLocalizedMessage());
            ex.printStackTrace();
            if (listener != null)
                listener.onFailure();
        } catch (IOException ex) {
            Logger.errorCaller(ex.getLocalizedMessage());
            if (listener != null)
                listener.onFailure();
        }
    }

    /**
     * Returns cache dir to work with images on disk
     */
    public static File getDiskCacheFile(Context context, String uniqueName) {
        // externalAvailable is true only when external storage is not mounted and is removable. In
        // that case, or when no external cache dir exists, the internal cache dir is used; mounted
        // storage with a cache dir gives the external path.
        boolean externalAvailable = !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && isStorageRemovable();
        String cachePath =
                externalAvailable != false || getExternalCacheDir(context) == null ?
                        context.getCacheDir().getPath() :
                        getExternalCacheDir(context).getPath();
        return new File(cachePath + File.separator + uniqueName);
    }

    @TargetApi(9)
    public static boolean isStorageRemovable() {
        // Before Gingerbread, external storage is always treated as removable.
        if (DeviceInfo.isGingerbreadOrLater()) {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }

    @TargetApi(8)
    public static File getExternalCacheDir(Context context) {
        if (DeviceInfo.isFroyoOrLater()) {
            return context.getExternalCacheDir();
        }
        // Before Android 2.2
        final String CACHE_DIR = "/Android/data/" + context.getPackageName() + "/cache/";
        return new File(Environment.getExternalStorageDirectory().getPath() + CACHE_DIR);
    }

    /**
     * Fetch bitmap by entity from cache, starting from the current size up to the avaliable ones
     * @param enity for which to search bitmap
     * @return bitmap or null
     */
    public static Bitmap getCachedBitmap(Entity enity) {
        Bitmap result = null;
        // The URL for the current cap size is tried first, then each of the entity's sizes in the
        // order getImageSizes returns them. The first memory cache hit wins; if nothing hits, the
        // result is null.
        String requestUrl = enity.buildImageUrl(enity.getImageSize(getCurrentSizePx())).toString();
        result = memoryCache.getBitmap(requestUrl, 0, 0);
        if(result == null) {
            Iterator<ImageSpec> iterator = enity.getImageSizes().iterator();
            while (iterator.hasNext()) {
                ImageSpec size = iterator.next();
                requestUrl = enity.buildImageUrl(size).toString();
                result = memoryCache.getBitmap(requestUrl, 0, 0);
                if(result != null) {
                    break;
                }
            }
        }
        return result;
    }

    public static int getCurrentSizePx() {
        return sizes.get(currentSize).getSizePx();
    }

    /**
     * Decodes a bitmap from a file descriptor.
     */
    public static Bitmap decodeFileDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight) {
        return diskCache.decodeFileDescriptor(fileDescriptor, reqWidth, reqHeight);
    }

    // Settings for the image caches
    public static class CacheParams {

        public int cacheCount = 3;
        public int cacheMaxEntries = 12;
        public int maxThreads = 10;
        /**
         * This is 50 × 1024 × 1024 = 52,428,800 bytes.
         */
        public int diskCacheSize = 50 * 1024 * 1024;
        public Bitmap.CompressFormat compressFormat = ImageLoader.compressFormat;
        public int compressQuality = 70;
        public boolean memoryCacheEnabled = true;
        public boolean recycleOnLoad = false;
        public boolean diskCacheEnabled = true;
        public File cacheDir;

        public CacheParams(Context context, String uniqueName) {
            // Each CacheParams resolves its own subfolder, such as "image" from initCaches, by the
            // same storage rule as getDiskCacheFile.
            cacheDir = ImageLoader.getDiskCacheFile(context, uniqueName);
        }
    }
}
