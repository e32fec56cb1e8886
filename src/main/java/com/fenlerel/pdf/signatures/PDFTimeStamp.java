package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.UtilsSE;

import java.util.Date;

/**
 * Class to represent the time stamp in the document.
 * Each time stamp has the status, time and time-stamping certificate.
 */
public class PDFTimeStamp
{
    /**
     * Zero until the native init fills it in; the native methods below act on the object this
     * value refers to.
     */
    private long _handle = 0;

    /**
     * Creates new instance from internal native object.
     *
     * @param handle handle to a native object
     */
    public PDFTimeStamp(long handle)
    {
        // Any non-success code from init becomes an exception here, so a constructed instance
        // always has a usable native object behind it.
        PDFError.throwError(init(handle));
    }

    /**
     * Finalizes native object.
     *
     * @throws Throwable all exceptions from base finalize method
     */
    @Override
    protected void finalize() throws Throwable
    {
        // Frees the native object when the wrapper is collected; the handle must not be used after
        // this runs.
        destroy();
        super.finalize();
    }

    /**
     * Gets the handle of object.
     *
     * @return the handle of this object
     */
    public long getHandle()
    {
        return _handle;
    }

    /**
     * Gets signer name of the time stamp.
     *
     * @return signer name
     */
    public native String getSignerName();

    /**
     * Gets algorithm used for the message imprint.
     *
     * @return used digest algorithm
     */
    public PDFSignatureConstants.DigestAlgorithm getMessageImprintAlgorithm()
    {
        // The native side returns a plain int code, and fromLib maps it onto the Java enum.
        return PDFSignatureConstants.DigestAlgorithm.fromLib(getMessageImprintAlgorithmNative());
    }

    /**
     * Gets digest algorithm used for signing the time stamp.
     *
     * @return used digest algorithm
     */
    public PDFSignatureConstants.DigestAlgorithm getSigningDigestAlgorithm()
    {
        return PDFSignatureConstants.DigestAlgorithm.fromLib(getSigningDigestAlgorithmNative());
    }

    /**
     * Gets encryption algorithm used for signing the time stamp.
     *
     * @return used encryption algorithm
     */
    public PDFSignatureConstants.EncryptAlgorithm getSigningEncryptAlgorithm()
    {
        return PDFSignatureConstants.EncryptAlgorithm.fromLib(getSigningEncryptAlgorithmNative());
    }

    /**
     * Gets the signing time of the time stamp.
     *
     * @return signing time parsed from the PDF date string
     */
    public Date getSigningTime()
    {
        // The native side hands back the time as a PDF date string, not a number, so it is parsed
        // here into a Date.
        return UtilsSE.parsePdfDateString(getSigningTimeNative());
    }

    /**
     * Gets accuracy of the signing time.
     *
     * @return accuracy of the signing time
     */
    public native long getSigningTimeAccuracy();

    /**
     * Gets the time stamp status.
     *
     * @return time stamp status
     */
    public PDFSignatureConstants.TimeStampStatus getStatus()
    {
        return PDFSignatureConstants.TimeStampStatus.fromLib(getStatusNative());
    }

    /**
     * Gets the certificate of signer used for time stamp.
     *
     * @return time stamp certificate, or null if there is none
     */
    public PDFCertificate getTimeStampCertificate()
    {
        long certificatePtr = getTimeStampCertificateNative();
        // A zero pointer means the time stamp carries no certificate, so null is returned instead
        // of wrapping it.
        if (certificatePtr != 0)
        {
            return new PDFCertificate(certificatePtr);
        }
        else
        {
            return null;
        }
    }

    // Native methods
    private native int init(long handle);

    private native void destroy();

    private native int getMessageImprintAlgorithmNative();

    private native int getSigningDigestAlgorithmNative();

    private native int getSigningEncryptAlgorithmNative();

    private native String getSigningTimeNative();

    private native long getTimeStampCertificateNative();

    private native int getStatusNative();
}
