package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFError;

/**
 * What a new signature states (signer, reason, location, type), for the engine to sign with.
 */
public class PDFSigningInfo
{
	private long _handle = 0;

	public PDFSigningInfo()
	{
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
