package com.fenlerel.pdf;

import android.graphics.Bitmap;

import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.WidgetAnnotation;

/**
 * One page of a document, opened by index. Coordinates are the page's user space (points, y up);
 * the matrices given map them to device pixels (y down).
 */
public class PDFPage
{
	private long _handle = 0;
	private final PDFDocument mDocument;

	public PDFPage(PDFDocument document)
	{
		mDocument = document;
		// A failing init throws from the constructor, so no page object is returned.
		PDFError.throwError(init(document));
	}

	@Override protected void finalize() throws Throwable
	{
		// The native page is released when the object is collected.
		destroy();
		super.finalize();
	}

	public PDFDocument getDocument()
	{
		return mDocument;
	}

	public void open(int pageIndex)
	{
		// A nonzero code from the engine is thrown as a PDFError.
		PDFError.throwError(openNative(pageIndex));
	}

	/**
	 * The matrix mapping the page's user space onto the device rectangle at (x, y) of w by h
	 * pixels, with the page's rotation.
	 */
	public PDFMatrix makeTransformMappingContentToRect(float x, float y, float w, float h)
	{
		PDFMatrix m = new PDFMatrix();
		// The native call fills m in place; its code is checked before m is returned.
		PDFError.throwError(makeTransformMappingContentToRect(m, x, y, w, h));
		return m;
	}

	// NATIVE METHODS
	private native int init(PDFDocument document);

	private native void destroy();

	private native int openNative(int pageIndex);

	private native int makeTransformMappingContentToRect(PDFMatrix m, float x, float y, float w, float h);

	/** The page's size in points as shown, after its rotation. */
	public native PDFSize getContentSize();

	public native void getCropBox(PDFPoint ll, PDFPoint ur);

	public native float getUserUnit();

	public native int getRotation();

	/**
	 * Draws the page through m into pixels (ARGB, stride ints a row) and/or gives its text, as the
	 * flags ask (1 text, 2 annotations, 4 page content, 16 text for reflow); returns an error code.
	 */
	public native int loadContent(PDFMatrix m, int[] pixels, int stride, PDFText text, int flags);

	public native int getWarning();

	public native int getAnnotationsCount();

	public native Annotation getAnnotation(int index);

	public native Annotation getAnnotationById(PDFObjectIdentifier id);

	public native void removeAnnotation(Annotation annotation);

	public native Annotation addAnnotation(Class<? extends Annotation> annotationClass, PDFPoint ll, PDFPoint ur);

	public native Bitmap loadAnnotationBitmap(Annotation annotation, PDFMatrix m, int width, int height,
			Annotation.AppearanceMode mode, PDFText text);

	public native Bitmap loadWidgetScrollableContentBitmap(WidgetAnnotation widget, PDFMatrix m, int width,
			int height, float originX, float originY, int backgroundRGB, PDFText text);

	public native void loadReflowText(PDFTextReflowPrint reflowPrint, PDFText source, PDFText out,
			PDFCancellationSignal cancel);

	public native Bitmap printReflow(PDFTextReflowPrint reflowPrint, PDFText text, int width, int height, int y,
			PDFCancellationSignal cancel);
}
