package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFError;

/**
 * A private key the engine signs with.
 */
public class PDFPrivateKeyImpl
{
	private long _handle = 0;

	public PDFPrivateKeyImpl()
	{
		// init reports through its return code, and PDFError.throwError checks that code.
		PDFError.throwError(init());
	}

	@Override protected void finalize() throws Throwable
	{
		destroy();
		super.finalize();
	}

	/**
	 * destroy runs from finalize, so this handle holds only while this object is reachable. Keep a
	 * reference for as long as the engine uses it.
	 */
	public long getHandle()
	{
		return _handle;
	}

	// NATIVE METHODS
	private native int init();

	private native void destroy();
}
