/*
 * Part of the PDF engine stand-in (see ShadowPDFActionGoTo): a reset-form action's fields (their
 * full names) and flags.
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.actions.PDFActionResetForm;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(PDFActionResetForm.class)
public class ShadowPDFActionResetForm {
    COSDictionary action;

    @Implementation
    protected String[] fields() {
        List<String> names = new ArrayList<>();
        COSArray fields = action.getCOSArray(COSName.FIELDS);
        if (fields != null)
            for (int i = 0; i < fields.size(); i++) {
                COSBase field = fields.getObject(i);
                if (field instanceof COSString)
                    names.add(((COSString) field).getString());
                else if (field instanceof COSDictionary)
                    names.add(((COSDictionary) field).getString(COSName.T));
            }
        return names.toArray(new String[0]);
    }

    @Implementation
    protected int flags() {
        return action.getInt(COSName.FLAGS, 0);
    }
}
