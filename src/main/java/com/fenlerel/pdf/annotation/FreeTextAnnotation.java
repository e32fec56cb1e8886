package com.fenlerel.pdf.annotation;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFPage;

/**
 * Free text annotation: text shown in a box on the page.
 */
public class FreeTextAnnotation extends MarkupAnnotation
{
	/** Shows the text without its appearance while it is edited. */
	public native void startEditing();

	/** Sets the text and grows the box to hold it (across too, with resizeHorizontally). */
	public void setContentsAndResize(String contents, PDFPage page, boolean resizeHorizontally)
	{
		// A failing code from the engine is raised through PDFError.throwError.
		PDFError.throwError(setContentsAndResizeNative(contents, page, resizeHorizontally));
	}

	private native int setContentsAndResizeNative(String contents, PDFPage page, boolean resizeHorizontally);
}
