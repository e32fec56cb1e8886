/*
 * Stands in for the PDF engine behind com.fenlerel.pdf.security.PDFStandardSecurityHandler: the
 * standard (password) handler of ShadowPDFSecurityHandler. set() protects the document with PDFBox
 * (StandardProtectionPolicy: passwords, permissions, key length, AES or RC4), writes it encrypted
 * and reads it back, so the document is the encrypted one and the handler reports what was written.
 * PDFBox always encrypts the metadata.
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.security.PDFStandardSecurityHandler;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;

@Implements(PDFStandardSecurityHandler.class)
public class ShadowPDFStandardSecurityHandler extends ShadowPDFSecurityHandler {
    /** Error code: PDFBox failed to encrypt the document. */
    public static final int ERR_ENCRYPT = -1005;

    @Implementation
    protected int revision() {
        return revision;
    }

    @Implementation
    protected int pdfPermissions() {
        return permissions;
    }

    @Implementation
    protected boolean userPasswordExists() {
        return userPasswordExists;
    }

    @Implementation
    protected boolean ownerPasswordExists() {
        return ownerPasswordExists;
    }

    @Implementation
    protected int setNative(String userPassword, String ownerPassword, int permissions, boolean encryptMetadata,
            int cryptMethod, int keyLength) {
        String user = userPassword == null ? "" : userPassword;
        String owner = ownerPassword == null ? "" : ownerPassword;
        StandardProtectionPolicy policy = new StandardProtectionPolicy(owner, user, new AccessPermission(permissions));
        policy.setEncryptionKeyLength(keyLength);
        policy.setPreferAES(cryptMethod == CRYPT_AESV2 || cryptMethod == CRYPT_AESV3);
        try {
            document.pdf.protect(policy);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.pdf.save(out);
            // saving encrypts the document's objects in place: it continues as the file written
            document.pdf = Loader.loadPDF(out.toByteArray(), owner.isEmpty() ? user : owner);
        } catch (Exception e) {
            return ERR_ENCRYPT;
        }
        read(document.pdf);
        userPasswordExists = !user.isEmpty();
        ownerPasswordExists = !owner.isEmpty();
        return 0;
    }
}
