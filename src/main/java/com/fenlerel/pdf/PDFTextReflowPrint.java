package com.fenlerel.pdf;

/**
 * A page's text laid out in lines for reflow: scaled by scale and wrapped at printWidth pixels.
 */
public class PDFTextReflowPrint
{
	/**
	 * The engine object the native methods work on; 0 before init.
	 */
	private long _handle = 0;

	/**
	 * scale and printWidth are fixed here and nothing changes them, so another width needs a new
	 * object.
	 */
	public PDFTextReflowPrint(PDFText text, float scale, int printWidth)
	{
		PDFError.throwError(init(text, scale, printWidth));
	}

	@Override protected void finalize() throws Throwable
	{
		// The layout is freed only when this object is collected.
		destroy();
		super.finalize();
	}

	// NATIVE METHODS
	private native int init(PDFText text, float scale, int printWidth);

	private native void destroy();

	public native float getTotalHeight();

	public native int getLinesCount();

	/** The line's top, in pixels from the top of the print. */
	public native float getLineY(int line);

	/** The offset in the text of the line's first character. */
	public native int getLineStart(int line);

	public native int getLineIndexByChar(int charIndex);

	/** The line at y pixels from the top of the print. */
	public native int getLineIndexByOffset(int y);
}
