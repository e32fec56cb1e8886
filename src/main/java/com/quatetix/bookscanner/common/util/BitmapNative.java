package com.quatetix.bookscanner.common.util;

import android.graphics.Bitmap;

/**
 * Native bitmap helpers: a JPEG file written as a stream, one bitmap (or band of rows) after
 * another, and a blur check of a page in the picture the page detection read last.
 */
public class BitmapNative {

    static {
        // Loaded on the class's first use. If the library is missing, that use throws
        // UnsatisfiedLinkError. The compress calls share one open file, so they go in order:
        // create, send, finish.
        System.loadLibrary("jpeg-turbo");
    }

    /** Opens a JPEG file of width x height at the quality (0-100); 0, or -1 on failure. */
    public static native int createCompress(int width, int height, int quality, String path);

    /** Adds the rows of the bitmap to the open file; the number of rows written, or -1. */
    public static native int sendBitmap(Bitmap bitmap);

    /** Closes the file; 0 when all its rows were written, below 0 on failure. */
    public static native int finishCompress();

    /**
     * Whether the page with the corners x0..x3, y0..y3 (in srcWidth x srcHeight coordinates, the
     * size of the picture the detection read) is blurred in that picture; false when the picture
     * is not at hand.
     */
    public static native boolean isQuadBlurred(int srcWidth, int srcHeight, int[] coords);
}
