/*
 * Stand-in for tess-two's Leptonica image (com.rmtheis:tess-two, whose engine is built for Android
 * only): a Pix here holds the pixels of the bitmap it was read from. Just the members the app calls.
 */
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

/** An image handed to the OCR engine. */
public class Pix {
    private final Bitmap bitmap;

    Pix(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The image's pixels (the OCR engine stand-in reads them). */
    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }
}
