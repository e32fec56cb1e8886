/*
 * Part of the PDF engine stand-in (see ShadowAnnotation): an ink annotation's strokes (PDFBox's
 * /InkList), and the drawing of their last points into the editor's bitmap as they are added.
 */
package com.quatetix.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.annotation.InkAnnotation;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@Implements(InkAnnotation.class)
public class ShadowInkAnnotation extends ShadowMarkupAnnotation {
    private float[][] strokes() {
        float[][] strokes = ((PDAnnotationInk) annot).getInkList();
        return strokes != null ? strokes : new float[0][];
    }

    @Implementation
    protected int moveToNative(float x, float y) {
        float[][] strokes = strokes();
        strokes = Arrays.copyOf(strokes, strokes.length + 1);
        strokes[strokes.length - 1] = new float[] {x, y};
        ((PDAnnotationInk) annot).setInkList(strokes);
        return 0;
    }

    @Implementation
    protected int addPointNative(float x, float y) {
        float[][] strokes = strokes();
        if (strokes.length == 0)
            return moveToNative(x, y);
        float[] last = strokes[strokes.length - 1];
        last = Arrays.copyOf(last, last.length + 2);
        last[last.length - 2] = x;
        last[last.length - 1] = y;
        strokes[strokes.length - 1] = last;
        ((PDAnnotationInk) annot).setInkList(strokes);
        return 0;
    }

    /** The last count segments of the last stroke, or every stroke for -1, through m. */
    @Implementation
    protected int drawPointsBackwardsNative(PDFMatrix m, Bitmap bitmap, int count, int end) {
        if (bitmap == null)
            return 0;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF000000 | getColorRGB());
        paint.setStrokeWidth(Math.max(1, getBorderWidth() * (float) Math.hypot(m.a, m.b)));
        Canvas canvas = new Canvas(bitmap);
        float[][] strokes = strokes();
        for (int s = count < 0 ? 0 : strokes.length - 1; s >= 0 && s < strokes.length; s++) {
            float[] points = strokes[s];
            int n = points.length / 2;
            int first = count < 0 ? 0 : Math.max(0, n - 1 - count);
            Path path = new Path();
            for (int i = first; i < n; i++) {
                float x = m.a * points[2 * i] + m.c * points[2 * i + 1] + m.e;
                float y = m.b * points[2 * i] + m.d * points[2 * i + 1] + m.f;
                if (i == first)
                    path.moveTo(x, y);
                else
                    path.lineTo(x, y);
            }
            canvas.drawPath(path, paint);
        }
        return 0;
    }

    @Override
    void onBoxChanged(PDRectangle old, PDRectangle box) {
        float[][] strokes = strokes();
        for (float[] points : strokes)
            for (int i = 0; i + 1 < points.length; i += 2) {
                float[] p = map(old, box, points[i], points[i + 1]);
                points[i] = p[0];
                points[i + 1] = p[1];
            }
        ((PDAnnotationInk) annot).setInkList(strokes);
    }
}
