package com.fenlerel.pdf.signatures;

/**
 * Usage Rights Signature Reference.
 *
 */
public class PDFURSignatureReference extends PDFSignatureReference
{
    /**
     * Creates a new <code>PDFURSignatureReference</code> with the specified
     * handle.
     *
     * @param handle The handle that should be associated with the new
     *         <code>PDFURSignatureReference</code>.
     */
    public PDFURSignatureReference(long handle)
    {
        // All state and native handling live in the base reference; this type only marks the
        // reference as a usage rights one.
        super(handle);
    }
}
