/*
 * Part of the PDF engine stand-in (see ShadowPDFFormField): a text field's value; PDFBox draws the
 * widgets anew when it is set.
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.form.PDFTextFormField;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

@Implements(PDFTextFormField.class)
public class ShadowPDFTextFormField extends ShadowPDFFormField {
    @Implementation
    protected String getValue() {
        return ((PDTextField) field).getValue();
    }

    @Implementation
    protected int setValueNative(String value) {
        COSBase previous = field.getCOSObject().getItem(COSName.V);
        try {
            field.setValue(value);
            return 0;
        } catch (IOException | IllegalArgumentException e) {
            field.getCOSObject().setItem(COSName.V, previous); // PDFBox stores /V before it draws: the value stays as it was
            return ERR_NO_FIELD;
        }
    }

    @Implementation
    protected boolean isMultiline() {
        return ((PDTextField) field).isMultiline();
    }
}
