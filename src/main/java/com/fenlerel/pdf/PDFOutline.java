package com.fenlerel.pdf;

/**
 * The document's outline (bookmarks), its items in document order with their nesting level.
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
		destroy();
		super.finalize();
	}

	// NATIVE METHODS
	private native int init(PDFDocument document);

	private native void destroy();

	public native int count();

	public native String getTitle(int index);

	/** 0 for a top item, 1 for its children, ... */
	public native int getLevel(int index);

	public native PDFDestination getDestination(int index);
}
