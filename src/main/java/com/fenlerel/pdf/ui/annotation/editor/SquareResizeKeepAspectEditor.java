/*
 * Resizes an annotation from a single lower-right handle while keeping the annotation's
 * width-to-height ratio. onTouch records the handle id, ACTION_DOWN saves the start point and
 * bounding box, and each ACTION_MOVE turns the drag into one scale factor. That factor is the
 * smaller of the width and height growth ratios, and it is passed with the saved box to
 * setBoundingBoxAndResizeKeepAspect. stopBBChange clears the handle id, so each drag has to start
 * on the handle.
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

public class SquareResizeKeepAspectEditor extends AnnotationEditorView {
    /**
     * the resizing box handles views
     */
    private ImageView mResizeHandleLRView;

    private int mDraggedHandleViewId = -1;

    public SquareResizeKeepAspectEditor(PDFView pdfView) {
        super(pdfView);
        mResizeHandleLRView = new ImageView(pdfView.getContext());

        // The handle uses its own drawable, whose intrinsic size onLayout uses to size the view.
        initResizeHandleView(mResizeHandleLRView, R.id.annotation_resize_handle_lr_id, R.drawable.pdf_resize_handle_keep_aspect_ration_drawable);

        mAllowResizeWithKeys = true;
    }

    @Override
    protected boolean disallowInterceptTouchEvent(MotionEvent ev) {
        boolean disallow = super.disallowInterceptTouchEvent(ev);

        if (disallow) {
            return disallow;
        }

        // Touches inside the handle, in raw screen coordinates, are kept from being intercepted so
        // the drag reaches this view.
        disallow = Utils.isPointInsideView(ev.getRawX(), ev.getRawY(), mResizeHandleLRView);

        return disallow;
    }

    @Override
    protected void setContentsVisibility(boolean visible) {
        super.setContentsVisibility(visible);

        if (visible) {
            setResizeHandlesVisibility(VISIBLE);
        } else {
            setResizeHandlesVisibility(GONE);
        }
    }

    /**
     * Sets the visibility of the resize handle
     *
     * @param visibility visibility value
     */
    protected void setResizeHandlesVisibility(int visibility) {
        mResizeHandleLRView.setVisibility(visibility);
    }

    @Override
    protected boolean useAnnotationBackgroundBuffer() {
        return InkAnnotation.class.equals(getAnnotationClass());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (editedAnnotation == null)
            return;

        if (editedAnnotation.getVisibility() != VISIBLE || !editedAnnotation.isDrawEditBox()) {
            return;
        }

        // The handle's top-left corner is placed on the box's lower-right corner, so the handle
        // sits just outside the box.
        final int cornerX = _annotationLocalCoordinates.right;
        final int cornerY = _annotationLocalCoordinates.bottom;

        int width = mResizeHandleLRView.getDrawable().getIntrinsicWidth();
        int height = mResizeHandleLRView.getDrawable().getIntrinsicHeight();

        mResizeHandleLRView.layout(cornerX, cornerY, cornerX + width, cornerY + height);
    }

    @Override
    public void refreshEdittedAnnotation() {
        super.refreshEdittedAnnotation();

        if (editedAnnotation != null)
            setResizeHandlesVisibility(VISIBLE);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // anchor the resize handler start
        mDraggedHandleViewId = v.getId();
        // Returns false so the touch goes on, and the recorded id lets the next ACTION_DOWN start
        // a drag.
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
                if (mAllowDrag && event.getPointerCount() == 1 && mDraggedHandleViewId != -1) {
                    mStartDragPosition.set(event.getX(), event.getY());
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
                            // Scale ratios come from the saved box; with a start width of 100 and
                            // a drag of +50 the width ratio is 1.5, and with a height of 80 and a
                            // drag of +20 the height ratio is 1.25.
                            float deltaPercent = (mStartBB.width() + event.getX() - mStartDragPosition.x) / mStartBB.width();
                            float deltaPercentHeight = (mStartBB.height() + event.getY() - mStartDragPosition.y) / mStartBB.height();
                            // The smaller ratio wins, so the example above scales by 1.25 and the
                            // box never grows past the pointer on either axis.
                            deltaPercent = Math.min(deltaPercent, deltaPercentHeight);
                            try {
                                if (mDraggedHandleViewId == R.id.annotation_resize_handle_lr_id) {
                                    editedAnnotation.setBoundingBoxAndResizeKeepAspect(mStartBB, deltaPercent);
                                }
                                if (!useAnnotationBackgroundBuffer()) {
                                    refreshEdittedAnnotation();
                                }

                            } catch (PDFError pdfError) {
                                // If a resize fails, the editor is closed, the error is shown, and
                                // the event is reported as not handled.
                                getPDFView().closeAnnotationEditor(false);
                                Utils.showError(getContext(), pdfError);
                                return false;
                            }
                            requestLayout();
                            return true;
                        }
                    } else {
                        // A second pointer ends the change instead of resizing.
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
        mDraggedHandleViewId = -1;
        super.stopBBChange();
    }
}
