/*
 * Extended-key-usage extension. Known usages come back as a bitmask that
 * PDFLibConstants.getValueSet turns into an EnumSet. Unrecognised usages are read one at a time by
 * index as strings.
 */
package com.fenlerel.pdf.signatures;

import com.fenlerel.pdf.PDFLibConstants;

import java.util.EnumSet;

public class PDFCertificateExtendedKeyUsage extends PDFCertificateExtension
{
    public PDFCertificateExtendedKeyUsage(long handle) {
        super(handle);
    }

    public native int getXKeyUsagesNative();

    public EnumSet<PDFSignatureConstants.CertXKeyUsage> getXKeyUsageSet() {
        int val = getXKeyUsagesNative();
        return PDFLibConstants.getValueSet(val, PDFSignatureConstants.CertXKeyUsage.class);
    }

    public native int getNumUnknownXKeyUsages();
    public native String getUnknownXKeyUsage(int index);
}
