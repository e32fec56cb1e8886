/*
 * Part of the PDF engine stand-in (see ShadowPDFDocument): an annotation of a page is the PDFBox
 * annotation of the document's PDDocument. Its box, colour, contents, flags and border are read
 * from and written to it; PDFBox builds its appearance again after each change, as the engine
 * does, so the page draws it as it now is. The box is in the page's user space whatever the
 * page's rotation.
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.annotation.Annotation;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;

@Implements(Annotation.class)
public class ShadowAnnotation {
    PDAnnotation annot;
    PDPage page;
    PdfBoxObjects objects;

    /** PDFBox draws the annotation anew from its properties. */
    void rebuildAppearance() {
        if (annot.getAppearance() == null || !(this instanceof ShadowStampAnnotation))
            annot.constructAppearances(objects.pdf);
    }

    @Implementation
    protected void getBoundingBoxNative(int pageRotation, PDFRect rect) {
        PDRectangle r = annot.getRectangle();
        setRect(rect, r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY());
    }

    /** PDFRect's own setter, which is the engine's to call. */
    static void setRect(PDFRect rect, float left, float bottom, float right, float top) {
        try {
            Method set = PDFRect.class.getDeclaredMethod("set", float.class, float.class, float.class, float.class);
            set.setAccessible(true);
            set.invoke(rect, left, bottom, right, top);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected int setBoundingBoxNative(int pageRotation, float llx, float lly, float urx, float ury) {
        PDRectangle old = annot.getRectangle();
        PDRectangle box = new PDRectangle(Math.min(llx, urx), Math.min(lly, ury), Math.abs(urx - llx), Math.abs(ury - lly));
        onBoxChanged(old, box);
        annot.setRectangle(box);
        rebuildAppearance();
        return 0;
    }

    /** What the annotation draws moves and scales with its box. */
    void onBoxChanged(PDRectangle old, PDRectangle box) {
    }

    /** A point of an old box to the same place of a new one. */
    static float[] map(PDRectangle old, PDRectangle box, float x, float y) {
        float sx = old.getWidth() > 0 ? box.getWidth() / old.getWidth() : 1;
        float sy = old.getHeight() > 0 ? box.getHeight() / old.getHeight() : 1;
        return new float[] {box.getLowerLeftX() + (x - old.getLowerLeftX()) * sx, box.getLowerLeftY() + (y - old.getLowerLeftY()) * sy};
    }

    @Implementation
    protected int serializeNative() {
        rebuildAppearance();
        return 0;
    }

    @Implementation
    protected int reloadNative() {
        return 0;
    }

    @Implementation
    protected float getBorderWidth() {
        COSDictionary bs = annot.getCOSObject().getCOSDictionary(COSName.BS);
        return bs != null ? bs.getFloat(COSName.W, 1) : 1;
    }

    @Implementation
    protected void setBorderWidth(float width) {
        PDBorderStyleDictionary border = new PDBorderStyleDictionary();
        border.setWidth(width);
        annot.getCOSObject().setItem(COSName.BS, border);
        rebuildAppearance();
    }

    @Implementation
    protected int getColorRGB() {
        PDColor color = annot.getColor();
        if (color == null || color.getComponents().length < 3)
            return 0;
        float[] c = color.getComponents();
        return Math.round(c[0] * 255) << 16 | Math.round(c[1] * 255) << 8 | Math.round(c[2] * 255);
    }

    @Implementation
    protected void setColor(int rgb) {
        annot.setColor(new PDColor(new float[] {(rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f, (rgb & 255) / 255f},
                PDDeviceRGB.INSTANCE));
        rebuildAppearance();
    }

    @Implementation
    protected String getContents() {
        return annot.getContents() != null ? annot.getContents() : "";
    }

    @Implementation
    protected PDFObjectIdentifier getId() {
        return new PDFObjectIdentifier(objects.number(annot.getCOSObject()), 0);
    }

    @Implementation
    protected int getPage() {
        return objects.pdf.getPages().indexOf(page);
    }

    @Implementation
    protected boolean isLocked() {
        return annot.isLocked();
    }

    @Implementation
    protected boolean isVisible() {
        return !annot.isHidden() && !annot.isNoView();
    }

    @Implementation
    protected void setHidden(boolean hidden) {
        annot.setHidden(hidden);
    }

    @Implementation
    protected void setPrint(boolean print) {
        annot.setPrinted(print);
    }

    @Implementation
    protected void destroy() {
    }
}
