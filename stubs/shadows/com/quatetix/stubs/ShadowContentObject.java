/*
 * Part of the PDF engine stand-in: content objects (signatures and stamps drawn by hand) live in the
 * engine, named by handle; an object keeps its stroke colour, opacity, line width, editing state and
 * the matrix it is drawn through. Groups and paths (ShadowContentGroup, ShadowContentPath) give the
 * bounding box in the content page's user space.
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.content.ContentObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

@Implements(ContentObject.class)
public class ShadowContentObject {
    private static final Map<Long, ContentObject> OBJECTS = new HashMap<>();

    @RealObject
    ContentObject real;
    int strokeColor = 0x000000;
    int opacity = 255;
    float lineWidth = 1;
    boolean editing;
    /** Maps the object's own space into the page's user space. */
    PDFMatrix matrix = new PDFMatrix();

    static synchronized ContentObject object(long handle) {
        return OBJECTS.get(handle);
    }

    @Implementation
    protected int init(long handle) {
        synchronized (ShadowContentObject.class) {
            if (handle == 0)
                handle = OBJECTS.size() + 1;
            OBJECTS.put(handle, real);
        }
        ReflectionHelpers.setField(ContentObject.class, real, "_handle", handle);
        return 0;
    }

    @Implementation
    protected void destroy() {
    }

    @Implementation
    protected int setPropertiesNative(int strokeColor, int opacity, float lineWidth, int fontSize) {
        this.strokeColor = strokeColor;
        this.opacity = opacity;
        this.lineWidth = lineWidth;
        return 0;
    }

    @Implementation
    protected int getOpacity() {
        return opacity;
    }

    @Implementation
    protected int getStrokeColorRGB() {
        return 0xFF000000 | strokeColor;
    }

    @Implementation
    protected boolean isEditing() {
        return editing;
    }

    @Implementation
    protected void startEditing() {
        editing = true;
    }

    @Implementation
    protected void stopEditing() {
        editing = false;
    }

    @Implementation
    protected void setMatrix(PDFMatrix m) {
        matrix = new PDFMatrix(m.a, m.b, m.c, m.d, m.e, m.f);
    }

    /** The box around what the object draws, in its own space: {left, bottom, right, top}, or null. */
    float[] bounds() {
        return null;
    }

    /** The box in user space, through the object's matrix. */
    @Implementation
    protected void getBoundingBoxPoints(PDFPoint ll, PDFPoint ur) {
        float[] b = bounds();
        if (b == null) {
            ll.set(0, 0);
            ur.set(0, 0);
            return;
        }
        PDFPoint p1 = new PDFPoint(b[0], b[1]), p2 = new PDFPoint(b[2], b[3]);
        p1.convert(matrix);
        p2.convert(matrix);
        ll.set(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y));
        ur.set(Math.max(p1.x, p2.x), Math.max(p1.y, p2.y));
    }

    static float[] union(float[] a, float[] b) {
        if (a == null)
            return b;
        if (b == null)
            return a;
        return new float[] {Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[2], b[2]), Math.max(a[3], b[3])};
    }
}
