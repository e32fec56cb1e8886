/*
 * Part of the PDF engine stand-in (see ShadowPDFDocument): the signatures of one document, read
 * with PDFBox from its signed signature fields (signer, time, reason, location, byte range, CMS
 * data; the field is the form stand-in's, see ShadowPDFFormField), and
 * their verification, computed with BouncyCastle: the signed bytes of the file (its byte range) are
 * checked against the CMS signer's message digest and signature, the signing certificate against
 * its issuer's key and its validity at the signing time. Trust in a root (the system's certificate
 * store) is not checked. Statuses are the library's values (PDFSignatureConstants).
 */
package com.quatetix.stubs;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

final class EngineSignatures {
    /** SigStatus, SigSignStatus, SigModStatus and CertStatus values of PDFSignatureConstants. */
    static final int UNKNOWN = 0, VERIFIED = 2, INVALID = 3;
    static final int SIGN_OK = 1, SIGN_UNEXPECTED = 3, SIGN_DIGEST_FAILURE = 4, SIGN_SIGNATURE_FAILURE = 5;
    static final int MOD_OK = 1;
    static final int CERT_OK = 1, CERT_UNKNOWN_CA = 3, CERT_TIME_INVALID = 4, CERT_SIGNATURE_FAILURE = 8;

    /** One signature: its dictionary, its CMS data and what verification found. */
    static final class Sig {
        final PDDocument pdf;
        final PDSignatureField field;
        final PDSignature dictionary;
        final byte[] contents;
        final byte[] dataHash;
        ContentInfo contentInfo;
        CMSSignedData cms;
        SignerInformation signer;
        Cert certificate;
        int status = UNKNOWN, signStatus = UNKNOWN, modStatus = UNKNOWN;
        Date validationTime;
        long handle;

        Sig(PDDocument pdf, PDSignatureField field) {
            this.pdf = pdf;
            this.field = field;
            dictionary = field.getSignature();
            contents = dictionary.getContents();
            dataHash = sha256(contents);
        }
    }

    /** A certificate of a signature's chain (the signer's first). */
    static final class Cert {
        final X509CertificateHolder holder;
        final Sig signature;
        Cert issuer;
        int status = UNKNOWN;
        long handle;

        Cert(X509CertificateHolder holder, Sig signature) {
            this.holder = holder;
            this.signature = signature;
            handle = EngineHandles.put(this);
        }

        int chainStatus() {
            for (Cert c = this; c != null; c = c.issuer)
                if (c.status != CERT_OK)
                    return c.status;
            return CERT_OK;
        }
    }

    final List<Sig> list = new ArrayList<>();
    private final String path;

    EngineSignatures(PDDocument pdf, String path) {
        this.path = path;
        try {
            for (PDSignatureField field : pdf.getSignatureFields()) {
                if (field.getSignature() == null)
                    continue;
                Sig sig = new Sig(pdf, field);
                sig.handle = EngineHandles.put(sig);
                readCms(sig);
                list.add(sig);
            }
        } catch (Exception e) {
            // a document whose fields can't be read has no signatures to show
        }
    }

    /** The CMS data, its signer and the signer's certificate chain as the CMS data carries it. */
    @SuppressWarnings("unchecked")
    private static void readCms(Sig sig) {
        try {
            // the CMS data is padded with zeros to the size reserved in the file
            sig.contentInfo = ContentInfo.getInstance(new ASN1InputStream(sig.contents).readObject());
            sig.cms = new CMSSignedData(sig.contentInfo);
            sig.signer = sig.cms.getSignerInfos().getSigners().iterator().next();
            Collection<X509CertificateHolder> matches = sig.cms.getCertificates().getMatches(sig.signer.getSID());
            if (matches.isEmpty())
                return;
            sig.certificate = new Cert(matches.iterator().next(), sig);
            for (Cert c = sig.certificate; c.issuer == null && !c.holder.getIssuer().equals(c.holder.getSubject()); ) {
                X509CertificateHolder issuer = null;
                for (X509CertificateHolder h : sig.cms.getCertificates().getMatches(null))
                    if (h.getSubject().equals(c.holder.getIssuer()))
                        issuer = h;
                if (issuer == null)
                    break;
                c = c.issuer = new Cert(issuer, sig);
            }
        } catch (Exception e) {
            sig.signer = null;
        }
    }

    /** The document's status: invalid if one is, verified if all are, else unknown. */
    int status() {
        int result = VERIFIED;
        for (Sig sig : list) {
            if (sig.status == INVALID)
                return INVALID;
            if (sig.status != VERIFIED)
                result = UNKNOWN;
        }
        return list.isEmpty() ? UNKNOWN : result;
    }

