/*
 * Part of the PDF engine stand-in (see ShadowAnnotation): the actions of widgets are PDFBox action
 * dictionaries; a go-to action's destination is a page of the document, at its top when given.
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.PDFDestination;
import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.actions.PDFAction;
import com.fenlerel.pdf.actions.PDFActionGoTo;
import com.fenlerel.pdf.actions.PDFActionResetForm;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;

@Implements(PDFActionGoTo.class)
public class ShadowPDFActionGoTo {
    /** The destination types and flags PDFDestination reads. */
    private static final int TYPE_XYZ = 2, TYPE_FIT = 3, FLG_TOP = 1;

    COSDictionary action;
    PdfBoxObjects objects;

    /** The library's object of an action the stand-in knows, or null. */
    static PDFAction wrap(PdfBoxObjects objects, COSDictionary action) {
        if (action == null)
            return null;
        String kind = action.getNameAsString(COSName.S);
        PDFAction wrapper;
        if ("GoTo".equals(kind))
            wrapper = new PDFActionGoTo();
        else if ("ResetForm".equals(kind))
            wrapper = new PDFActionResetForm();
        else
            return null;
        Object shadow = Shadow.extract(wrapper);
        if (shadow instanceof ShadowPDFActionGoTo) {
            ((ShadowPDFActionGoTo) shadow).action = action;
            ((ShadowPDFActionGoTo) shadow).objects = objects;
        } else {
            ((ShadowPDFActionResetForm) shadow).action = action;
        }
        return wrapper;
    }

    @Implementation
    protected PDFDestination getDest(PDFDocument document) {
        try {
            PDDestination dest = PDDestination.create(action.getDictionaryObject(COSName.D));
            if (!(dest instanceof PDPageDestination))
                return null;
            int page = ((PDPageDestination) dest).retrievePageNumber();
            if (dest instanceof PDPageXYZDestination && ((PDPageXYZDestination) dest).getTop() >= 0)
                return new PDFDestination(TYPE_XYZ, page, 0, ((PDPageXYZDestination) dest).getTop(), 0, 0, 0, FLG_TOP);
            return new PDFDestination(TYPE_FIT, page, 0, 0, 0, 0, 0, 0);
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected int getPage(PDFDocument document) {
        PDFDestination dest = getDest(document);
        return dest != null ? dest.getPage() : -1;
    }
}
