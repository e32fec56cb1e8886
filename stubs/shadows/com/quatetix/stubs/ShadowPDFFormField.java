/*
 * Part of the PDF engine stand-in (see ShadowPDFDocument): a form field is a field of the PDFBox
 * document's AcroForm; the library's object of each field is made once, of the class its kind
 * asks for, and bound to the field by a handle the stand-in hands out.
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.form.PDFButtonField;
import com.fenlerel.pdf.form.PDFChoiceField;
import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.form.PDFSignatureFormField;
import com.fenlerel.pdf.form.PDFTextFormField;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(PDFFormField.class)
public class ShadowPDFFormField {
    /** Error code: the handle names no field. */
    public static final int ERR_NO_FIELD = -1020;

    private static final Map<Long, Object[]> HANDLES = new HashMap<>();

    PDField field;
    PdfBoxObjects objects;

    /** The field a widget belongs to: the one whose widgets hold it. */
    static PDField fieldOf(PdfBoxObjects objects, PDAnnotationWidget widget) {
        PDAcroForm form = objects.pdf.getDocumentCatalog().getAcroForm();
        if (form == null)
            return null;
        for (PDField field : form.getFieldTree())
            if (field instanceof PDTerminalField)
                for (PDAnnotationWidget w : ((PDTerminalField) field).getWidgets())
                    if (w.getCOSObject() == widget.getCOSObject())
                        return field;
        return null;
    }

    /** The library's object of a field, made once. */
    static synchronized PDFFormField wrap(PdfBoxObjects objects, PDField field) {
        if (field == null)
            return null;
        PDFFormField wrapper = (PDFFormField) objects.field(field.getCOSObject());
        if (wrapper != null)
            return wrapper;
        long handle = HANDLES.size() + 1;
        HANDLES.put(handle, new Object[] {objects, field});
        if (field instanceof PDTextField)
            wrapper = new PDFTextFormField(handle);
        else if (field instanceof PDChoice)
            wrapper = new PDFChoiceField(handle);
        else if (field instanceof PDButton)
            wrapper = new PDFButtonField(handle);
        else if (field instanceof PDSignatureField)
            wrapper = new PDFSignatureFormField(handle);
        else
            wrapper = new PDFFormField(handle);
        objects.putField(field.getCOSObject(), wrapper);
        return wrapper;
    }

    @Implementation
    protected int init(long handle) {
        Object[] bound;
        synchronized (ShadowPDFFormField.class) {
            bound = HANDLES.get(handle);
        }
        if (bound == null)
            return ERR_NO_FIELD;
        objects = (PdfBoxObjects) bound[0];
        field = (PDField) bound[1];
        return 0;
    }

    @Implementation
    protected PDFObjectIdentifier getId() {
        return new PDFObjectIdentifier(objects.number(field.getCOSObject()), 0);
    }

    @Implementation
    protected boolean isLocked() {
        return field.isReadOnly();
    }

    @Implementation
    protected String getFullName() {
        return field.getFullyQualifiedName();
    }

    @Implementation
    protected String[] getChildrenNames() {
        List<String> names = new ArrayList<>();
        if (field instanceof PDNonTerminalField)
            for (PDField child : ((PDNonTerminalField) field).getChildren())
                names.add(child.getPartialName());
        return names.toArray(new String[0]);
    }

    /** The field's widgets, each the library's object of its page's annotation. */
    @Implementation
    protected WidgetAnnotation[] getAnnotations() {
        List<WidgetAnnotation> widgets = new ArrayList<>();
        if (field instanceof PDTerminalField)
            for (PDAnnotationWidget w : ((PDTerminalField) field).getWidgets())
                for (PDPage page : objects.pdf.getPages())
                    try {
                        for (PDAnnotation a : page.getAnnotations())
                            if (a.getCOSObject() == w.getCOSObject())
                                widgets.add((WidgetAnnotation) objects.annotation(a, page));
                    } catch (IOException e) {
                        // a page whose annotations can't be read holds none of them
                    }
        return widgets.toArray(new WidgetAnnotation[0]);
    }

    @Implementation
    protected WidgetAnnotation getAnnotation(int n, int obj) {
        for (WidgetAnnotation widget : getAnnotations())
            if (widget.getId().getObject() == obj)
                return widget;
        return null;
    }

    /** Back to the default value (/DV), or none. */
    @Implementation
    protected int resetNative() {
        try {
            COSBase dv = field.getCOSObject().getDictionaryObject(COSName.DV);
            if (field instanceof PDButton)
                field.setValue(dv instanceof COSName ? ((COSName) dv).getName() : COSName.Off.getName());
            else if (field instanceof PDChoice)
                ShadowPDFChoiceField.setValues((PDChoice) field, ((PDChoice) field).getDefaultValue());
            else
                field.setValue(dv != null ? field.getCOSObject().getString(COSName.DV) : "");
            return 0;
        } catch (IOException | IllegalArgumentException e) {
            return ERR_NO_FIELD;
        }
    }

    @Implementation
    protected int serializeNative() {
        return 0;
    }

    @Implementation
    protected void destroy() {
    }
}
