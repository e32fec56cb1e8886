/*
 * Signature reference that reads DocMDP permissions as a native integer and maps it through
 * MDPPermissions.fromLib, with the handle bound by PDFSignatureReference.
 */
package com.fenlerel.pdf.signatures;

/**
 * Signature reference holding the DocMDP permissions.
 * @see PDFSignatureReference
 */
public class PDFDocMDPSignatureReference extends PDFSignatureReference{
    public PDFDocMDPSignatureReference(long handle)
    {
        super(handle);
    }

    private native int getMDPPermissionsNative();
    public PDFSignatureConstants.MDPPermissions getMDPPermissions()
    {
        int perm = getMDPPermissionsNative();
        return PDFSignatureConstants.MDPPermissions.fromLib(perm);
    }
}
