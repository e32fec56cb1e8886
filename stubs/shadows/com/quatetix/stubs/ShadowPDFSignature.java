/*
 * Stands in for the PDF engine behind com.fenlerel.pdf.signatures.PDFSignature: one signature of
 * EngineSignatures, its dictionary's entries (signer, contact, location, reason, time, byte range),
 * its CMS signer's algorithms and certificate, its field, and the statuses its verification set.
 * Time stamps, signature references and modification results keep the default answer (none).
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.signatures.PDFSignature;

import org.apache.pdfbox.cos.COSName;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(PDFSignature.class)
public class ShadowPDFSignature {
    @RealObject
    private PDFSignature real;
    private EngineSignatures.Sig sig;

    @Implementation
    protected int init(long handle) {
        sig = EngineHandles.get(handle);
        if (sig == null)
            return ShadowPDFDocument.ERR_NOT_PDF;
        ReflectionHelpers.setField(real, "_handle", handle);
        return 0;
    }

    @Implementation
    protected int getTypeNative() {
        return EngineSignatures.type(sig);
    }

    @Implementation
    protected int getStatusNative() {
        return sig.status;
    }

    @Implementation
    protected int getSigningStatusNative() {
        return sig.signStatus;
    }

    @Implementation
    protected int getModStatusNative() {
        return sig.modStatus;
    }

    @Implementation
    protected int getContentDigestAlgorithmNative() {
        return sig.signer == null ? 0 : EngineSignatures.digestAlgorithm(sig.signer.getDigestAlgOID());
    }

    @Implementation
    protected int getSigningDigestAlgorithmNative() {
        return getContentDigestAlgorithmNative();
    }

    @Implementation
    protected int getSigningEncryptAlgorithmNative() {
        return sig.certificate == null ? 0 : EngineSignatures.keyAlgorithm(sig.certificate.holder);
    }

    /** The dictionary's /M, else the CMS signing-time attribute. */
    @Implementation
    protected String getSigningTimeNative() {
        String m = sig.dictionary.getCOSObject().getString(COSName.M);
        if (m != null)
            return m;
        Attribute time = sig.signer == null || sig.signer.getSignedAttributes() == null ? null
                : sig.signer.getSignedAttributes().get(CMSAttributes.signingTime);
        return time == null ? null : EngineSignatures.pdfDate(Time.getInstance(time.getAttrValues().getObjectAt(0)).getDate());
    }

    @Implementation
    protected long getSigningCertificateNative() {
        return sig.certificate == null ? 0 : sig.certificate.handle;
    }

    @Implementation
    protected String getSignerName() {
        return sig.dictionary.getName();
    }

    @Implementation
    protected String getSignerContactInfo() {
        return sig.dictionary.getContactInfo();
    }

    @Implementation
    protected String getSigningLocation() {
        return sig.dictionary.getLocation();
    }

    @Implementation
    protected String getSigningReason() {
        return sig.dictionary.getReason();
    }

    @Implementation
    protected long getSignedContentSize() {
        int[] range = sig.dictionary.getByteRange();
        return range.length == 4 ? (long) range[2] + range[3] : 0;
    }

    @Implementation
    protected PDFFormField getParentFormField() {
        return ShadowPDFFormField.wrap(PdfBoxObjects.of(sig.pdf), sig.field);
    }

    @Implementation
    protected byte[] getSignatureDataHash() {
        return sig.dataHash.clone();
    }
}
