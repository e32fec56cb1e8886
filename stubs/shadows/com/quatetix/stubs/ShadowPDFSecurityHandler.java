/*
 * Stands in for the PDF engine behind com.fenlerel.pdf.security.PDFSecurityHandler: a document's
 * security handler, read with PDFBox from the document's encryption dictionary (whether it is
 * encrypted, the crypt method, key length, revision, permissions, whether metadata is encrypted,
 * whether passwords exist). create(type, document) makes the handler of that type for the document:
 * NONE drops the document's encryption, STANDARD starts from the document's settings (its subclass
 * ShadowPDFStandardSecurityHandler sets new ones). init(handle) is given a document's handle and
 * wraps the handler that document was opened with.
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.security.PDFSecurityHandler;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.PDCryptFilterDictionary;
import org.apache.pdfbox.pdmodel.encryption.PDEncryption;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(PDFSecurityHandler.class)
public class ShadowPDFSecurityHandler {
    /** SecType NONE and CryptMethod values of PDFSecurityConstants. */
    static final int TYPE_NONE = 1, CRYPT_NONE = 1, CRYPT_V2 = 2, CRYPT_AESV2 = 3, CRYPT_AESV3 = 4;

    @RealObject
    private PDFSecurityHandler real;
    ShadowPDFDocument document;
    boolean encrypted, encryptMetadata = true, userPasswordExists, ownerPasswordExists;
    int cryptMethod = CRYPT_NONE, keyLength, revision, permissions;

    @Implementation
    protected int create(int secType, long docHandle) {
        document = EngineHandles.get(docHandle);
        if (document == null)
            return ShadowPDFDocument.ERR_FILE_NOT_FOUND;
        ReflectionHelpers.setField(PDFSecurityHandler.class, real, "_handle", EngineHandles.put(this));
        if (secType == TYPE_NONE)
            document.pdf.setAllSecurityToBeRemoved(true);
        else
            read(document.pdf);
        return 0;
    }

    @Implementation
    protected int init(long handle) {
        Object owner = EngineHandles.get(handle);
        if (!(owner instanceof ShadowPDFDocument))
            return ShadowPDFDocument.ERR_FILE_NOT_FOUND;
        document = (ShadowPDFDocument) owner;
        ReflectionHelpers.setField(PDFSecurityHandler.class, real, "_handle", handle);
        read(document.pdf);
        userPasswordExists = false;
        ownerPasswordExists = encrypted && !document.pdf.getCurrentAccessPermission().isOwnerPermission();
        return 0;
    }

    /** The settings of the document's encryption dictionary (none when it has none). */
    void read(PDDocument pdf) {
        PDEncryption encryption = pdf.getEncryption();
        encrypted = pdf.isEncrypted() && encryption != null;
        if (!encrypted) {
            cryptMethod = CRYPT_NONE;
            keyLength = revision = permissions = 0;
            return;
        }
        encryptMetadata = encryption.isEncryptMetaData();
        keyLength = encryption.getLength();
        revision = encryption.getRevision();
        permissions = encryption.getPermissions();
        cryptMethod = CRYPT_V2;
        if (encryption.getVersion() >= 5) {
            cryptMethod = CRYPT_AESV3;
        } else if (encryption.getVersion() == 4) {
            PDCryptFilterDictionary filter = encryption.getStdCryptFilterDictionary();
            COSName method = filter == null ? null : filter.getCryptFilterMethod();
            if (COSName.AESV2.equals(method))
                cryptMethod = CRYPT_AESV2;
            else if (COSName.AESV3.equals(method))
                cryptMethod = CRYPT_AESV3;
        }
    }

    @Implementation
    protected boolean isEncrypted() {
        return encrypted;
    }

    @Implementation
    protected boolean encryptMetadata() {
        return encryptMetadata;
    }

    @Implementation
    protected int keylenInBits() {
        return keyLength;
    }

    @Implementation
    protected int cryptMethod() {
        return cryptMethod;
    }
}
