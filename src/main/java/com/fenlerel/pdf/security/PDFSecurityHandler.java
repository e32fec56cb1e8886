package com.fenlerel.pdf.security;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.persistence.PDFSecurityProfile;
import com.fenlerel.pdf.security.PDFSecurityConstants.CryptMethod;
import com.fenlerel.pdf.security.PDFSecurityConstants.SecType;

/**
 * Base security handler of a PDF document.
 *
 * @see PDFStandardSecurityHandler
 */
public class PDFSecurityHandler
{
    private long _handle = 0;

    /**
     * Picks the handler class from the profile's type. This returns null only if a SecType is
     * added without a case here.
     */
    public static PDFSecurityHandler Create(PDFDocument doc, PDFSecurityProfile secProfile)
    {
        final SecType type = secProfile.getSecType();
        switch (type) {
        case NONE :
            return new PDFSecurityHandler(doc, secProfile);
        case STANDARD :
            return new PDFStandardSecurityHandler(doc, secProfile);
        default:
            break;
        }
        return null;
    }


    /**
     * Wraps an existing native handler. A nonzero status from init is thrown as a PDFError.
     */
    public PDFSecurityHandler(long handle) {
        PDFError.throwError(init(handle));
    }

    /**
     * Leaves the native side uncreated. Subclasses must call create themselves.
     */
    public PDFSecurityHandler() {

    }

    /**
     * secProfile is ignored here; this always creates a handler of type NONE for the document.
     */
    public PDFSecurityHandler(PDFDocument doc, PDFSecurityProfile secProfile) {
        PDFError.throwError(create(SecType.NONE.toLib(), doc.getHandle()));
    }

    protected native int create(int secType, long docHandle);

    protected native int init(long _handle);

    private native void destroy();

    /**
     * True if the document is encrypted.
     * @return true if the document is encrypted.
     */
    public native boolean isEncrypted();

    protected native boolean encryptMetadata();

    protected native int keylenInBits();

    protected native int cryptMethod();

    /**
     * Get security profile based on the data in the current security handler instance.<br>
     *
     * Can be overwritten by different types of profiles in derived classes.
     * @return PDFSecurityProfile populated with the data used for creating this security handler instance.
     */
    public PDFSecurityProfile exportSecProfile() {
        PDFSecurityProfile res = new PDFSecurityProfile();

        res.setSecType(SecType.NONE);
        res.setEncryptMetadata(encryptMetadata());
        res.setCryptMethod(CryptMethod.fromLib(cryptMethod()));
        res.setKeylenInBits(keylenInBits());

        return res;
    }

    /**
     * Native resources are released only when the object is garbage-collected.
     */
    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    /**
     * Gets the handle of the security handler.
     * @return the handle of this PDFSecurityHandler
     */
    public long getHandle()
    {
        return _handle;
    }
}
