package com.norlarix.utils.imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.google.common.hash.Hashing;
import com.norlarix.utils.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Bitmaps stored as files in the cache dir of the CacheParams, one file per key (the image URL),
 * kept under diskCacheSize by deleting the least recently used files. A bitmap put with isMutable
 * is one its owner no longer shows: once written, its memory is reused by a later decode.
 */
public class DiskCache {

    private final ImageLoader.CacheParams params;
    private final Set<SoftReference<Bitmap>> reusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());

    public DiskCache(ImageLoader.CacheParams params) {
        this.params = params;
        params.cacheDir.mkdirs();
    }

    private File getFile(Object key) {
        return new File(params.cacheDir, Hashing.md5().hashString(String.valueOf(key), Charset.forName("UTF-8")).toString());
    }

    /**
     * The bitmap stored under key, or null; sampled down towards maxWidth x maxHeight unless both
     * are 0.
     */
    public Bitmap getBitmap(Object key, int maxWidth, int maxHeight) {
        File file = getFile(key);
        if (!params.diskCacheEnabled || !file.exists()) {
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds are read even at full size: prepareOptions needs them to pick a large enough
        // bitmap to reuse.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (maxWidth > 0 || maxHeight > 0) {
            options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
        }
        options.inJustDecodeBounds = false;
        prepareOptions(options);
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /**
     * Writes the bitmap under key; a bitmap with alpha is kept as PNG so that its transparency
     * survives.
     */
    public void putBitmap(Bitmap bitmap, Object key, boolean isMutable) {
        if (params.diskCacheEnabled) {
            try {
                FileOutputStream out = new FileOutputStream(getFile(key));
                try {
                    bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : params.compressFormat, params.compressQuality, out);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                Logger.errorCaller(e);
            }
            trimToSize();
        }
        if (isMutable && bitmap.isMutable()) {
            reusableBitmaps.add(new SoftReference<Bitmap>(bitmap));
        }
    }

    private void trimToSize() {
        File[] files = params.cacheDir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
            }
        });
        long total = 0;
        for (File file : files) {
            total += file.length();
            if (total > params.diskCacheSize) {
                file.delete();
            }
        }
    }

    /**
     * Makes the decode mutable and lets it reuse the memory of a put bitmap that is large enough
     * for the final size (inSampleSize must be set before).
     */
    public void prepareOptions(BitmapFactory.Options options) {
        options.inMutable = true;
        synchronized (reusableBitmaps) {
            Iterator<SoftReference<Bitmap>> iterator = reusableBitmaps.iterator();
            while (iterator.hasNext()) {
                Bitmap candidate = iterator.next().get();
                if (candidate == null || candidate.isRecycled()) {
                    iterator.remove();
                } else if (canReuse(candidate, options)) {
                    options.inBitmap = candidate;
                    iterator.remove();
                    return;
                }
            }
        }
    }

    private static boolean canReuse(Bitmap candidate, BitmapFactory.Options options) {
        int sampleSize = Math.max(1, options.inSampleSize);
        int width = options.outWidth / sampleSize;
        int height = options.outHeight / sampleSize;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return sampleSize == 1 && candidate.getWidth() == width && candidate.getHeight() == height;
        }
        int bytesPerPixel = options.inPreferredConfig == Bitmap.Config.RGB_565 ? 2 : 4;
        return width * height * bytesPerPixel <= candidate.getAllocationByteCount();
    }

    /**
     * Deletes the stored files and drops the bitmaps kept for reuse.
     */
    public void clearCache() {
        reusableBitmaps.clear();
        File[] files = params.cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Decodes the image sampled down towards reqWidth x reqHeight.
     */
    public Bitmap decodeFileDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        prepareOptions(options);
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }

    /**
     * The largest power of two that keeps both sides of the decoded image (outWidth, outHeight)
     * larger than reqWidth x reqHeight; e.g. 1000x800 for 200x200 gives 2 (500x400).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int halfWidth = options.outWidth / 2;
        int halfHeight = options.outHeight / 2;
        int inSampleSize = 1;
        while (halfWidth / inSampleSize > reqWidth && halfHeight / inSampleSize > reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
