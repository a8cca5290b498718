/*
 * Describes one entry of the image size table: a category, a short name, a pixel size, and that
 * size divided by the display density.
 */
package com.norlarix.utils.imagecache;

import com.norlarix.app.PVApplication;

public class ImageSpec {

    public enum SizeCategory {
        Y, X, E, L, M, S;
    }

    private SizeCategory category;
    private String name;
    private int sizePx;
    private int densityPx;

    public ImageSpec(SizeCategory category, String name, int sizePx) {
        super();
        this.category = category;
        this.name = name;
        this.sizePx = sizePx;
        // The result is truncated to an int; for example, 300 px at density 2.0 gives 150. It
        // reads display metrics through the application instance at construction.
        this.densityPx = (int) ((float) sizePx / PVApplication.getInstance().getResources().getDisplayMetrics().density);
    }

    public String getName() {
        return name;
    }

    public int getSizePx() {
        return sizePx;
    }

    public SizeCategory getCategory() {
        return category;
    }
}
