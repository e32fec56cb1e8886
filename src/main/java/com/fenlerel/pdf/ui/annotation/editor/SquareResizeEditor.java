/*
 * Lets the user resize an annotation's bounding box by dragging eight handle views, four at the
 * corners and four at the edge midpoints. onLayout places the handles on the annotation's local
 * box, and onTouch records which handle was pressed in mDraggedHandleViewId. onTouchEvent starts a
 * drag on ACTION_DOWN only if a handle id was recorded first, and saves the start touch point and
 * bounding box. Each ACTION_MOVE then rebuilds the box from that saved box and the total drag
 * delta, applied only to the edges the handle owns. stopBBChange clears the id, so the next drag
 * must begin on a handle again.
 */
package com.fenlerel.pdf.ui.annotation.editor;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.annotation.InkAnnotation;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.Utils;

import java.util.Arrays;
import java.util.List;

/**
 * AnnotationEditorView implementation that resizes the annotation to fit the bounds determined by the touch events
 */
public class SquareResizeEditor extends AnnotationEditorView {

    /**
     * the resizing box handles views
     */
    private ImageView mResizeHandleLLView, mResizeHandleLRView, mResizeHandleURView, mResizeHandleULView, mResizeHandleLeftView, mResizeHandleTopView, mResizeHandleRightView, mResizeHandleBottomView;

    /**
     * the list of handle views
     */
    private List<ImageView> mResizeHandles;

    /**
     * the id of the currently dragged handle
     */
    private int mDraggedHandleViewId = -1;

    /**
     * Builds the eight handle views on the PDF view's context and tags each with its own resource
     * id, which onTouchEvent later uses to tell which edges to move.
     */
    public SquareResizeEditor(PDFView pdfView) {
        super(pdfView);
        mResizeHandleLLView = new ImageView(pdfView.getContext());
        mResizeHandleLRView = new ImageView(pdfView.getContext());
        mResizeHandleURView = new ImageView(pdfView.getContext());
        mResizeHandleULView = new ImageView(pdfView.getContext());
        mResizeHandleLeftView = new ImageView(pdfView.getContext());
        mResizeHandleTopView = new ImageView(pdfView.getContext());
        mResizeHandleRightView = new ImageView(pdfView.getContext());
        mResizeHandleBottomView = new ImageView(pdfView.getContext());

        initResizeHandleView(mResizeHandleLLView, R.id.annotation_resize_handle_ll_id);
        initResizeHandleView(mResizeHandleLRView, R.id.annotation_resize_handle_lr_id);
        initResizeHandleView(mResizeHandleURView, R.id.annotation_resize_handle_ur_id);
        initResizeHandleView(mResizeHandleULView, R.id.annotation_resize_handle_ul_id);
        initResizeHandleView(mResizeHandleLeftView, R.id.annotation_resize_handle_left_id);
        initResizeHandleView(mResizeHandleTopView, R.id.annotation_resize_handle_top_id);
        initResizeHandleView(mResizeHandleRightView, R.id.annotation_resize_handle_right_id);
        initResizeHandleView(mResizeHandleBottomView, R.id.annotation_resize_handle_bottom_id);

        // Fixed-size list of all eight handles, so visibility, hit testing and other group work
        // can loop over them instead of naming each one.
        mResizeHandles = Arrays.asList(mResizeHandleLLView, mResizeHandleLRView, mResizeHandleURView, mResizeHandleULView, mResizeHandleLeftView, mResizeHandleTopView, mResizeHandleRightView, mResizeHandleBottomView);

        mAllowResizeWithKeys = true;
    }

    @Override
    protected void setContentsVisibility(boolean visible) {
        super.setContentsVisibility(visible);

        // Handles are shown through setupResizeHandlesVisibility, so a subclass can override which
        // handles appear, but they are always hidden with GONE when the contents are hidden.
        if (visible) {
            setupResizeHandlesVisibility();
        } else {
            setResizeHandlesVisibility(GONE);
        }
    }

    @Override
    protected boolean disallowInterceptTouchEvent(MotionEvent ev) {
        boolean disallow = super.disallowInterceptTouchEvent(ev);

        // Returns true if the base class already disallows interception or the raw screen point
        // lies inside any handle; the loop stops at the first hit.
        for (ImageView resizeHandle : mResizeHandles) {
            if (disallow)
                break;
            disallow = Utils.isPointInsideView(ev.getRawX(), ev.getRawY(), resizeHandle);
        }

        return disallow;
    }

    /**
     * Sets the visibility of the resize handles
     *
     * @param visibility visibility value
     */
    protected void setResizeHandlesVisibility(int visibility) {
        for (ImageView imageView : mResizeHandles) {
            imageView.setVisibility(visibility);
        }
    }

    /**
     * Sets up the visibility for the resize handles; called when the contents are made visible
     */
    protected void setupResizeHandlesVisibility() {
        setResizeHandlesVisibility(VISIBLE);
    }

