/*
 * Part of the PDF engine stand-in (see ShadowContentObject): a content page is a crop box, a user
 * unit, a rotation (drawn unturned here) and the content object it shows. Written to a document, it
 * becomes a form XObject of the PDDocument that draws the content's strokes fitted into the size
 * given, its object number given back for a stamp's appearance.
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.content.ContentObject;
import com.fenlerel.pdf.content.ContentPage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.List;

@Implements(ContentPage.class)
public class ShadowContentPage {
    /** Error code: the content could not be written to the document. */
    public static final int ERR_SERIALIZE = -1040;
    private static long handles;

    @RealObject
    private ContentPage real;
    private float llx, lly, urx, ury;
    private float userUnit = 1;
    private int rotation;
    private long content;

    @Implementation
    protected int init(long handle) {
        synchronized (ShadowContentPage.class) {
            ReflectionHelpers.setField(ContentPage.class, real, "_handle", handle != 0 ? handle : ++handles);
        }
        return 0;
    }

    @Implementation
    protected void destroy() {
    }

    @Implementation
    protected void getCropBox(PDFRect cropBox) {
        ShadowAnnotation.setRect(cropBox, llx, lly, urx, ury);
    }

    @Implementation
    protected void getCropBoxPoints(PDFPoint ll, PDFPoint ur) {
        ll.set(llx, lly);
        ur.set(urx, ury);
    }

    @Implementation
    protected int setCropBoxNative(float x1, float y1, float x2, float y2) {
        llx = Math.min(x1, x2);
        lly = Math.min(y1, y2);
        urx = Math.max(x1, x2);
        ury = Math.max(y1, y2);
        return 0;
    }

    @Implementation
    protected int getRotation() {
        return rotation;
    }

    @Implementation
    protected int setRotationNative(int pageRotation) {
        rotation = pageRotation;
        return 0;
    }

    @Implementation
    protected int getRotationMatrixNative(PDFMatrix m) {
        m.a = m.d = 1;
        m.b = m.c = m.e = m.f = 0;
        return 0;
    }

    @Implementation
    protected float getUserUnit() {
        return userUnit;
    }

    @Implementation
    protected int setUserUnitNative(float userUnit) {
        this.userUnit = userUnit;
        return 0;
    }

    /** The crop box onto the rectangle at (x, y), w by h, y down. */
    @Implementation
    protected int makeTransformMappingContentToRect(PDFMatrix m, float x, float y, float w, float h) {
        float sx = urx > llx ? w / (urx - llx) : 1, sy = ury > lly ? h / (ury - lly) : 1;
        m.a = sx;
        m.b = m.c = 0;
        m.d = -sy;
        m.e = x - llx * sx;
        m.f = y + ury * sy;
        return 0;
    }

    @Implementation
    protected int setContentNative(long content) {
        this.content = content;
        return 0;
    }

    @Implementation
    protected ContentObject getContentNative() {
        return ShadowContentObject.object(content);
    }

    /** The content's strokes as a form, fitted (filled or centred) into pageWidth by pageHeight. */
    @Implementation
    protected int serializeNative(float pageWidth, float pageHeight, int contentPageType, int fitType, PDFDocument pageDocument,
            PDFObjectIdentifier pageRef) {
        ContentObject object = ShadowContentObject.object(content);
        PDFRect box = object.getBoundingBox();
        PDDocument pdf = ((ShadowPDFDocument) Shadow.extract(pageDocument)).pdf;
        PDAppearanceStream form = new PDAppearanceStream(pdf);
        form.setBBox(new PDRectangle(pageWidth, pageHeight));
        form.setResources(new PDResources());
        float sx = box.width() > 0 ? pageWidth / box.width() : 1, sy = box.height() > 0 ? pageHeight / box.height() : 1;
        if (fitType == 0)
            sx = sy = Math.min(sx, sy);
        float dx = (pageWidth - box.width() * sx) / 2 - box.left() * sx, dy = (pageHeight - box.height() * sy) / 2 - box.bottom() * sy;
        try (PDPageContentStream out = new PDPageContentStream(pdf, form)) {
            out.setLineCapStyle(1);
            out.setLineJoinStyle(1);
            draw(out, object, sx, sy, dx, dy);
        } catch (IOException e) {
            return ERR_SERIALIZE;
        }
        int number = PdfBoxObjects.of(pdf).number(form.getCOSObject());
        ReflectionHelpers.setField(pageRef, "mObject", number);
        ReflectionHelpers.setField(pageRef, "mGeneration", 0);
        return 0;
    }

    private static void draw(PDPageContentStream out, ContentObject object, float sx, float sy, float dx, float dy) throws IOException {
        ShadowContentObject shadow = Shadow.extract(object);
        if (shadow instanceof ShadowContentGroup) {
            for (long child : ((ShadowContentGroup) shadow).children)
                draw(out, ShadowContentObject.object(child), sx, sy, dx, dy);
            return;
        }
        if (!(shadow instanceof ShadowContentPath))
            return;
        out.saveGraphicsState();
        PDExtendedGraphicsState state = new PDExtendedGraphicsState();
        state.setStrokingAlphaConstant(shadow.opacity / 255f);
        out.setGraphicsStateParameters(state);
        int c = shadow.strokeColor;
        out.setStrokingColor((c >> 16 & 255) / 255f, (c >> 8 & 255) / 255f, (c & 255) / 255f);
        out.setLineWidth(shadow.lineWidth * Math.min(sx, sy));
        for (List<float[]> stroke : ((ShadowContentPath) shadow).strokes) {
            for (int i = 0; i < stroke.size(); i++) {
                PDFPoint p = new PDFPoint(stroke.get(i)[0], stroke.get(i)[1]);
                p.convert(shadow.matrix);
                if (i == 0)
                    out.moveTo(p.x * sx + dx, p.y * sy + dy);
                else
                    out.lineTo(p.x * sx + dx, p.y * sy + dy);
            }
            out.stroke();
        }
        out.restoreGraphicsState();
    }
}
