package com.fenlerel.pdf.annotation;

import com.fenlerel.pdf.PDFSize;

/**
 * Defines circle or ellipse type annotation.
 */
public class CircleAnnotation extends ShapeAnnotation {

	/**
	 * The minimum size is three border widths, so a border of 2 gives a 6 by 6 minimum.
	 */
	@Override
	public PDFSize getMinSize(int flags) {
		// The shared minimumSize instance is overwritten and returned, so callers see later
		// changes to it.
		minimumSize.width = minimumSize.height = getBorderWidth() * 3.f;
		return minimumSize;
	}
}
