/*
 * Part of the PDF engine stand-in (see ShadowPDFFormField): the document's form, the AcroForm of
 * its PDDocument, whose fields are found by full name.
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.form.PDFForm;
import com.fenlerel.pdf.form.PDFFormField;

import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PDFForm.class)
public class ShadowPDFForm {
    PdfBoxObjects objects;

    @Implementation
    protected PDFFormField getField(String fullName) {
        PDAcroForm form = objects.pdf.getDocumentCatalog().getAcroForm();
        return form == null ? null : ShadowPDFFormField.wrap(objects, form.getField(fullName));
    }
}
