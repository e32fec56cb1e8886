/*
 * Part of the PDF engine stand-in (see ShadowPDFFormField): a check box or radio button turned by
 * a tap on one of its widgets; the widgets whose state changed are named back.
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFPage;
import com.fenlerel.pdf.form.PDFButtonField;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;

@Implements(PDFButtonField.class)
public class ShadowPDFButtonField extends ShadowPDFFormField {
    @Implementation
    protected int toggleNative(PDFPage page, int objNumber, int objGeneration, ArrayList<PDFObjectIdentifier> list) {
        PDButton button = (PDButton) field;
        try {
            if (button instanceof PDCheckBox) {
                PDCheckBox box = (PDCheckBox) button;
                if (box.isChecked())
                    box.unCheck();
                else
                    box.check();
            } else if (button instanceof PDRadioButton) {
                for (PDAnnotationWidget widget : button.getWidgets())
                    if (objects.number(widget.getCOSObject()) == objNumber)
                        for (COSName state : widget.getAppearance().getNormalAppearance().getSubDictionary().keySet())
                            if (!COSName.Off.equals(state))
                                button.setValue(state.getName());
            }
        } catch (IOException | IllegalArgumentException e) {
            return ERR_NO_FIELD;
        }
        for (PDAnnotationWidget widget : button.getWidgets())
            list.add(new PDFObjectIdentifier(objects.number(widget.getCOSObject()), 0));
        return 0;
    }

    @Implementation
    protected String getValue() {
        return ((PDButton) field).getValue();
    }
}
