package com.quatetix.bookscanner.image;

import android.graphics.Matrix;

/**
 * Geometry helpers for oriented images.
 */
public class ImageProcessing {

	/** A change of a page's rotation chosen by the user. */
	public enum ImageOperation {
		ROTATE_RIGHT(1),
		ROTATE_LEFT(3),
		ROTATE_180(2);

		private final int quarterTurns;

		private ImageOperation(int quarterTurns) {
			this.quarterTurns = quarterTurns;
		}
	}

	/** The orientation after the operation; UNDEFINED counts as NORMAL. */
	public static ImageOrientation applyOperation(ImageOrientation orientation, ImageOperation operation) {
		// For example, ROTATE_270 turned right gives (3 + 1) % 4 = 0, which is NORMAL. The result
		// is never UNDEFINED.
		return ImageOrientation.fromQuarterTurns((Math.max(orientation.getValue(), 0) + operation.quarterTurns) % 4);
	}

	/**
	 * The rotation an orientation stands for; UNDEFINED and NORMAL give the identity.
	 */
	public static Matrix getOrientationMatrix(ImageOrientation orientation) {
		Matrix m = new Matrix();
		// Only positive values rotate. Without this test, UNDEFINED's -1 would become a -90 degree
		// turn.
		if (orientation.getValue() > 0) {
			m.setRotate(orientation.getValue() * 90);
		}
		return m;
	}
}
