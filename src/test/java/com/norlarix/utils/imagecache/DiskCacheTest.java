/*
 * A large bitmap is written, then a small mutable one is put with isMutable, so DiskCache offers
 * it for reuse, and the large one is read back at full size.
 */
package com.norlarix.utils.imagecache;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Bitmaps read back from the disk cache, decoded by Android's real decoder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiskCacheTest {
    @Test
    public void aFullSizeReadIsNotDecodedIntoASmallerReusableBitmap() {
        DiskCache cache = new DiskCache(new ImageLoader.CacheParams(RuntimeEnvironment.getApplication(), "test"));
        cache.putBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), "http://img.example/big.jpg", false);
        cache.putBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "http://img.example/small.jpg", true);
        // Width and height 0 leave inSampleSize at 0, counted as 1, so the decode needs 200*100*4
        // = 80000 bytes against the 64 of the 4x4 bitmap; canReuse refuses it and the width stays
        // 200.
        Bitmap read = cache.getBitmap("http://img.example/big.jpg", 0, 0);
        assertNotNull(read);
        assertEquals(200, read.getWidth());
    }
}
