/*
 * Part of the PDF engine stand-in (see ShadowAnnotation): a line annotation's end points (PDFBox's
 * /L); PDFBox sets the box around the line when it builds the appearance.
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.annotation.LineAnnotation;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LineAnnotation.class)
public class ShadowLineAnnotation extends ShadowMarkupAnnotation {
    private float[] line() {
        float[] line = ((PDAnnotationLine) annot).getLine();
        if (line == null) {
            PDRectangle r = annot.getRectangle();
            line = new float[] {r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY()};
        }
        return line;
    }

    @Implementation
    protected void getPointNative(PDFPoint point, int pointNumber) {
        float[] line = line();
        point.set(line[2 * (pointNumber - 1)], line[2 * (pointNumber - 1) + 1]);
    }

    private int setPoint(int pointNumber, float x, float y) {
        float[] line = line();
        line[2 * (pointNumber - 1)] = x;
        line[2 * (pointNumber - 1) + 1] = y;
        ((PDAnnotationLine) annot).setLine(line);
        rebuildAppearance();
        return 0;
    }

    @Implementation
    protected int setPoint1Native(float x, float y) {
        return setPoint(1, x, y);
    }

    @Implementation
    protected int setPoint2Native(float x, float y) {
        return setPoint(2, x, y);
    }

    @Override
    void onBoxChanged(PDRectangle old, PDRectangle box) {
        float[] line = line();
        float[] p1 = map(old, box, line[0], line[1]), p2 = map(old, box, line[2], line[3]);
        ((PDAnnotationLine) annot).setLine(new float[] {p1[0], p1[1], p2[0], p2[1]});
    }
}
