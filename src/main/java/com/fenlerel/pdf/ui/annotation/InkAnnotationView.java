/*
 * Renders an ink annotation's strokes into an offscreen ARGB bitmap covering one visible rectangle
 * of the scaled page, then stretches that bitmap over the view at the annotation's opacity.
 * setVisibleRect stores a copy of the rectangle, and when it changes redrawPoints allocates a
 * fresh bitmap of that size and draws into it. drawPointsBackwards reads both the rectangle and
 * the bitmap, so setVisibleRect must run before it is called.
 */
package com.fenlerel.pdf.ui.annotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;

import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPage;
import com.fenlerel.pdf.annotation.InkAnnotation;
import com.fenlerel.pdf.annotation.MarkupAnnotation;

public class InkAnnotationView extends AnnotationView {
    private static final String TAG = "InkAnnotationView";
    private Rect mVisibleRect;

    public InkAnnotationView(Context context) {
        super(context);
    }

    public InkAnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InkAnnotationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns without loading anything; the strokes are drawn into the bitmap by
     * drawPointsBackwards instead.
     */
    @Override
    public void loadVisibleFragment(boolean byScroll, Rect intersectingRect) {
        /*Does nothing*/
    }

    public void drawPointsBackwards(int num) {
        final int width = mPage.getScaledWidth();
        final int height = mPage.getScaledHeight();

        Log.d(TAG, "Drawing " + num + " last points to buffer with size " + mVisibleRect.width() + " x " + mVisibleRect.height() + " " + mVisibleRect);

        final PDFPage page = mPage.page();
        // Offsetting by the negative rectangle corner maps its top-left onto the bitmap origin,
        // e.g. a rectangle at (200, 300) puts page pixel (200, 300) at bitmap (0, 0).
        final PDFMatrix pdfMatrix = page.makeTransformMappingContentToRect(-mVisibleRect.left, -mVisibleRect.top, width, height);
        ((InkAnnotation) getAnnotation()).drawPointsBackwards(pdfMatrix, mAnnotFragmentBitmap, num, 0);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mAnnotFragmentBitmap == null) return;

        mPaint.setColor(Color.WHITE);
        MarkupAnnotation annot = (InkAnnotation) getAnnotation();
        // setColor above resets alpha to opaque, so the opacity has to be applied after it.
        mPaint.setAlpha(annot.getOpacity());

        mRectDest.set(0, 0, getWidth(), getHeight());
        mRectSrc.set(0, 0, mAnnotFragmentBitmap.getWidth(), mAnnotFragmentBitmap.getHeight());
        canvas.drawBitmap(mAnnotFragmentBitmap, mRectSrc, mRectDest, mPaint);
    }

    public void redrawPoints() {
        if (mVisibleRect != null) {
            mAnnotFragmentBitmap = Bitmap.createBitmap(mVisibleRect.width(), mVisibleRect.height(), Bitmap.Config.ARGB_8888);

            drawPointsBackwards(-1);
        }
    }

    public void setVisibleRect(Rect rect) {
        Log.d(TAG, "setVisibleRect " + mVisibleRect + "->" + rect);
        if (mVisibleRect == null || !mVisibleRect.equals(rect)) {
            mVisibleRect = new Rect(rect);
            redrawPoints();
        }
    }
}
