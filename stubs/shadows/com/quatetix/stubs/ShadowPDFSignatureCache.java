/*
 * Stands in for the PDF engine behind com.fenlerel.pdf.signatures.PDFSignatureCache: the
 * signatures of the document (EngineSignatures), in document order, found by the hash of their
 * data (SHA-256 of the CMS data).
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.signatures.PDFSignatureCache;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;

@Implements(PDFSignatureCache.class)
public class ShadowPDFSignatureCache {
    private List<EngineSignatures.Sig> signatures;

    @Implementation
    protected int init(long documentHandle) {
        ShadowPDFDocument document = EngineHandles.get(documentHandle);
        if (document == null)
            return ShadowPDFDocument.ERR_FILE_NOT_FOUND;
        signatures = document.signatures().list;
        return 0;
    }

    @Implementation
    protected long findNextNative(long prevHandle) {
        int next = 0;
        if (prevHandle != 0) {
            next = signatures.indexOf(EngineHandles.<EngineSignatures.Sig>get(prevHandle)) + 1;
            if (next == 0)
                return 0;
        }
        return next < signatures.size() ? signatures.get(next).handle : 0;
    }

    @Implementation
    protected long findNative(byte[] sigDataHash) {
        for (EngineSignatures.Sig sig : signatures)
            if (Arrays.equals(sig.dataHash, sigDataHash))
                return sig.handle;
        return 0;
    }
}
