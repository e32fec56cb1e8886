/*
 * Base wrapper for a native certificate extension. The handle constructor runs native init and
 * passes the status to PDFError, the shared fields (id, type, criticality, raw value) are read
 * natively, and finalize calls destroy.
 */
package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFError;

/**
 * The base class of all supported certificate extensions
 * @see PDFCertificateExtendedKeyUsage
 * @see PDFCertificateBasicConstraints
 * @see PDFCertificateKeyUsage
 * @see PDFCertificate
 */
public class PDFCertificateExtension
{
    private long _handle = 0;

    public PDFCertificateExtension(long handle)
    {
        PDFError.throwError(init(handle));
    }

    /**
     * Performs no native init, so no native extension is bound by this constructor.
     */
    public PDFCertificateExtension()
    {

    }

    public native String getId();

    private native int getTypeNative();
    /**
     * Maps the native type code to a CertExtensionType constant.
     */
    public PDFSignatureConstants.CertExtensionType getType() {
        return PDFSignatureConstants.CertExtensionType.fromLib(getTypeNative());
    }

    public native boolean isCritical();

    public native byte[] getValue();

    private native int init(long handle);

    private native void destroy();

    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    public long getHandle()
    {
        return _handle;
    }

}
