package com.fenlerel.pdf.ui.annotation.editor;

import android.util.Log;
import android.view.MotionEvent;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.annotation.ShapeAnnotation;
import com.fenlerel.pdf.ui.BasePDFView;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.Utils;

/**
 * Creates a shape by dragging: the annotation appears once the page is known and its box spans
 * from the start point to the pointer.
 */
public class SquareShapeEditor extends AnnotationEditorView {

    protected static final String TAG = "SquareShapeEditor";

    /**
     * Starting positions for X and Y coordinates
     */
    private float mStartX, mStartY;

    /**
     * Initial point of the created shape
     */
    private PDFPoint mStartPt = new PDFPoint();

    public SquareShapeEditor(PDFView container) {
        super(container);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once there is something to undo, the shape exists and the generic editor handles
        // touches.
        if (canUndo()) {
            return super.onTouchEvent(event);
        }
        int[] loc = getLocationInPdfView();

        int locX = loc[0];
        int locY = loc[1];

        // coordinates of the touch event relative to this view
        float x = event.getX() - locX;
        float y = event.getY() - locY;

        // point on the page where the touch event occurred
        PDFPoint pt = new PDFPoint();

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                mStartX = x;
                mStartY = y;
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                try {
                    if (getPage() == null) {
                        int dx = (int) (x - mStartX);
                        int dy = (int) (y - mStartY);
                        // The page is chosen only after the pointer moves beyond touch slop, so a
                        // tap creates nothing.
                        if ((dx * dx + dy * dy) > mTouchSlop * mTouchSlop) {
                            // try to set page from the initial point as the user might have gone off page
                            if (!setPage(mStartX, mStartY)) {
                                // If the start lies off every page the current point becomes the
                                // start; with no page there either, the move is consumed and the
                                // next one retries.
                                mStartX = x;
                                mStartY = y;
                                if (!setPage(x, y))
                                    return true;
                            }
                            pt.x = mStartX;
                            pt.y = mStartY;
                            getPage().deviceToUserPoint(pt);

                            //adjust the starting point since we might just have set the page from
                            //coordinates that were off the page
                            mStartPt.set(pt.x, pt.y);
                        }
                    }
                    if (getPage() != null) {
                        // real user interaction with the page
                        ShapeAnnotation an = (ShapeAnnotation) getAnnotation();

                        pt.x = x;
                        pt.y = y;
                        getPage().deviceToUserPoint(pt);
                        // Clamping to the crop box keeps the shape's far corner on the visible
                        // page area even when the finger leaves it.
                        pt.clampToRect(getPage().getCropBox());

                        Log.d(TAG, "setBoundingBox " + mStartPt + " " + pt);
                        // The page rotation is passed so the box corners are interpreted in the
                        // displayed orientation.
                        an.setBoundingBox(getPage().page().getRotation(), mStartPt, pt);

                        // refresh
                        refreshEdittedAnnotation();
                    }
                    return true;
                } catch (PDFError pdfError) {
                    getPDFView().closeAnnotationEditor(false);
                    Utils.showError(getContext(), pdfError);
                    return true;
                }
            }
            case MotionEvent.ACTION_UP:

                if (getPage() != null) {
                    // set the vertices of the shape
                    ShapeAnnotation an = (ShapeAnnotation) getAnnotation();

                    pt.x = x;
                    pt.y = y;
                    getPage().deviceToUserPoint(pt);

                    // A shape shorter than twice its border width is removed and the editor
                    // closed, so accidental taps leave no annotation.
                    if (pt.distance(mStartPt) < 2 * an.getBorderWidth()) {
                        // end point is too close to start point; there is a minimum size for these kinds of annotations
                        try {
                            removeAnnotation();
                            getPDFView().closeAnnotationEditor(false);
                            return true;
                        } catch (PDFError pdfError) {
                            getPDFView().closeAnnotationEditor(false);
                            Utils.showError(getContext(), pdfError);
                            return true;
                        }
                    }

                    // do not close; allow changes
                    getPDFView().setEditorState(BasePDFView.EditorState.CREATED_ANNOTATION);
                } else {
                    // No page was ever set, so nothing was created and the editor just closes.
                    getPDFView().closeAnnotationEditor(false);
                }
                return true;
        }

        
        return false;
    }

    @Override
    protected boolean disallowInterceptTouchEvent(MotionEvent ev) {
        // don't allow others to intercept events
        return true;
    }

    @Override
    protected boolean setPage(float x, float y) throws PDFError {
        if (!super.setPage(x, y)) {
            return false;
        }
        // create the annotation as a single point at the given location
        PDFPoint pdfEditorInitialPoint = new PDFPoint(x, y);
        page.deviceToUserPoint(pdfEditorInitialPoint);
        // The annotation starts degenerate, with both corners at one point; moves then widen it.
        addAnnotation(getAnnotationClass(), pdfEditorInitialPoint, pdfEditorInitialPoint);
        return true;
    }
}
