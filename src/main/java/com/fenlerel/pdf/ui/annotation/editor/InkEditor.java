/*
 * Records freehand ink strokes into an InkAnnotation from touch events. The first touch that lands
 * on a page, through setPage, creates the annotation, whose view covers the editor's bounds. A
 * down event starts a stroke with moveTo, and move events append each batched and current sample,
 * converted to page user space. An up event with no movement adds a tiny second point so a dot is
 * drawn. Points outside the page crop box are dropped, and the stroke restarts with moveTo when
 * the pointer comes back, so only the newly added segments are redrawn.
 */
package com.fenlerel.pdf.ui.annotation.editor;

import android.util.Log;
import android.view.MotionEvent;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.InkAnnotation;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.Utils;
import com.fenlerel.pdf.ui.VisiblePage;
import com.fenlerel.pdf.ui.annotation.AnnotationView;
import com.fenlerel.pdf.ui.annotation.InkAnnotationView;

public class InkEditor extends AnnotationEditorView {

    /**
     * Start of the current stroke in user space, used to decide whether the pointer moved;
     * mIsMoved records that, and mIsPointerOutsidePage records whether the last point fell outside
     * the crop box.
     */
    private PDFPoint mStartPoint = new PDFPoint();
    private boolean mIsMoved;
    private boolean mIsPointerOutsidePage = false;

    private static final String TAG = "InkEditor";

    public InkEditor(PDFView pdfView) {
        super(pdfView);
    }

    @Override
    public Annotation addAnnotation(Class<? extends Annotation> annotClass, PDFPoint docPoint1, PDFPoint docPoint2) throws PDFError {
        Annotation ret = super.addAnnotation(annotClass, docPoint1, docPoint2);
        // The view's visible rect is the editor bounds in page coordinates; for example, an editor
        // at 0,0 to 1080,1920 over a page whose left/top is 40,200 gives -40,-200 to 1040,1720.
        InkAnnotationView iav = (InkAnnotationView) editedAnnotation;

        int pageTop = page.getTop();
        int pageLeft = page.getLeft();
        mTmpRect.set(getLeft(), getTop(), getRight(), getBottom());
        mTmpRect.offset(-pageLeft, -pageTop);

        iav.setVisibleRect(mTmpRect);
        return ret;
    }

    /**
     * Returns how many segments were added, 0 or 1; callers add these up for drawPointsBackwards.
     * Any move beyond a squared distance of 0.001 from the start counts as movement. When the
     * pointer comes back inside the crop box, moveTo starts a new subpath rather than joining
     * across the gap, and that point counts as 0.
     */
    public int addInkPoint(InkAnnotation annot, PDFPoint docPoint) {
        if (!mIsMoved && mStartPoint.distanceSq(docPoint) > 0.001) {
            mIsMoved = true;
        }
        PDFRect crop = getPage().getCropBox();
        //points outside the crop box are not added
        if (docPoint.x < crop.left() || docPoint.x > crop.right() ||
                docPoint.y < crop.bottom() || docPoint.y > crop.top()) {
            //outside the page
            mIsPointerOutsidePage = true;
            return 0;
        } else {
            if (mIsPointerOutsidePage) {
                mIsPointerOutsidePage = false;
                annot.moveTo(docPoint.x, docPoint.y);
                return 0;
            }
            annot.addPoint(docPoint.x, docPoint.y);
        }
        return 1;
    }

