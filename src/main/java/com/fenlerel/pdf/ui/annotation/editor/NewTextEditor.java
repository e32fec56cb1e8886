/*
 * Creates a text-type annotation at a single tap: the tap becomes the lower-left corner in page
 * user space, and the class from getAnnotationClass decides the size.
 */
package com.fenlerel.pdf.ui.annotation.editor;

import android.util.Log;
import android.view.MotionEvent;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.annotation.FreeTextAnnotation;
import com.fenlerel.pdf.ui.PDFView;

/**
 * Annotation editor for adding new text type annotations
 */
public class NewTextEditor extends AnnotationEditorView
{
    private static final String TAG = "NewTextEditor";
    static final float ICON_SIZE = 18.f;

    public NewTextEditor(PDFView view)
    {
        super(view);
    }

    public boolean onSingleTapUp(MotionEvent e) throws PDFError
    {
        final float x = e.getX();
        final float y = e.getY();
        if (getPage() == null) {
            // With no page selected, the page under the tap is chosen; if none lies there, the tap
            // is not handled.
            if (!setPage(x, y))
                return false;
        }
        PDFPoint ll = new PDFPoint(x, y);
        page.deviceToUserPoint(ll);
        Log.d(TAG, "Creating annotation at " + ll);
        PDFPoint ur = new PDFPoint(ll);
        Class annotationClass = getAnnotationClass();
        // Free text starts as a zero-size rectangle, while other classes get an ICON_SIZE square,
        // so a tap at user point (50,70) gives an upper-right corner of (68,88).
        if (!FreeTextAnnotation.class.equals(annotationClass))
        {
            ur.x += ICON_SIZE;
            ur.y += ICON_SIZE;
        }
        addAnnotation(annotationClass, ll, ur);
        return true;
    }

    @Override
    protected boolean disallowInterceptTouchEvent(MotionEvent ev)
    {
        return false;
    }
}
