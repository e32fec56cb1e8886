/*
 * Java view of a native certificate, bound through a handle passed to native init and released by
 * destroy in finalize. Raw fields come straight from native methods. Dates arrive as strings that
 * UtilsSE.parsePdfDateString turns into Date, and algorithm and status codes arrive as integers
 * that the matching PDFSignatureConstants fromLib maps to enum constants. The extension and issuer
 * accessors wrap a non-zero native handle in a new Java object and return null when the handle is
 * 0.
 */
package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.UtilsSE;

import java.util.Date;

public class PDFCertificate
{
    /**
     * Only read by getHandle. No Java statement in this class writes it, so only native code can
     * change it from 0.
     */
    private long _handle = 0;

    /**
     * Hands the given handle to native init and passes the returned status to PDFError.throwError.
     */
    public PDFCertificate(long handle) {
        PDFError.throwError(init(handle));
    }

    private native int init(long handle);

    private native void destroy();

    public long getHandle()
    {
        return _handle;
    }

    public native byte[] getCertificateDataHash();
    public native byte[] getCertificateData();

    ///////////////////////////////////////////////////////////////////////////////////////
    // Certificate data
    ///////////////////////////////////////////////////////////////////////////////////////

    public native int getVersion();

    public native byte[] getSerialNumber();

    private native int getSigningDigestAlgorithmNative();
    private native int getSigningEncryptAlgorithmNative();

    public native String getIssuerName();
    public native byte[] getIssuerUID();

    private native String getValidFromNative();
    private native String getValidToNative();

    public native String getSubjectName();
    public native byte[] getSubjectUID();

    private native int getPublicKeyAlgorithmNative();
    public native int getPublicKeySize();

    public native int getNumExtensions();
    public native PDFCertificateExtension getExtension(int index);

    private native int getChainStatusNative();
    private native String getChainExpirationTimeNative();
    /**
     * Maps the native chain status code to a CertStatus constant.
     */
    public PDFSignatureConstants.CertStatus getChainStatus() {
        return PDFSignatureConstants.CertStatus.fromLib(getChainStatusNative());
    }
    /**
     * The expiration time comes back as a PDF date string and is parsed here.
     */
    public Date getChainExpirationTime() {
        return UtilsSE.parsePdfDateString(getChainExpirationTimeNative());
    }

    public PDFSignatureConstants.DigestAlgorithm getSigningDigestAlgorithm() {
        return PDFSignatureConstants.DigestAlgorithm.fromLib(getSigningDigestAlgorithmNative());
    }

    public PDFSignatureConstants.EncryptAlgorithm getSigningEncryptAlgorithm() {
        return PDFSignatureConstants.EncryptAlgorithm.fromLib(getSigningEncryptAlgorithmNative());
    }

    public Date getValidFrom() {
        return UtilsSE.parsePdfDateString(getValidFromNative());
    }

    public Date getValidTo() {
        return UtilsSE.parsePdfDateString(getValidToNative());
    }

    public native String getIssuer();

    public native String getSubject();

    public PDFSignatureConstants.EncryptAlgorithm getPublicKeyAlgorithm() {
        return PDFSignatureConstants.EncryptAlgorithm.fromLib(getPublicKeyAlgorithmNative());
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Data associated with certificate status
    ///////////////////////////////////////////////////////////////////////////////////////

    private native int getStatusNative();
    public PDFSignatureConstants.CertStatus getStatus() {
        return PDFSignatureConstants.CertStatus.fromLib(getStatusNative());
    }

    private native String getValidationTimeStampNative();
    private native String getValidationTimeNative();

    public Date getValidationTimeStamp() {
        return UtilsSE.parsePdfDateString(getValidationTimeStampNative());
    }
    public Date getValidationTime() {
        return UtilsSE.parsePdfDateString(getValidationTimeNative());
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // LTV data
    ///////////////////////////////////////////////////////////////////////////////////////
    public native boolean isLTVEnabled();

    /**
     * Releases the native certificate when the wrapper is collected, calling destroy before the
     * superclass finalizer.
     */
    @SuppressWarnings("all")
    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Extension data
    ///////////////////////////////////////////////////////////////////////////////////////

    private native long getBasicConstraintsNative();
    private native long getKeyUsageNative();
    private native long getExtendedKeyUsageNative();

    /**
     * Each accessor below wraps the native handle in a new object, and that wrapper's own
     * constructor runs native init on it.
     */
    public PDFCertificateBasicConstraints getBasicConstraints() {
        long h = getBasicConstraintsNative();
        // A handle of 0 from the native call is reported as null rather than as a wrapper.
        if (h != 0) {
            return new PDFCertificateBasicConstraints(h);
        }
        return null;
    }

    public PDFCertificateKeyUsage getKeyUsage() {
        long h = getKeyUsageNative();
        if (h != 0) {
            return new PDFCertificateKeyUsage(h);
        }
        return null;
    }

    public PDFCertificateExtendedKeyUsage getExtendedKeyUsage() {
        long h = getExtendedKeyUsageNative();
        if (h != 0) {
            return new PDFCertificateExtendedKeyUsage(h);
        }
        return null;
    }

    private native long getIssuerCertNative();
    /**
     * Each call builds a separate PDFCertificate for the issuer, and each one finalizes on its
     * own.
     */
    public PDFCertificate getIssuerCert() {
        long h = getIssuerCertNative();
        if (h != 0) {
            return new PDFCertificate(h);
        }
        return null;
    }
}
