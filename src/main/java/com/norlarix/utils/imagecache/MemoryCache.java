/*
 * Keeps bitmaps that DiskCache has decoded in a byte-bounded LRU map, so repeated requests for the
 * same URL and bounds do not go back to the disk.
 */
package com.norlarix.utils.imagecache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;

/**
 * Bitmaps by URL in memory, least recently used first out once they pass an eighth of the heap. A
 * miss reads through to the disk cache. The request queue is not needed here: PVNetworkImageView
 * fetches the bitmaps and ImageLoader.putBitmap stores them on disk.
 */
public class MemoryCache {

    private final DiskCache diskCache;
    private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Each entry is charged its pixel bytes, so the limit counts bytes. For example, a
            // bitmap with 400-byte rows and a height of 50 costs 20000.
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    };

    public MemoryCache(RequestQueue requestQueue, DiskCache diskCache) {
        this.diskCache = diskCache;
    }

    /**
     * The bitmap for url, or null when neither cache has it; maxWidth and maxHeight 0 mean full
     * size.
     */
    public Bitmap getBitmap(String url, int maxWidth, int maxHeight) {
        // The bounds are part of the key, so one URL decoded at two sizes holds two entries. A 100
        // by 50 request is keyed "#W100#H50" followed by the URL.
        String key = "#W" + maxWidth + "#H" + maxHeight + url;
        Bitmap bitmap = bitmaps.get(key);
        if (bitmap == null) {
            bitmap = diskCache.getBitmap(url, maxWidth, maxHeight);
            if (bitmap != null) {
                bitmaps.put(key, bitmap);
            }
        }
        return bitmap;
    }
}