    @Override
    protected boolean useAnnotationBackgroundBuffer() {
        // True only for ink annotations; when it is false, every move step calls
        // refreshEdittedAnnotation to redraw the annotation.
        return InkAnnotation.class.equals(getAnnotationClass());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (editedAnnotation == null)
            return;

        // Handles are not laid out while the annotation is hidden or draws no edit box, so they
        // keep their last positions.
        if (editedAnnotation.getVisibility() != VISIBLE || !editedAnnotation.isDrawEditBox()) {
            return;
        }

        // Corner handles go on the matching corners of the annotation's box in this view's
        // coordinates.
        layoutResizeHandle(mResizeHandleLLView, _annotationLocalCoordinates.left, _annotationLocalCoordinates.bottom);
        layoutResizeHandle(mResizeHandleLRView, _annotationLocalCoordinates.right, _annotationLocalCoordinates.bottom);
        layoutResizeHandle(mResizeHandleURView, _annotationLocalCoordinates.right, _annotationLocalCoordinates.top);
        layoutResizeHandle(mResizeHandleULView, _annotationLocalCoordinates.left, _annotationLocalCoordinates.top);
        // Midpoints use integer division, so a box with left 10 and right 111 gives middleX 60.
        int middleX = (_annotationLocalCoordinates.left + _annotationLocalCoordinates.right) / 2;
        int middleY = (_annotationLocalCoordinates.top + _annotationLocalCoordinates.bottom) / 2;
        layoutResizeHandle(mResizeHandleLeftView, _annotationLocalCoordinates.left, middleY);
        layoutResizeHandle(mResizeHandleTopView, middleX, _annotationLocalCoordinates.top);
        layoutResizeHandle(mResizeHandleRightView, _annotationLocalCoordinates.right, middleY);
        layoutResizeHandle(mResizeHandleBottomView, middleX, _annotationLocalCoordinates.bottom);
    }

    @Override
    public void refreshEdittedAnnotation() {
        super.refreshEdittedAnnotation();

        if (editedAnnotation != null)
            setupResizeHandlesVisibility();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // anchor the resize handler start
        mDraggedHandleViewId = v.getId();
        // Returns false so the touch is not consumed here, and the pressed handle's id stays set
        // for the ACTION_DOWN handled in onTouchEvent.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (editedAnnotation == null) {
            // no annotation to mess around with
            return super.onTouchEvent(event);
        }

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // A drag needs dragging to be allowed, exactly one pointer, and a handle id
                // already recorded; without a handle id the event goes to the base class.
                if (mAllowDrag && event.getPointerCount() == 1 && mDraggedHandleViewId != -1) {
                    mStartDragPosition.set(event.getX(), event.getY());
                    // The start point and box are saved once, and every move is measured from them
                    // rather than from the previous move, so small errors do not add up.
                    mStartBB.set(editedAnnotation.getBoundingBox());
                    startBBChange(false);
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mIsChangingBox) {
                    if (event.getPointerCount() == 1) {
                        if (mDraggedHandleViewId != -1) {
                            // Total offset from the first touch, in this view's coordinates;
                            // dragging from (100, 50) to (130, 40) gives deltaX 30 and deltaY -10.
                            float deltaX = event.getX() - mStartDragPosition.x;
                            float deltaY = event.getY() - mStartDragPosition.y;
                            try {
                                // The four deltas are passed in the order left, top, right,
                                // bottom, as the side handles show; for example the upper-right
                                // handle moves the top edge by deltaY and the right edge by
                                // deltaX.
                                if (mDraggedHandleViewId == R.id.annotation_resize_handle_ul_id) {
                                    editedAnnotation.setBoundingBoxAndResize(mStartBB, deltaX, deltaY, 0, 0);
                                } else if (mDraggedHandleViewId == R.id.annotation_resize_handle_ur_id) {
                                    editedAnnotation.setBoundingBoxAndResize(mStartBB, 0, deltaY, deltaX, 0);
                                } else if (mDraggedHandleViewId == R.id.annotation_resize_handle_lr_id) {
                                    editedAnnotation.setBoundingBoxAndResize(mStartBB, 0, 0, deltaX, deltaY);
                                } else if (mDraggedHandleViewId == R.id.annotation_resize_handle_ll_id) {
                                    editedAnnotation.setBoundingBoxAndResize(mStartBB, deltaX, 0, 0, deltaY);
                                } else if (mDraggedHandleViewId == R.id.annotation_resize_handle_left_id) {
                                    editedAnnotation.setBoundingBoxAndResize(mStartBB, deltaX, 0, 0, 0);
                                } else if (mDraggedHandleViewId == R.id.annotation_resize_handle_right_id) {
                                    editedAnnotation.setBoundingBoxAndResize(mStartBB, 0, 0, deltaX, 0);
                                } else if (mDraggedHandleViewId == R.id.annotation_resize_handle_top_id) {
                                    editedAnnotation.setBoundingBoxAndResize(mStartBB, 0, deltaY, 0, 0);
                                } else if (mDraggedHandleViewId == R.id.annotation_resize_handle_bottom_id) {
                                    editedAnnotation.setBoundingBoxAndResize(mStartBB, 0, 0, 0, deltaY);
                                }
                                if (!useAnnotationBackgroundBuffer()) {
                                    refreshEdittedAnnotation();
                                }

                            } catch (PDFError pdfError) {
                                // If a resize fails, the editor is closed and the error is shown,
                                // and the event is reported as not handled.
                                getPDFView().closeAnnotationEditor(false);
                                Utils.showError(getContext(), pdfError);
                                return false;
                            }
                            // The box changed, so a new layout pass is needed to move the handles
                            // to the new corners and midpoints.
                            requestLayout();
                            return true;
                        }
                    } else {
                        // A second pointer during a drag ends the box change instead of resizing.
                        stopBBChange();
                    }
                }
                break;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void stopBBChange() {
        // The id is cleared before the base class ends the change, so a later ACTION_DOWN does not
        // start a drag until a handle is touched again.
        mDraggedHandleViewId = -1;
        super.stopBBChange();
    }
}
