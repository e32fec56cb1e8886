package com.quatetix.bookscanner.image;

import android.graphics.Matrix;

/**
 * Geometry helpers for oriented images.
 */
public class ImageProcessing {

	/**
	 * The rotation an orientation stands for; UNDEFINED and NORMAL give the identity.
	 */
	public static Matrix getOrientationMatrix(ImageOrientation orientation) {
		Matrix m = new Matrix();
		if (orientation.getValue() > 0) {
			m.setRotate(orientation.getValue() * 90);
		}
		return m;
	}
}
