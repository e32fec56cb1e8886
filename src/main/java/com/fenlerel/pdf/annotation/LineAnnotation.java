package com.fenlerel.pdf.annotation;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFPoint;

/** Class containing line annotation properties. Inherits all properties. */
public class LineAnnotation extends ShapeAnnotation
{

	/**
	 * Ordinals must match the native line-ending codes, because values are passed and read by
	 * ordinal; adding or reordering constants breaks that mapping.
	 */
	public enum LineEnding
	{
		/** No line ending is drawn. */
		LE_NONE,
		/** A square filled with the annotation's interior color. */
		LE_SQUARE,
		/** A circle filled with the annotation's interior color. */
		LE_CIRCLE,
		/** A diamond shape filled with the annotation's interior color. */
		LE_DIAMOND,
		/** Two short lines meeting in an acute angle. */
		LE_OPEN_ARROW,
		/**
		 * Two short lines meeting in an acute angle forming a triangular
		 * closed arrowhead filled with the annotation's interior color.
		 */
		LE_CLOSED_ARROW
	}

	/**
	 * pointNumber is 1 or 2 and selects the line end.
	 */
	private native int getLENative(int pointNumber);
	private native void getPointNative(PDFPoint point, int pointNumber);
	private native int setLENative(int le, int pointNumber);
	private native int setPoint1Native(float x, float y);
	private native int setPoint2Native(float x, float y);

	/**
	 * An out-of-range native code throws ArrayIndexOutOfBoundsException.
	 */
	public LineEnding getLineEnding1()
	{
		// Native code for end 1 indexes straight into values().
		return LineEnding.values()[getLENative(1)];
	}

	public LineEnding getLineEnding2()
	{
		return LineEnding.values()[getLENative(2)];
	}

	public PDFPoint getPoint1()
	{
		// Each call returns a new point that the native side fills in.
		PDFPoint point = new PDFPoint();
		getPointNative(point, 1);
		return point;
	}

	public PDFPoint getPoint2()
	{
		PDFPoint point = new PDFPoint();
		getPointNative(point, 2);
		return point;
	}

	public void setLineEnding1(LineEnding lineEnding)
	{
		// The ordinal is sent as the native code for end 1.
		PDFError.throwError(setLENative(lineEnding.ordinal(), 1));
	}

	public void setLineEnding2(LineEnding lineEnding)
	{
		PDFError.throwError(setLENative(lineEnding.ordinal(), 2));
	}

	public void setPoint1(PDFPoint point)
	{
		// point must not be null; its coordinates are passed separately.
		PDFError.throwError(setPoint1Native(point.x, point.y));
	}

	public void setPoint2(PDFPoint point)
	{
		PDFError.throwError(setPoint2Native(point.x, point.y));
	}

}
