package com.fenlerel.pdf;

/**
 * An error code from the engine. Unchecked: the wrappers throw it from plain methods.
 */
public class PDFError extends RuntimeException
{
	private final int mErrorCode;

	public PDFError(int errorCode)
	{
		// The code is kept for callers and shown in the message, e.g. "PDF error 5".
		super("PDF error " + errorCode);
		mErrorCode = errorCode;
	}

	public int errorCode()
	{
		return mErrorCode;
	}

	/**
	 * Zero is success and returns; any other code is thrown.
	 */
	public static void throwError(int errorCode)
	{
		if (errorCode != 0)
			throw new PDFError(errorCode);
	}
}
