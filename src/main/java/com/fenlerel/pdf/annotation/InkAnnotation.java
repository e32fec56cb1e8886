package com.fenlerel.pdf.annotation;

import android.graphics.Bitmap;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFMatrix;

/**
 * Ink annotation: free hand strokes.
 */
public class InkAnnotation extends MarkupAnnotation
{
	/** Starts a new stroke at the point (user space). */
	public void moveTo(float x, float y)
	{
		// Later addPoint calls extend the stroke that this call begins.
		PDFError.throwError(moveToNative(x, y));
	}

	public void addPoint(float x, float y)
	{
		PDFError.throwError(addPointNative(x, y));
	}

	/** Draws the last count points before end (from the last stroke's end) through m into bitmap. */
	public void drawPointsBackwards(PDFMatrix m, Bitmap bitmap, int count, int end)
	{
		// count and end are counted in points back from the last stroke's end. Only that tail is
		// drawn into bitmap through m.
		PDFError.throwError(drawPointsBackwardsNative(m, bitmap, count, end));
	}

	private native int moveToNative(float x, float y);

	private native int addPointNative(float x, float y);

	private native int drawPointsBackwardsNative(PDFMatrix m, Bitmap bitmap, int count, int end);
}
