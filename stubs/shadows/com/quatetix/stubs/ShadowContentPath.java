/*
 * Part of the PDF engine stand-in (see ShadowContentObject): a path is strokes of points in the
 * content page's user space, drawn with round ends in its colour and line width; a stroke of one
 * point is not a path.
 */
package com.quatetix.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.content.ContentPath;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(ContentPath.class)
public class ShadowContentPath extends ShadowContentObject {
    final List<List<float[]>> strokes = new ArrayList<>();

    @Implementation
    protected synchronized int moveToNative(float x, float y) {
        strokes.add(new ArrayList<float[]>());
        return addPointNative(x, y);
    }

    @Implementation
    protected synchronized int addPointNative(float x, float y) {
        if (strokes.isEmpty())
            strokes.add(new ArrayList<float[]>());
        strokes.get(strokes.size() - 1).add(new float[] {x, y});
        return 0;
    }

    @Implementation
    protected synchronized int finishPathsNative() {
        strokes.removeIf(stroke -> stroke.size() < 2);
        return 0;
    }

    @Implementation
    protected synchronized boolean hasValidPaths() {
        for (List<float[]> stroke : strokes)
            if (stroke.size() > 1)
                return true;
        return false;
    }

    @Implementation
    protected synchronized boolean getPath(int index, ArrayList<PDFPoint> pathPoints) {
        if (index >= strokes.size())
            return false;
        for (float[] p : strokes.get(index))
            pathPoints.add(new PDFPoint(p[0], p[1]));
        return true;
    }

    @Override
    synchronized float[] bounds() {
        float[] box = null;
        for (List<float[]> stroke : strokes)
            for (float[] p : stroke)
                box = union(box, new float[] {p[0] - lineWidth / 2, p[1] - lineWidth / 2, p[0] + lineWidth / 2, p[1] + lineWidth / 2});
        return box;
    }

    /** The last count segments of the last stroke, or all the strokes for -1, through m and the object's matrix. */
    @Implementation
    protected synchronized int drawPointsBackwardsNative(PDFMatrix m, Bitmap bitmap, int count, int end) {
        PDFMatrix toBitmap = new PDFMatrix(matrix.a, matrix.b, matrix.c, matrix.d, matrix.e, matrix.f);
        toBitmap.multiply(m);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(0xFF000000 | strokeColor);
        paint.setAlpha(opacity);
        paint.setStrokeWidth(Math.max(1, lineWidth * (float) Math.hypot(toBitmap.a, toBitmap.b)));
        Canvas canvas = new Canvas(bitmap);
        for (int s = count < 0 ? 0 : strokes.size() - 1; s >= 0 && s < strokes.size(); s++) {
            List<float[]> stroke = strokes.get(s);
            int first = count < 0 ? 0 : Math.max(0, stroke.size() - 1 - count);
            Path path = new Path();
            for (int i = first; i < stroke.size(); i++) {
                PDFPoint p = new PDFPoint(stroke.get(i)[0], stroke.get(i)[1]);
                p.convert(toBitmap);
                if (i == first)
                    path.moveTo(p.x, p.y);
                else
                    path.lineTo(p.x, p.y);
            }
            canvas.drawPath(path, paint);
        }
        return 0;
    }

    @Implementation
    protected synchronized int drawPointsBackwardsInPixelsNative(PDFMatrix m, int[] pixels, int width, int height, int count, int end) {
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
        drawPointsBackwardsNative(m, bitmap, count, end);
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return 0;
    }
}
