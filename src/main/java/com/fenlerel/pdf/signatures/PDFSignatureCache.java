package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;

/**
 * The document's signatures, in document order, found by the hash of their data.
 */
public class PDFSignatureCache
{
	private long _handle = 0;

	public PDFSignatureCache(PDFDocument document)
	{
		// The cache is built over the document's engine object.
		PDFError.throwError(init(document.getHandle()));
	}

	@Override protected void finalize() throws Throwable
	{
		destroy();
		super.finalize();
	}

	/** The signature after prev (the first for null); null after the last. */
	public PDFSignature findNext(PDFSignature prev)
	{
		// 0 asks for the first signature. Call again with each result until null to walk them all.
		long handle = findNextNative(prev != null ? prev.getHandle() : 0);
		return handle != 0 ? new PDFSignature(handle) : null;
	}

	/** The signature whose data has this hash, or null. */
	public PDFSignature find(byte[] sigDataHash)
	{
		// The hash is matched against getSignatureDataHash of the document's signatures.
		long handle = findNative(sigDataHash);
		return handle != 0 ? new PDFSignature(handle) : null;
	}

	// NATIVE METHODS
	private native int init(long documentHandle);

	private native void destroy();

	private native long findNextNative(long prevHandle);

	private native long findNative(byte[] sigDataHash);
}
