package com.fenlerel.pdf.annotation;

import com.fenlerel.pdf.PDFSize;

/**
 * Class containing square annotation properties. Inherits all properties.
 */
public class SquareAnnotation extends ShapeAnnotation {

	/**
	 * The minimum size is three border widths, so a border of 1.5 gives 4.5 by 4.5.
	 */
	@Override
	public PDFSize getMinSize(int flags) {
		// This overwrites the shared minimumSize instance, which is then returned.
		minimumSize.width = minimumSize.height = getBorderWidth() * 3.f;
		return minimumSize;
	}

}
