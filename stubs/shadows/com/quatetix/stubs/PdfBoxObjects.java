/*
 * Part of the PDF engine stand-in (see ShadowPDFDocument): what the engine keeps for each open
 * PDDocument: the library's object for each annotation and form field (one object for one PDFBox
 * field or annotation, so that the library can compare them), object numbers for the dictionaries and
 * streams the library names by PDFObjectIdentifier (numbered in the order they are asked for), and
 * drawing of a page's annotations alone.
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.CircleAnnotation;
import com.fenlerel.pdf.annotation.FileAttachmentAnnotation;
import com.fenlerel.pdf.annotation.FreeTextAnnotation;
import com.fenlerel.pdf.annotation.HighlightAnnotation;
import com.fenlerel.pdf.annotation.InkAnnotation;
import com.fenlerel.pdf.annotation.LineAnnotation;
import com.fenlerel.pdf.annotation.SoundAnnotation;
import com.fenlerel.pdf.annotation.SquareAnnotation;
import com.fenlerel.pdf.annotation.StampAnnotation;
import com.fenlerel.pdf.annotation.StrikeOutAnnotation;
import com.fenlerel.pdf.annotation.TextAnnotation;
import com.fenlerel.pdf.annotation.UnderlineAnnotation;
import com.fenlerel.pdf.annotation.WidgetAnnotation;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.AnnotationFilter;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationCircle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationHighlight;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSound;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationStrikeout;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationUnderline;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.shadow.api.Shadow;

import java.awt.Graphics2D;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class PdfBoxObjects {
    private static final Map<PDDocument, PdfBoxObjects> DOCUMENTS = new WeakHashMap<>();

    /** The library's annotation classes and the PDFBox ones they are made from. */
    private static final Object[][] KINDS = {
        {TextAnnotation.class, PDAnnotationText.class},
        {FreeTextAnnotation.class, PDAnnotationFreeText.class},
        {SquareAnnotation.class, PDAnnotationSquare.class},
        {CircleAnnotation.class, PDAnnotationCircle.class},
        {LineAnnotation.class, PDAnnotationLine.class},
        {InkAnnotation.class, PDAnnotationInk.class},
        {StampAnnotation.class, PDAnnotationRubberStamp.class},
        {FileAttachmentAnnotation.class, PDAnnotationFileAttachment.class},
        {SoundAnnotation.class, PDAnnotationSound.class},
        {HighlightAnnotation.class, PDAnnotationHighlight.class},
        {UnderlineAnnotation.class, PDAnnotationUnderline.class},
        {StrikeOutAnnotation.class, PDAnnotationStrikeout.class},
        {WidgetAnnotation.class, PDAnnotationWidget.class},
    };

    final PDDocument pdf;
    private final Map<COSBase, Object> wrappers = new IdentityHashMap<>();
    private final Map<COSBase, Object> fields = new IdentityHashMap<>();
    private final Map<COSBase, Integer> numbers = new IdentityHashMap<>();
    private final Map<Integer, COSBase> objects = new HashMap<>();

    private PdfBoxObjects(PDDocument pdf) {
        this.pdf = pdf;
    }

    public static synchronized PdfBoxObjects of(PDDocument pdf) {
        PdfBoxObjects objects = DOCUMENTS.get(pdf);
        if (objects == null) {
            objects = new PdfBoxObjects(pdf);
            DOCUMENTS.put(pdf, objects);
        }
        return objects;
    }

    /** The object number of a dictionary or stream of the document. */
    public synchronized int number(COSBase object) {
        Integer number = numbers.get(object);
        if (number == null) {
            number = numbers.size() + 1;
            numbers.put(object, number);
            objects.put(number, object);
        }
        return number;
    }

    public synchronized COSBase object(int number) {
        return objects.get(number);
    }

    /** The PDFBox class of a library annotation class, null for one the stand-in doesn't make. */
    static Class<?> pdfBoxClass(Class<?> annotationClass) {
        for (Object[] kind : KINDS)
            if (kind[0] == annotationClass)
                return (Class<?>) kind[1];
        return null;
    }

    /** The library's object for an annotation of a page of the document, made once. */
    public synchronized Annotation annotation(PDAnnotation annot, PDPage page) {
        Annotation wrapper = (Annotation) wrappers.get(annot.getCOSObject());
        if (wrapper != null)
            return wrapper;
        Class<?> cls = Annotation.class;
        for (Object[] kind : KINDS)
            if (((Class<?>) kind[1]).isInstance(annot))
                cls = (Class<?>) kind[0];
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            wrapper = (Annotation) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowAnnotation shadow = Shadow.extract(wrapper);
        shadow.annot = annot;
        shadow.page = page;
        shadow.objects = this;
        wrappers.put(annot.getCOSObject(), wrapper);
        return wrapper;
    }

    /** The library's object of a form field (a field and its one widget may be one dictionary). */
    synchronized Object field(COSBase object) {
        return fields.get(object);
    }

    synchronized void putField(COSBase object, Object wrapper) {
        fields.put(object, wrapper);
    }

    /** Draws only the page's annotations that the filter takes, through g's transform. */
    void drawAnnotations(PDPage page, Graphics2D g, AnnotationFilter filter) throws IOException {
        COSDictionary copy = new COSDictionary(page.getCOSObject());
        copy.removeItem(COSName.CONTENTS);
        PDDocument alone = new PDDocument();
        alone.addPage(new PDPage(copy));
        PDFRenderer renderer = new PDFRenderer(alone);
        renderer.setAnnotationsFilter(filter);
        renderer.renderPageToGraphics(0, g, 1f);
    }
}