    int verifyAll(boolean onlyUnverified) {
        byte[] file;
        try {
            file = Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            return ShadowPDFDocument.ERR_FILE_NOT_FOUND;
        }
        for (Sig sig : list)
            if (!onlyUnverified || sig.status == UNKNOWN)
                verify(sig, file);
        return 0;
    }

    private static void verify(Sig sig, byte[] file) {
        sig.validationTime = new Date();
        int[] range = sig.dictionary.getByteRange();
        sig.modStatus = range.length == 4 && range[2] + range[3] == file.length ? MOD_OK : UNKNOWN;
        if (sig.signer == null || sig.certificate == null) {
            sig.signStatus = SIGN_UNEXPECTED;
            sig.status = INVALID;
            return;
        }
        try {
            SignerInformation signer = new CMSSignedData(new CMSProcessableByteArray(sig.dictionary.getSignedContent(file)),
                    sig.contentInfo).getSignerInfos().get(sig.signer.getSID());
            boolean ok = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(sig.certificate.holder));
            sig.signStatus = ok ? SIGN_OK : SIGN_SIGNATURE_FAILURE;
        } catch (CMSSignerDigestMismatchException e) {
            sig.signStatus = SIGN_DIGEST_FAILURE;
        } catch (Exception e) {
            sig.signStatus = SIGN_SIGNATURE_FAILURE;
        }
        Date signingTime = sig.dictionary.getSignDate() != null ? sig.dictionary.getSignDate().getTime() : sig.validationTime;
        for (Cert c = sig.certificate; c != null; c = c.issuer) {
            X509CertificateHolder issuerKey = c.issuer != null ? c.issuer.holder : c.holder;
            try {
                if (!c.holder.isValidOn(signingTime))
                    c.status = CERT_TIME_INVALID;
                else if (c.issuer == null && !c.holder.getIssuer().equals(c.holder.getSubject()))
                    c.status = CERT_UNKNOWN_CA;
                else
                    c.status = c.holder.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuerKey))
                            ? CERT_OK : CERT_SIGNATURE_FAILURE;
            } catch (Exception e) {
                c.status = CERT_SIGNATURE_FAILURE;
            }
        }
        sig.status = sig.signStatus == SIGN_OK && sig.certificate.chainStatus() == CERT_OK
                ? VERIFIED : INVALID;
    }

    /** 1 certification (a DocMDP reference), 2 approval, 8 document time stamp: SigType values. */
    static int type(Sig sig) {
        if ("ETSI.RFC3161".equals(sig.dictionary.getSubFilter()))
            return 8;
        COSBase refs = sig.dictionary.getCOSObject().getDictionaryObject(COSName.getPDFName("Reference"));
        if (refs instanceof COSArray)
            for (COSBase ref : (COSArray) refs)
                if (ref instanceof COSDictionary
                        && "DocMDP".equals(((COSDictionary) ref).getNameAsString(COSName.getPDFName("TransformMethod"))))
                    return 1;
        return 2;
    }

    /** DigestAlgorithm value of a digest's object identifier. */
    static int digestAlgorithm(String oid) {
        switch (oid) {
        case "1.3.14.3.2.26": return 1;
        case "2.16.840.1.101.3.4.2.1": return 2;
        case "2.16.840.1.101.3.4.2.2": return 4;
        case "2.16.840.1.101.3.4.2.3": return 8;
        case "1.2.840.113549.2.5": return 128;
        default: return 0;
        }
    }

    /** EncryptAlgorithm value of the certificate's key: RSA 1, DSA 2, EC 8. */
    static int keyAlgorithm(X509CertificateHolder holder) {
        switch (holder.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId()) {
        case "1.2.840.113549.1.1.1": return 1;
        case "1.2.840.10040.4.1": return 2;
        case "1.2.840.10045.2.1": return 8;
        default: return 0;
        }
    }

    /** The name's common name, or the whole name without one. */
    static String displayName(X500Name name) {
        RDN[] cn = name.getRDNs(BCStyle.CN);
        return cn.length > 0 ? IETFUtils.valueToString(cn[0].getFirst().getValue()) : name.toString();
    }

    /** A PDF date string (D:YYYYMMDDHHmmSS+00'00') in UTC, null for null. */
    static String pdfDate(Date date) {
        if (date == null)
            return null;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "D:" + format.format(date) + "+00'00'";
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
