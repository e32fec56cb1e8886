/*
 * Reads a basic-constraints extension's CA flag and path length through its native handle.
 */
package com.fenlerel.pdf.signatures;

public class PDFCertificateBasicConstraints extends PDFCertificateExtension
{
    public PDFCertificateBasicConstraints(long handle) {
        super(handle);
    }

    public native boolean isCA();
    public native int getPathLen();
}
