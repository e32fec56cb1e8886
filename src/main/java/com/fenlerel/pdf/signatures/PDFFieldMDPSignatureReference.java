/*
 * Wraps a native field-lock signature reference: it exposes the names of the locked fields and
 * turns the native integer codes for permissions and lock action into enums.
 */
package com.fenlerel.pdf.signatures;

public class PDFFieldMDPSignatureReference extends PDFSignatureReference
{
	public PDFFieldMDPSignatureReference(long handle)
	{
		super(handle);
	}

	public native String[] getLockFields();

	/**
	 * The native int goes through MDPPermissions.fromLib, so which enum comes back is decided in
	 * PDFSignatureConstants.
	 */
	public PDFSignatureConstants.MDPPermissions getMDPPermissions()
	{
		return PDFSignatureConstants.MDPPermissions.fromLib(getMDPPermissionsNative());
	}

	public PDFSignatureConstants.FieldLockAction getFieldLockAction()
	{
		return PDFSignatureConstants.FieldLockAction.fromLib(getFieldLockActionNative());
	}

	private native int getFieldLockActionNative();

	private native int getMDPPermissionsNative();
}
