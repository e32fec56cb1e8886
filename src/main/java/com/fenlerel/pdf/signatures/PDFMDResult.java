/*
 * Holds one modification-detection result: a status, a reason, a page index and a field name. It
 * is built either from enum values or from native integer codes, which the int constructor maps
 * through fromLib. No setters exist, so values stay fixed after construction.
 */
package com.fenlerel.pdf.signatures;

public class PDFMDResult
{
	private PDFSignatureConstants.MDStatus mStatus = PDFSignatureConstants.MDStatus.UNKNOWN;
	private PDFSignatureConstants.MDReason mReason = PDFSignatureConstants.MDReason.UNKNOWN;
	/**
	 * Both constructors assign all four fields, so these defaults (UNKNOWN, -1, empty string)
	 * never survive construction.
	 */
	private int mPageIdx = -1;
	private String mFieldName = "";

	public PDFMDResult(final PDFSignatureConstants.MDStatus status, final PDFSignatureConstants.MDReason reason, final int pageIdx, final String fieldName)
	{
		this.mStatus = status;
		this.mReason = reason;
		this.mPageIdx = pageIdx;
		this.mFieldName = fieldName;
	}

	public PDFMDResult(final int status, int reason, final int pageIdx, final String fieldName)
	{
		this.mStatus = PDFSignatureConstants.MDStatus.fromLib(status);
		this.mReason = PDFSignatureConstants.MDReason.fromLib(reason);
		this.mPageIdx = pageIdx;
		this.mFieldName = fieldName;
	}

	public String getFieldName()
	{
		return mFieldName;
	}

	public int getPageIdx()
	{
		return mPageIdx;
	}

	public PDFSignatureConstants.MDReason getReason()
	{
		return mReason;
	}

	public PDFSignatureConstants.MDStatus getStatus()
	{
		return mStatus;
	}
}
