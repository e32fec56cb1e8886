/*
 * Native standard (password-based) security handler. The document-based constructor creates a
 * STANDARD native handler and then calls set with the passwords, permissions, metadata flag, crypt
 * method and key length taken from a PDFSecurityProfile. exportSecProfile rebuilds such a profile
 * from native state, reusing the base class fields and adding password-presence flags and decoded
 * permissions.
 */
package com.fenlerel.pdf.security;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.persistence.PDFSecurityProfile;
import com.fenlerel.pdf.security.PDFSecurityConstants.CryptMethod;
import com.fenlerel.pdf.security.PDFSecurityConstants.SecPermission;
import com.fenlerel.pdf.security.PDFSecurityConstants.SecType;

import java.util.EnumSet;

/**
 * PDFStandardSecurityHandler class may be used to set/reset the PDF document password.
 *
 */
public class PDFStandardSecurityHandler extends PDFSecurityHandler
{

    /**
     * Wraps an existing native handler through the base class's native init.
     */
    public PDFStandardSecurityHandler(long handle) {
        super(handle);
    }

    protected native int revision();
    protected native int pdfPermissions();

    /**
     * Decodes the native permission mask into an EnumSet. For revision 2 or lower, one granted bit
     * also implies a second permission. For example, mask 0x0C at revision 2 gives {PRINT_LQ,
     * GENERAL_MODIFY}, and the checks below add PRINT_HQ and DOCUMENT_ASSEMBLY.
     */
    private void setPermissions(PDFSecurityProfile res) {
        EnumSet<SecPermission> perms = SecPermission.fromLibSet(pdfPermissions());

        if (revision() <= 2) {
            if (perms.contains(SecPermission.PRINT_LQ)) {
                perms.add(SecPermission.PRINT_HQ);
            }
            if (perms.contains(SecPermission.EXTRACT)) {
                perms.add(SecPermission.EXTRACT_FOR_DISABILITY);
            }
            if (perms.contains(SecPermission.GENERAL_MODIFY)) {
                perms.add(SecPermission.DOCUMENT_ASSEMBLY);
            }
        }
        res.setPermissions(perms);
    }

    @Override
    public PDFSecurityProfile exportSecProfile() {
        // The base class fills the metadata flag, crypt method and key length, and sets the type
        // to NONE. That type is replaced with STANDARD right after, so this call must come first.
        PDFSecurityProfile res = super.exportSecProfile();

        res.setSecType(SecType.STANDARD);
        res.setUserPasswordExists(this.userPasswordExists());
        res.setOwnerPasswordExists(this.ownerPasswordExists());
        setPermissions(res);

        return res;
    }

    protected native boolean userPasswordExists();
    protected native boolean ownerPasswordExists();

    /**
     * Set the passwords, permissions and encryption metadata for this PDFStandardSecurityHandler
     * @param userPassword the user password.
     * @param ownerPassword the owner password.
     * @param permissions the permissions, combined into a bitmask of {@link SecPermission} values.
     * @param encryptMetadata whether the metadata is encrypted.
     * @param cryptMethod the crypt method.
     * @param keyLength the key length in bits.
     */
    public void set(String userPassword, String ownerPassword, EnumSet<SecPermission> permissions, boolean encryptMetadata, CryptMethod cryptMethod, int keyLength)
    {
        // Same OR-ing as SecPermission.toLibSet. An empty set sends a mask of 0.
        int libVal = 0;
        for (SecPermission secPerm : permissions) {
            libVal |= secPerm.toLib();
        }

        // The crypt method is passed as its library integer, and the native status code goes
        // through PDFError.throwError.
        PDFError.throwError(setNative(userPassword, ownerPassword, libVal, encryptMetadata, cryptMethod.toLib(), keyLength));
    }

    private native int setNative(String userPassword, String ownerPassword, int permissions, boolean encryptMetadata, int cryptMethod, int keyLength);

    public PDFStandardSecurityHandler(PDFDocument doc, PDFSecurityProfile secProfile) {
        // Uses the no-argument base constructor so the base class does not create a NONE-type
        // native handler before the STANDARD one below.
        super();
        PDFError.throwError(create(SecType.STANDARD.toLib(), doc.getHandle()));

        // A missing user password is sent as an empty string.
        String userPassword = "";
        if (secProfile.userPasswordExists()) {
            userPassword = secProfile.getUserPassword();
        }

        String ownerPassword = "";
        EnumSet<SecPermission> permissions = null;
        if (secProfile.ownerPasswordExists()) {
            ownerPassword = secProfile.getOwnerPassword();
            permissions = secProfile.getPermissions();
        }
        else {
            // Without an owner password, any permissions in the profile are ignored and every
            // constant is granted. That ORs to mask 0xF3C, since EMPTY and NONE add no bits.
            permissions = EnumSet.allOf(SecPermission.class);
        }

        set(userPassword,
                ownerPassword,
                permissions,
                secProfile.encryptMetadata(),
                secProfile.getCryptMethod(),
                secProfile.getKeylenInBits());
    }
}
