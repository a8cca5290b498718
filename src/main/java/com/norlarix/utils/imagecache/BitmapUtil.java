package com.norlarix.utils.imagecache;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.norlarix.R;
import com.norlarix.app.PVApplication;
import com.norlarix.utils.Logger;
import com.norlarix.utils.ViewUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtil {

    /**
     * Width and height of an image.
     */
    public static class ImageSize {
        private final int width;
        private final int height;

        /**
         * Constructs a new {@link BitmapUtil.ImageSize} width and height.
         */
        public ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Gets the width represented by this size.
         */
        public int getWidth() {
            return width;
        }

        /**
         * Gets the height represented by this size.
         */
        public int getHeight() {
            return height;
        }

        /**
         * Returns whether width and height are at least the given minimums and the area is at most
         * maxWidth * maxHeight.
         * @param minWidth The minimum width of the region.
         * @param minHeight The minimum height of the region.
         * @param maxWidth The maximum width of the region.
         * @param maxHeight The maximum height of the region.
         */
        public boolean fitsWithin(int minWidth, int minHeight, int maxWidth, int maxHeight) {
            // Compares area, not each side. 300x50 fits within max 200x200 because 15000 <= 40000.
            return width >= minWidth && height >= minHeight && width * height <= maxWidth * maxHeight;
        }

        /**
         * Returns whether the aspect ratio of this object lies within the given bounds (inclusive).
         * @param min The minimum aspect ratio (inclusive) to be considered contained within this range.
         * @param max The maximum aspect ratio (inclusive) to be considered contained within this range.
         */
        public boolean aspectRatioWithin(double min, double max) {
            final double aspectRatio = getAspectRatio();
            return aspectRatio >= min && aspectRatio <= max;
        }

        /**
         * Gets the aspect ratio represented by this image size.
         */
        public double getAspectRatio() {
            // A height of 0 gives infinity or NaN under Java double division.
            return (double) width / height;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(getClass()).add("width", width)
                    .add("height", height).toString();
        }
    }

    /**
     * Save bitmap to a file in the norlarix cache dir
     * @param context {@link android.content.Context}
     * @param name name of the bitmap to be written to
     * @param bitmap {@link android.graphics.Bitmap}
     * @param quality of image compression [0-100]
     * @return the saved bitmap file - if successfully saved; null otherwise
     */
    public static File saveBitmap(Context context, String name, Bitmap bitmap, int quality) {
        File file = getNorlarixFile(context, name);
        File savedBitmap = saveBitmapToFile(file, bitmap, quality);

        return savedBitmap;
    }

    /**
     * Returns null on any failure, including a failed close; the file itself may be left partially
     * written.
     */
    public static File saveBitmapToFile(File file, Bitmap bitmap, int quality) {
        if (file != null) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                fos.flush();
            } catch (FileNotFoundException fon) {
                Logger.errorCaller("FileNotFoundException: " + fon.getLocalizedMessage());
                file = null;
            } catch (IOException ex) {
                Logger.errorCaller("IOException: " + ex.getLocalizedMessage());
                file = null;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ex) {
                        Logger.errorCaller("IOException: " + ex.getLocalizedMessage());
                        file = null;
                    }
                }
            }
        }
        return file;
    }

    public static Bitmap addWatermark(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, bitmap.getConfig());

        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, null);
        Bitmap watermark = BitmapFactory.decodeResource(
                PVApplication.getInstance().getResources(), R.drawable.watermark);

        //set watermark's size to 1/2 of the bitmap size whereas the width is fixed
        int newWmWidth = w/2;
        int newWmHeight = ((newWmWidth * watermark.getHeight())/watermark.getWidth());
        int wmPadding = ViewUtils.getDimension(R.dimen.water_mark_padding);
        Bitmap scaledWatermark = scaleBitmap(watermark, newWmWidth, newWmHeight);
        canvas.drawBitmap(scaledWatermark, wmPadding, h-newWmHeight - wmPadding, null);

        return result;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int newBitmapWidth, int newBitmapHeight) {
        Bitmap scaledBitmap = Bitmap.createBitmap(newBitmapWidth, newBitmapHeight,
                Bitmap.Config.ARGB_8888);
        // Scales uniformly by the width ratio and centers vertically. If the target aspect
        // differs, the output has empty bands or is cropped top and bottom.
        float ratioX = newBitmapWidth / (float) bitmap.getWidth();

        Canvas scaledCanvas = new Canvas(scaledBitmap);
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.postTranslate(0.0f, (newBitmapHeight - bitmap.getHeight() * ratioX) / 2.0f);
        scaleMatrix.preScale(ratioX, ratioX);

        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        scaledCanvas.drawBitmap(bitmap, scaleMatrix, paint);

        return scaledBitmap;
    }

    /**
     * Save the bitmap into local gallery
     */
    public static void saveToGallery(Bitmap bitmap, Uri uri) {

        try {
            OutputStream fos = PVApplication.getInstance().getContentResolver().openOutputStream(uri);
            BufferedOutputStream bos = new BufferedOutputStream(fos, 8192);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            fos.close();
            // Scan the public directory named after the app
            MediaScannerConnection.scanFile(PVApplication.getInstance(), new String[]{
                    Environment.getExternalStoragePublicDirectory(ViewUtils.getString(R.string.app_name)).getPath()
            }, null, null
            );
        } catch (FileNotFoundException ex) {
            Logger.errorCaller(ex.getLocalizedMessage());
            ex.printStackTrace();
        } catch (IOException ex) {
            Logger.errorCaller(ex.getLocalizedMessage());
        }
    }



    public static Bitmap loadCachedBitmap(Context context, String name, int sampledSize) {
        // Reads from the same "norlarix" cache subfolder that getNorlarixFile writes to.
        File rootDir = ImageLoader.getDiskCacheFile(context, "norlarix");
        File cacheFile = new File(rootDir.getAbsolutePath(), name);
        if (cacheFile.exists()) {
            return decodeSampledFile(cacheFile.toString(), sampledSize);
        }
        return null;
    }

    public static Bitmap loadFromUri(Context context, String uri, int size) {
        Bitmap bitmap = null;
        AssetFileDescriptor fileDescriptor = null;
        try {
            fileDescriptor = context.getContentResolver().openAssetFileDescriptor(Uri.parse(uri), "r");
            FileDescriptor descriptor = fileDescriptor.getFileDescriptor();
            if (descriptor != null) {
                bitmap = ImageLoader.decodeFileDescriptor(descriptor, size, size);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    public static File getNorlarixFile(Context context, String fileName) {
        File file = null;

        File dir = ImageLoader.getDiskCacheFile(context, "norlarix");
        boolean exists = dir.exists();
        // mkdir creates only the last directory level; the cache root must already exist.
        if (!exists) exists = dir.mkdir();
        if (exists) {
            file = new File(dir.getAbsolutePath(), fileName);
            try {
                // An existing file is reused as is; only a failed create yields null.
                if (file.exists() || file.createNewFile()) {
                } else {
                    file = null; //couldnt create a file..
                }
            } catch (IOException ex) {
                Logger.errorCaller("IOException: " + ex.getLocalizedMessage());
                file = null;
            }
        }
        return file;
    }

    public static int computeSampleSize(ImageSize imageSize, int screenWidth, int screenHeight) {
        Preconditions.checkNotNull(imageSize);
        // Ceiling of the larger side ratio, at least 1. For example, 3000x2000 against 1024x1024
        // gives ceil(2.93)=3. The decoder may round this down to a power of two.
        int scale = (int) Math.max(1L, Math.round(
                Math.ceil(Math.max((double) imageSize.getWidth() / screenWidth, (double) imageSize.getHeight() / screenHeight))));
        return scale;
    }

    public static ImageSize getImageSize(Uri fileUri) {
        Preconditions.checkNotNull(fileUri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds only; if the decode fails, the width and height are -1.
        BitmapFactory.decodeFile(fileUri.getPath(), options);
        return new ImageSize(options.outWidth, options.outHeight);
    }

    public static Bitmap decodeScaled(Uri fileUri, int minAcceptableSize) {
        ImageSize imageSize = BitmapUtil.getImageSize(fileUri);
        final String imagePath = fileUri.getPath();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        int scale = computeSampleSize(imageSize, minAcceptableSize, minAcceptableSize);
        // Only logs; the scale is applied either way.
        if (!imageSize.fitsWithin(0, 0, minAcceptableSize, minAcceptableSize)) {
            Logger.debug("org width: %d org height : %d scale ratio: %d", imageSize.getWidth(),
                    imageSize.getHeight(), scale);
        }
        options.inSampleSize = scale;
        final Bitmap result = BitmapFactory.decodeFile(imagePath, options);
        if (result == null) {
            return null;
        }
        Logger.debug("org width: %d org height : %d scale ratio: %d result width %d, result height %d",
                imageSize.getWidth(), imageSize.getHeight(), scale, result.getWidth(), result.getHeight());
        return result;
    }

    /**
     * Returns sampled bitmap decoded from specific file by minSize.
     */
    private static Bitmap decodeSampledFile(String filename, int minSize) {
        if (filename == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        // The bounds flag is cleared before the pixel decode, which uses the computed sample size.
        options.inSampleSize = DiskCache.calculateInSampleSize(options, minSize, minSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }

}
