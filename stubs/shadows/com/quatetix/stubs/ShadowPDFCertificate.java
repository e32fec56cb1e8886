/*
 * Stands in for the PDF engine behind com.fenlerel.pdf.signatures.PDFCertificate: a certificate
 * of a signature's chain (EngineSignatures), read with BouncyCastle: subject and issuer (their
 * common names), validity, the hash of its data, its issuer in the chain, and the statuses the
 * signature's verification set. Extensions and LTV keep the default answer (none).
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.signatures.PDFCertificate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Date;

@Implements(PDFCertificate.class)
public class ShadowPDFCertificate {
    @RealObject
    private PDFCertificate real;
    private EngineSignatures.Cert cert;

    @Implementation
    protected int init(long handle) {
        cert = EngineHandles.get(handle);
        if (cert == null)
            return ShadowPDFDocument.ERR_NOT_PDF;
        ReflectionHelpers.setField(real, "_handle", handle);
        return 0;
    }

    @Implementation
    protected byte[] getCertificateData() throws IOException {
        return cert.holder.getEncoded();
    }

    @Implementation
    protected byte[] getCertificateDataHash() throws IOException {
        return EngineSignatures.sha256(cert.holder.getEncoded());
    }

    @Implementation
    protected String getSubjectName() {
        return EngineSignatures.displayName(cert.holder.getSubject());
    }

    @Implementation
    protected String getIssuerName() {
        return EngineSignatures.displayName(cert.holder.getIssuer());
    }

    @Implementation
    protected String getValidFromNative() {
        return EngineSignatures.pdfDate(cert.holder.getNotBefore());
    }

    @Implementation
    protected String getValidToNative() {
        return EngineSignatures.pdfDate(cert.holder.getNotAfter());
    }

    @Implementation
    protected int getStatusNative() {
        return cert.status;
    }

    @Implementation
    protected int getChainStatusNative() {
        return cert.status == EngineSignatures.UNKNOWN ? EngineSignatures.UNKNOWN : cert.chainStatus();
    }

    /** The chain expires with its first certificate to expire. */
    @Implementation
    protected String getChainExpirationTimeNative() {
        Date end = null;
        for (EngineSignatures.Cert c = cert; c != null; c = c.issuer)
            if (end == null || c.holder.getNotAfter().before(end))
                end = c.holder.getNotAfter();
        return EngineSignatures.pdfDate(end);
    }

    @Implementation
    protected String getValidationTimeNative() {
        return EngineSignatures.pdfDate(cert.signature.validationTime);
    }

    @Implementation
    protected long getIssuerCertNative() {
        return cert.issuer == null ? 0 : cert.issuer.handle;
    }
}
