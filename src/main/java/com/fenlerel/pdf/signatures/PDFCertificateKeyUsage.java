/*
 * Key-usage extension whose native usage bitmask is converted by PDFLibConstants.getValueSet into
 * an EnumSet of CertKeyUsage constants.
 */
package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFLibConstants;

import java.util.EnumSet;

public class PDFCertificateKeyUsage extends PDFCertificateExtension
{
    public PDFCertificateKeyUsage(long handle) {
        super(handle);
    }

    public native int getKeyUsagesNative();

    public EnumSet<PDFSignatureConstants.CertKeyUsage> getKeyUsageSet() {
        int val = getKeyUsagesNative();
        return PDFLibConstants.getValueSet(val, PDFSignatureConstants.CertKeyUsage.class);
    }
}
