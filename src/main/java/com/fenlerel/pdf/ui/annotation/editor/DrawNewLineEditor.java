/*
 * Turns a touch drag into a new line annotation on a PDF page. Touch-down records the start point;
 * the first move past the touch slop picks a page and creates the annotation; each later move sets
 * its second end point, clamped to the crop box; touch-up keeps the line or removes it if it is
 * too short. Once canUndo reports true, events go to the base editor instead.
 */
package com.fenlerel.pdf.ui.annotation.editor;

import android.view.MotionEvent;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.LineAnnotation;
import com.fenlerel.pdf.ui.BasePDFView;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.Utils;

public class DrawNewLineEditor extends AnnotationEditorView {
    protected static final String TAG = "LineShapeEditor";

    /**
     * Start point in user space, set when the annotation is created and read on touch-up for the
     * length check.
     */
    private PDFPoint mStartPt = new PDFPoint();
    /**
     * Touch-down position minus the view offset, the same form that setPage and deviceToUserPoint
     * receive.
     */
    private float mStartX;
    private float mStartY;

    public DrawNewLineEditor(PDFView pdfView) {
        super(pdfView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (canUndo()) {
            return super.onTouchEvent(event);
        }

        // Subtracting this offset puts event coordinates in the frame the page conversion calls
        // expect.
        int[] pdfViewCoords = getLocationInPdfView();
        int x = pdfViewCoords[0];
        int y = pdfViewCoords[1];
        float pageX = event.getX() - x;
        float pageY = event.getY() - y;

        PDFPoint userPt = new PDFPoint();
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mStartX = pageX;
                mStartY = pageY;
                return true;
            case MotionEvent.ACTION_MOVE:
                try {
                    if (getPage() == null) {
                        // The annotation is created only once the pointer has moved beyond the touch slop
                        final int dx = (int) (pageX - mStartX);
                        final int dy = (int) (pageY - mStartY);
                        // Squared distances avoid a square root: dx 3 and dy 4 give 25, which
                        // stays under a slop of 8 (64), so no annotation is made yet.
                        final int sqrTotalDist = dx * dx + dy * dy;
                        if (sqrTotalDist > mTouchSlop * mTouchSlop) {
                            // If the start point lies on no page, the drag restarts from the
                            // current point; if that misses too, the next move retries.
                            if (!setPage(mStartX, mStartY)) {
                                mStartX = pageX;
                                mStartY = pageY;
                                if (!setPage(pageX, pageY)) {
                                    return true;
                                }
                            }
                            LineAnnotation lsa = (LineAnnotation) getAnnotation();
                            userPt.x = mStartX;
                            userPt.y = mStartY;
                            getPage().deviceToUserPoint(userPt);
                            mStartPt.set(userPt.x, userPt.y);
                            lsa.setPoint1(userPt);
                        }
                    }

                    if (getPage() != null) {
                        LineAnnotation lsa = (LineAnnotation) getAnnotation();
                        userPt.x = pageX;
                        userPt.y = pageY;
                        getPage().deviceToUserPoint(userPt);
                        // Clamping keeps the free end inside the page's crop box even when the
                        // finger leaves the page.
                        userPt.clampToRect(getPage().getCropBox());
                        lsa.setPoint2(userPt);
                        refreshEdittedAnnotation();
                    }
                    break;
                } catch (PDFError e) {
                    getPDFView().closeAnnotationEditor(false);
                    Utils.showError(getContext(), e);
                    return false;
                }
            case MotionEvent.ACTION_UP:
                if (getPage() != null) {
                    final Annotation annot = (LineAnnotation) getAnnotation();

                    userPt.x = pageX;
                    userPt.y = pageY;
                    getPage().deviceToUserPoint(userPt);

                    // With a border width of 2, a line shorter than 4 user units is treated as a
                    // tap and removed.
                    if (userPt.distance(mStartPt) < annot.getBorderWidth() * 2) {
                        try {
                            removeAnnotation();
                            getPDFView().closeAnnotationEditor(false);
                        } catch (PDFError e) {
                            getPDFView().closeAnnotationEditor(false);
                            Utils.showError(getContext(), e);
                        }
                        return true;
                    }
                    getPDFView().setEditorState(BasePDFView.EditorState.CREATED_ANNOTATION);
                } else {
                    // No page was chosen, because the drag never passed the slop or hit a page, so
                    // there is nothing to keep.
                    getPDFView().closeAnnotationEditor(false);
                }
                break;
            default:
                // Unhandled actions return false.
                return false;
        }

        return true;
    }

    @Override
    protected boolean setPage(float pageX, float pageY) throws PDFError {
        if (!super.setPage(pageX, pageY))
            return false;

        // Both end points start at the same spot; onTouchEvent then moves the second one as the
        // drag goes on.
        PDFPoint userPt = new PDFPoint(pageX, pageY);
        page.deviceToUserPoint(userPt);
        addAnnotation(LineAnnotation.class, userPt, userPt);
        return true;
    }

    @Override
    protected boolean disallowInterceptTouchEvent(MotionEvent event) {
        // Returns true for every event, whatever its type.
        return true;
    }

}
