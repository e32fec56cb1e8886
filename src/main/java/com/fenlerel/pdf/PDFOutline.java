package com.fenlerel.pdf;

/**
 * The document's outline (bookmarks).
 */
public class PDFOutline
{
	private long _handle = 0;

	public PDFOutline(PDFDocument document)
	{
		PDFError.throwError(init(document));
	}

	@Override protected void finalize() throws Throwable
	{
		// The native outline is released when the object is collected, as with the document.
		destroy();
		super.finalize();
	}

	// NATIVE METHODS
	private native int init(PDFDocument document);

	private native void destroy();
}
