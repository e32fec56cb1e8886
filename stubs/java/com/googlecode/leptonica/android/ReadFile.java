/*
 * Stand-in for tess-two's Leptonica file and bitmap reader (com.rmtheis:tess-two, whose engine is
 * built for Android only). Just the member the app calls.
 */
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

/** Makes a Pix from other image forms. */
public class ReadFile {
    /** A Pix holding a copy of the bitmap's pixels. */
    public static Pix readBitmap(Bitmap bmp) {
        if (bmp == null)
            throw new IllegalArgumentException("Source must be non-null");
        // This stub copies a bitmap of any config to ARGB_8888, unlike tess-two, which throws
        // unless the source already is ARGB_8888.
        return new Pix(bmp.copy(Bitmap.Config.ARGB_8888, false));
    }
}
