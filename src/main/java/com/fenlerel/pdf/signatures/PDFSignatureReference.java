/*
 * Base owner of a native signature handle: the long-handle constructor initializes native state
 * and passes the result code to PDFError.throwError, and finalize releases it.
 */
package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFError;

public class PDFSignatureReference
{
	private long _handle = 0;

	public PDFSignatureReference()
	{
	}

	public PDFSignatureReference(long handle)
	{
		int result = init(handle);
		PDFError.throwError(result);
	}

	@Override
	protected void finalize() throws Throwable
	{
		destroy();
		super.finalize();
	}

	private native int init(long handle);

	private native void destroy();


	public long getHandle()
	{
		return _handle;
	}
}
