package com.norlarix.utils.imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.norlarix.network.BaseApiRequest;
import com.norlarix.utils.Logger;
import com.norlarix.utils.NetworkSetup;

/**
 * Volley image request run at LOW priority; all response decoding is serialized on one lock.
 */
public class BitmapRequest extends BaseApiRequest {

    /** Socket timeout in milliseconds for image requests */
    private static final int IMAGE_TIMEOUT_MS = 1000;

    /** Default number of retries for image requests */
    private static final int IMAGE_MAX_RETRIES = 2;

    /** Default backoff multiplier for image requests */
    private static final float IMAGE_BACKOFF_MULT = 2f;

    private final Bitmap.Config bitmapConfig;
    private final int maxWidth;
    private final int maxHeight;

    /** Decoding lock so that we don't decode more than one image at a time (to avoid OOM's) */
    private static final Object decodeLock = new Object();

    private Response.Listener<Bitmap> listener;

    public BitmapRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
                         Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {

        // Method 0 is GET in Volley.
        super(0, url, errorListener);

        // Attaches the timeout, retry count and backoff constants above to this request.
        setRetryPolicy(new DefaultRetryPolicy(IMAGE_TIMEOUT_MS, IMAGE_MAX_RETRIES, IMAGE_BACKOFF_MULT));

        this.listener = listener;

        bitmapConfig = decodeConfig;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public static BitmapRequest fetch(String url, Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {

        // Passing 0 for both bounds makes decodeResponse decode at full size in ARGB_8888 with no
        // downscaling.
        BitmapRequest bitmapRequest = new BitmapRequest(url, listener, 0, 0, Bitmap.Config.ARGB_8888, errorListener);
        Logger.debugLog("NETWORK", bitmapRequest.getUrl());
        NetworkSetup.getRequestQueue().add(bitmapRequest);
        return bitmapRequest;
    }

    @Override
    public com.android.volley.Request.Priority getPriority() {
        return com.android.volley.Request.Priority.LOW;
    }

    @Override
    protected void deliverResponse(Object response) {
        deliverBitmap((Bitmap) response);
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        // Serialize all decode on a global lock to reduce concurrent heap usage.
        synchronized (decodeLock) {
            try {
                return decodeResponse(response);
            } catch (OutOfMemoryError e) {
                VolleyLog.e("Caught OOM for %d byte image, url=%s", response.data.length, getUrl());
                return Response.error(new ParseError(e));
            }
        }
    }

    private Response<Bitmap> decodeResponse(NetworkResponse response) {
        byte[] data = response.data;
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        // The bounds pass fills outWidth and outHeight without allocating pixels. The flag must be
        // reset before the real decode, or that decode would return null.
        decodeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
        decodeOptions.inJustDecodeBounds = false;

        Bitmap decodedBitmap = null;

        if (maxWidth == 0 && maxHeight == 0) {
            decodeOptions.inPreferredConfig = bitmapConfig;
            decodeOptions.inSampleSize = 1;
            // The disk cache may adjust the options here; it is called after inSampleSize is set
            // so it sees the final values.
            ImageLoader.prepareOptions(decodeOptions);
            decodedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
        } else {

            int actualWidth = decodeOptions.outWidth;
            int actualHeight = decodeOptions.outHeight;

            int desiredWidth = resolveDimension(maxWidth, maxHeight, actualWidth, actualHeight);
            int desiredHeight = resolveDimension(maxHeight, maxWidth, actualHeight, actualWidth);

            decodeOptions.inSampleSize = computeSampleSize(actualWidth, actualHeight, desiredWidth, desiredHeight);
            ImageLoader.prepareOptions(decodeOptions);
            Bitmap tempBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);

            // If necessary, scale down to the maximal acceptable size.
            if (tempBitmap != null && (tempBitmap.getWidth() > desiredWidth || tempBitmap.getHeight() > desiredHeight)) {
                decodedBitmap = Bitmap.createScaledBitmap(tempBitmap, desiredWidth, desiredHeight, true);
                tempBitmap.recycle();
            } else {
                decodedBitmap = tempBitmap;
            }
        }

        if (decodedBitmap == null) {
            // A null decode becomes a parse error rather than a null success.
            return Response.error(new ParseError(response));
        } else {
            return Response.success(decodedBitmap, HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    protected void deliverBitmap(Bitmap response) {
        if (listener != null) {
            listener.onResponse(response);
        }
        // The listener is cleared so it fires at most once and the request stops holding it.
        listener = null;
    }

    /**
     * Scales one side of a rectangle to fit aspect ratio.
     *
     * @param maxPrimary Maximum size of the primary dimension (i.e. width for
     *        max width), or zero to maintain aspect ratio with secondary
     *        dimension
     * @param maxSecondary Maximum size of the secondary dimension, or zero to
     *        maintain aspect ratio with primary dimension
     * @param actualPrimary Actual size of the primary dimension
     * @param actualSecondary Actual size of the secondary dimension
     */
    private static int resolveDimension(int maxPrimary, int maxSecondary, int actualPrimary, int actualSecondary) {
        // If no dominant value at all, just return the actual.
        if ((maxPrimary == 0) && (maxSecondary == 0)) {
            return actualPrimary;
        }

        // If primary is unspecified, scale primary to match secondary's scaling ratio.
        if (maxPrimary == 0) {
            double ratio = (double) maxSecondary / (double) actualSecondary;
            return (int) (actualPrimary * ratio);
        }

        if (maxSecondary == 0) {
            return maxPrimary;
        }

        double ratio = (double) actualSecondary / (double) actualPrimary;
        int resized = maxPrimary;
        if (resized * ratio > maxSecondary) {
            resized = (int) (maxSecondary / ratio);
        }
        return resized;
    }

    /**
     * Returns the largest power-of-two divisor for use in downscaling a bitmap
     * that will not result in the scaling past the desired dimensions.
     *
     * @param actualWidth Actual width of the bitmap
     * @param actualHeight Actual height of the bitmap
     * @param desiredWidth Desired width of the bitmap
     * @param desiredHeight Desired height of the bitmap
     */
    private static int computeSampleSize(int actualWidth, int actualHeight, int desiredWidth, int desiredHeight) {
        // Figure out how much to scale down by
        double widthRatio = (double) actualWidth / (double) desiredWidth;
        double heightRatio = (double) actualHeight / (double) desiredHeight;
        double sampleSize = Math.min(widthRatio, heightRatio);

        // Binary round
        float n = 1.0f;
        while ((n * 2) <= sampleSize) {
            n *= 2;
        }
        return (int) n;
    }

}