    @Override
    protected AnnotationView createAnnotationView(Annotation annot) {
        return new InkAnnotationView(getContext());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        //does not call the super
        if (editedAnnotation == null) {
            return;
        }
        // onLayout is handled fully here: the contents are hidden while the annotation's page is
        // not visible, and otherwise the view is placed over the editor in page-relative terms.
        VisiblePage vp = getPDFView().getVisiblePageByPageNumber(editedAnnotation.getAnnotation().getPage());

        Log.d(TAG, "onLayout " + changed + " " + left + " " + top + " " + right + " " + bottom + " " + vp);
        if (vp == null) {
            setContentsVisibility(false);
        } else {
            setContentsVisibility(true);
        }
        if (vp == null) {
            return;
        }

        InkAnnotationView iav = (InkAnnotationView) editedAnnotation;

        int pageTop = vp.getTop();
        int pageLeft = vp.getLeft();
        mTmpRect.set(left, top, right, bottom);
        mTmpRect.offset(-pageLeft, -pageTop);
        try {
            if (false) {
                throw (PDFError) null;
            }
            iav.setVisibleRect(mTmpRect);

            // The child fills the editor in its own local coordinates.
            iav.layout(0, 0, right - left, bottom - top);
        } catch (PDFError e) {
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (canUndo()) {
            //let the base class handle the touch while undo is possible
            return super.onTouchEvent(event);
        }
        // Touch coordinates are offset by this view's location in the PDF view, the frame that
        // setPage and deviceToUserPoint are given here.
        int[] location = getLocationInPdfView();
        int left = location[0];
        int top = location[1];
        float x = event.getX() - left;
        float y = event.getY() - top;
        PDFPoint point = new PDFPoint();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mIsMoved = false;
                try {
                    //sets the visible page and its transformations if no page is set yet
                    if (getPage() == null && !setPage(x, y)) {
                        return true;
                    }
                    point.x = x;
                    point.y = y;
                    getPage().deviceToUserPoint(point);
                    PDFRect crop = getPage().getCropBox();
                    //a stroke is only started inside the crop box
                    if (point.x < crop.left() || point.x > crop.right() ||
                            point.y < crop.bottom() || point.y > crop.top()) {
                        mIsPointerOutsidePage = true;
                    } else {
                        mIsPointerOutsidePage = false;
                        InkAnnotation a = (InkAnnotation) getAnnotation();
                        mStartPoint.set(point.x, point.y);
                        a.moveTo(point.x, point.y);
                    }
                    return true;
                } catch (PDFError ex) {
                    getPDFView().closeAnnotationEditor(false);
                    Utils.showError(getContext(), ex);
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                try {
                    //sets the visible page and its transformations if no page is set yet
                    if (getPage() == null) {
                        if (!setPage(x, y)) {
                            return true;
                        }
                        InkAnnotation a = (InkAnnotation) getAnnotation();
                        point.x = x;
                        point.y = y;
                        getPage().deviceToUserPoint(point);
                        mStartPoint.set(point.x, point.y);
                        a.moveTo(point.x, point.y);
                        return true;
                    }
                    // Despite its name, this is the number of batched samples. Only pointer index
                    // 0 is read, and each historical sample gets the same offset and mapping as
                    // the current one.
                    int pointerCount = event.getHistorySize();
                    if (event.getPointerCount() > 0) {
                        int idx = 0;
                        int updateCount = 0;
                        InkAnnotation ann = (InkAnnotation) getAnnotation();
                        for (int j = 0; j < pointerCount; j++) {
                            float histX = event.getHistoricalX(idx, j);
                            float histY = event.getHistoricalY(idx, j);
                            point.x = histX - left;
                            point.y = histY - top;
                            getPage().deviceToUserPoint(point);
                            updateCount += addInkPoint(ann, point);
                        }
                        point.x = x;
                        point.y = y;
                        getPage().deviceToUserPoint(point);
                        updateCount += addInkPoint(ann, point);
                        //only render these segments:
                        InkAnnotationView iav = (InkAnnotationView) editedAnnotation;
                        iav.drawPointsBackwards(updateCount);
                    }

                    return true;
                } catch (PDFError ex) {
                    getPDFView().closeAnnotationEditor(false);
                    Utils.showError(getContext(), ex);
                }
                return false;

            case MotionEvent.ACTION_UP:
                // A tap that did not move and ends on the same page becomes a dot: a second point
                // 0.001 to the right makes a segment of nonzero length that can be drawn.
                if (!mIsMoved && getPage() != null && getPDFView().findVisiblePageByPoint(x, y) == getPage()) {
                    //this is a dot, paint it into the annotation
                    InkAnnotation a = (InkAnnotation) getAnnotation();
                    point.x = x;
                    point.y = y;
                    getPage().deviceToUserPoint(point);
                    Log.d(TAG, "dot " + point);
                    try {
                        if (false) {
                            throw (PDFError) null;
                        }
                        a.addPoint(point.x + 0.001f, point.y);
                        InkAnnotationView iav = (InkAnnotationView) editedAnnotation;
                        iav.drawPointsBackwards(1);
                    } catch (PDFError e) {
                        Utils.showError(getContext(), e);
                    }
                }
                return true;
            default:
                return false;

        }
    }

    @Override
    public void refreshEdittedAnnotation() {
        if (editedAnnotation == null) {
            return;
        }
        InkAnnotationView iav = (InkAnnotationView) editedAnnotation;
        // Redraws every stored point instead of only the latest segments.
        iav.redrawPoints();
    }

    @Override
    protected boolean setPage(float x, float y) throws PDFError {
        // Once the base class has chosen the page, the annotation is created at the touch point in
        // user space; on failure the error is shown and false is returned.
        if (!super.setPage(x, y)) {
            return false;
        }
        PDFPoint docPoint1 = new PDFPoint(x, y);
        page.deviceToUserPoint(docPoint1);
        try {
            addAnnotation(InkAnnotation.class, docPoint1, docPoint1);
        } catch (PDFError e) {
            Utils.showError(getContext(), e);
            return false;
        }
        return true;
    }

    @Override
    protected boolean disallowInterceptTouchEvent(MotionEvent event) {
        // Always blocks interception so drawing gestures reach this view instead of the parent.
        return true;
    }
}
