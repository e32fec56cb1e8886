/*
 * Wraps a native helper whose state is referenced by _handle. The constructor runs init and
 * finalization runs destroy. The PostScript-name lookup returns its native status code through a
 * one-element array, which is passed to PDFError.throwError.
 */
package com.fenlerel.pdf;

public class PDFFreeTypeTools
{
	private long _handle;

	public PDFFreeTypeTools()
	{
		PDFError.throwError(init());
	}

	@Override
	protected void finalize() throws Throwable
	{
		destroy();
		super.finalize();
	}

	public String getTrueTypePostscriptName(String path)
	{
		int[] errArr = new int[1];
		String ret = getTrueTypePostscriptNameNative(path, errArr);
		PDFError.throwError(errArr[0]);
		return ret;
	}

	// Native methods
	private native int init();

	private native void destroy();

	private native String getTrueTypePostscriptNameNative(String path,
			int[] errArr);

}
