package com.quatetix.bookscanner.image;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Rotates bitmaps. The source bitmap is left as it is.
 */
public class ImageRotator {

	/**
	 * @return a new bitmap turned clockwise by the given degrees, or null when there is not
	 *         enough memory for it
	 */
	public static Bitmap rotate(Bitmap bitmap, int degrees) {
		Matrix m = new Matrix();
		m.setRotate(degrees);
		try {
			// Only OutOfMemoryError is turned into null, so callers must check the result.
			// Filtering smooths the turned pixels.
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
}
