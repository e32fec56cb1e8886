package com.fenlerel.pdf;

/**
 * A page's text: its characters in reading order, each with its quadrilateral in user space, the
 * lines and words they form, and a selection (an anchor and a cursor offset).
 */
public class PDFText
{
	/**
	 * The engine object the native methods work on; 0 before init.
	 */
	private long _handle = 0;

	/**
	 * The out parameter of getOffset1.
	 */
	public static class OffsetResult
	{
		public int lineIdx;
	}

	/**
	 * A start and an end offset into the text, for example a word from getWord. It can't be
	 * changed after it is made.
	 */
	public static class TextRegion
	{
		private final int mStart;
		private final int mEnd;

		public TextRegion(int start, int end)
		{
			mStart = start;
			mEnd = end;
		}

		public int getStart()
		{
			return mStart;
		}

		public int getEnd()
		{
			return mEnd;
		}
	}

	public PDFText()
	{
		// init reports through its return code, and PDFError.throwError checks that code.
		PDFError.throwError(init());
	}

	/**
	 * destroy runs only from here, so the native text lives until this object is collected.
	 * Nothing here frees it sooner.
	 */
	@Override protected void finalize() throws Throwable
	{
		destroy();
		super.finalize();
	}

	// NATIVE METHODS
	private native int init();

	private native void destroy();

	public native int length();

	/** The offset of str at or after from, or -1. */
	public native int indexOf(String str, int from);

	public native String extractText(int start, int end);

	/** Moves the cursor to offset; without extend the anchor goes there too. */
	public native void setCursor(int offset, boolean extend);

	public native int getSelectionStart();

	public native int getSelectionEnd();

	/** The number of quadrilaterals covering the selection, one a line. */
	public native int quadrilaterals();

	public native PDFQuadrilateral getQuadrilateral(int index);

	/** The bottom and top of the cursor (selection end). */
	public native void getCursorPoints(PDFPoint bottom, PDFPoint top);

	/** The bottom and top of the anchor (selection start); false without a selection. */
	public native boolean getAltCursorPoints(PDFPoint bottom, PDFPoint top);

	public native int getLineIndex(int offset);

	public native int getLineEnd(int lineIndex);

	/** The quadrilateral of a line, null past the last line. */
	public native PDFQuadrilateral getLineQuadrilateral(int lineIndex);

	/** The offset nearest to the point; with exact, -1 where no character holds it. */
	public native int getTextOffset(float x, float y, boolean exact);

	public native TextRegion getWord(int offset);

	/**
	 * forward chooses whether the border after or before offset is returned.
	 */
	public native int getNextWordBorder(int offset, boolean forward);

	/**
	 * result receives lineIdx along with the offset.
	 */
	public native int getOffset1(float x, float y, boolean exact, OffsetResult result);

	/** Drops the characters outside the crop box. */
	public native void cullSequences(PDFRect cropBox);

	/** Puts the text in reading order (top to bottom, left to right) as seen through m. */
	public native void reorderSequencesGeographically(PDFMatrix m);
}
