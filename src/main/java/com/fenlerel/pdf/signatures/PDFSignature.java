package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.UtilsSE;
import com.fenlerel.pdf.form.PDFFormField;

import java.util.Date;

/**
 * A signature of the document (a signature field's value) with the results of its verification.
 */
public class PDFSignature
{
	/**
	 * The engine's signature object, set through init.
	 */
	private long _handle = 0;

	public PDFSignature(long handle)
	{
		// Wraps a handle from the engine, such as one from PDFSignatureCache; a failing init is
		// raised.
		PDFError.throwError(init(handle));
	}

	@Override protected void finalize() throws Throwable
	{
		destroy();
		super.finalize();
	}

	/**
	 * The engine's signature object; PDFSignatureCache.findNext takes it as the place to continue
	 * from. It holds only while this object is reachable.
	 */
	public long getHandle()
	{
		return _handle;
	}

	public PDFSignatureConstants.SigType getType()
	{
		// The engine's number is turned into the matching enum constant.
		return PDFSignatureConstants.SigType.fromLib(getTypeNative());
	}

	public PDFSignatureConstants.SigStatus getStatus()
	{
		return PDFSignatureConstants.SigStatus.fromLib(getStatusNative());
	}

	public PDFSignatureConstants.SigSignStatus getSigningStatus()
	{
		return PDFSignatureConstants.SigSignStatus.fromLib(getSigningStatusNative());
	}

	public PDFSignatureConstants.SigModStatus getModStatus()
	{
		return PDFSignatureConstants.SigModStatus.fromLib(getModStatusNative());
	}

	public PDFSignatureConstants.MDStatus getMDStatus()
	{
		return PDFSignatureConstants.MDStatus.fromLib(getMDStatusNative());
	}

	public PDFSignatureConstants.DigestAlgorithm getContentDigestAlgorithm()
	{
		return PDFSignatureConstants.DigestAlgorithm.fromLib(getContentDigestAlgorithmNative());
	}

	public PDFSignatureConstants.DigestAlgorithm getSigningDigestAlgorithm()
	{
		return PDFSignatureConstants.DigestAlgorithm.fromLib(getSigningDigestAlgorithmNative());
	}

	public PDFSignatureConstants.EncryptAlgorithm getSigningEncryptAlgorithm()
	{
		return PDFSignatureConstants.EncryptAlgorithm.fromLib(getSigningEncryptAlgorithmNative());
	}

	public Date getSigningTime()
	{
		// The engine gives a PDF date string; null comes back where it is missing or can't be
		// read.
		return UtilsSE.parsePdfDateString(getSigningTimeNative());
	}

	/** null without a time stamp. */
	public PDFTimeStamp getSigningTimeStamp()
	{
		long handle = getSigningTimeStampNative();
		// A handle of 0 from the engine means there is none.
		return handle != 0 ? new PDFTimeStamp(handle) : null;
	}

	/** null without a certificate. */
	public PDFCertificate getSigningCertificate()
	{
		long handle = getSigningCertificateNative();
		// A handle of 0 from the engine means there is none.
		return handle != 0 ? new PDFCertificate(handle) : null;
	}

	// NATIVE METHODS
	private native int init(long handle);

	private native void destroy();

	private native int getTypeNative();

	private native int getStatusNative();

	private native int getSigningStatusNative();

	private native int getModStatusNative();

	private native int getMDStatusNative();

	private native int getContentDigestAlgorithmNative();

	private native int getSigningDigestAlgorithmNative();

	private native int getSigningEncryptAlgorithmNative();

	private native String getSigningTimeNative();

	private native long getSigningTimeStampNative();

	private native long getSigningCertificateNative();

	public native String getSignerName();

	public native String getSignerContactInfo();

	public native String getSigningLocation();

	public native String getSigningReason();

	/** The end offset of the revision the signature covers. */
	public native long getSignedContentSize();

	/**
	 * This is the hash that PDFSignatureCache.find looks signatures up by.
	 */
	public native byte[] getSignatureDataHash();

	public native PDFFormField getParentFormField();

	public native int getNumSigRefs();

	public native PDFSignatureReference getSigRef(int index);

	public native int getNumMDResults();

	public native PDFMDResult getMDResult(int index);
}
