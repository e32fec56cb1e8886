/*
 * Edits an existing line annotation on a PDF page through touch and keys. Two handle image views
 * sit just beyond the line's ends. A touch on a handle records its id in onTouch, and onTouchEvent
 * then moves only that endpoint, while a touch on the annotation's view moves both. Each edit
 * converts the user-space points with the annotation's transform matrix, adds the offset there,
 * and converts back with the inverted matrix. applyTmpPoints then clamps or reverts the result,
 * writes it to the annotation and refreshes it, and onLayout places the handles from the new
 * endpoints.
 */
package com.fenlerel.pdf.ui.annotation.editor;

import android.graphics.PointF;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.annotation.LineAnnotation;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.Utils;

public class LineEditor extends AnnotationEditorView
{
    private static final String TAG = "LineEditor";
    private ImageView mHandleView1;
    private ImageView mHandleView2;
    /**
     * Id of the handle under the current gesture, or -1 when there is none, which applyTmpPoints
     * treats as a whole-line move; onTouch sets it and stopBBChange clears it.
     */
    private int mDraggedHandleViewId = -1;
    /**
     * Scratch points shared by every edit path and overwritten at the start of each one.
     */
    private PDFPoint mTmpPoint1 = new PDFPoint();
    private PDFPoint mTmpPoint2 = new PDFPoint();
    /**
     * Handle offsets computed in onLayout: mPt1 points from the second end toward the first with a
     * length equal to the handle radius, and mPt2 is its opposite.
     */
    private PointF mPt1 = new PointF();
    private PointF mPt2 = new PointF();
    /**
     * Copies of the endpoints taken at ACTION_DOWN; each move adds the total offset since the drag
     * began to these copies rather than to the current points, so offsets don't pile up across
     * moves.
     */
    private PDFPoint mLinePoint1;
    private PDFPoint mLinePoint2;

    /**
     * @param view The PDFView that contains the editor.
     */
    public LineEditor(final PDFView view)
    {
        super(view);
        mHandleView1 = new ImageView(view.getContext());
        mHandleView2 = new ImageView(view.getContext());
        initResizeHandleView(mHandleView1, R.id.line_annotation_resize_handle_1_id);
        initResizeHandleView(mHandleView2, R.id.line_annotation_resize_handle_2_id);
    }

    /**
     * Writes the scratch points to the annotation according to handleId. For a single handle, only
     * that point is clamped into the crop box, and it is kept only if its squared distance to the
     * other end exceeds the squared border width; with border width 2, ends 2 units apart or
     * closer (distance squared 4 or less) leave the point unchanged.
     */
    private void applyTmpPoints(int handleId, final LineAnnotation annotation) {
        final PDFRect cropBox = getPage().getCropBox();
        float minDist = getAnnotation().getBorderWidth() * getAnnotation().getBorderWidth();
        if (handleId == R.id.line_annotation_resize_handle_1_id)
        {
            mTmpPoint1.clampToRect(cropBox);
            final PDFPoint point2 = annotation.getPoint2();
            final float distSq = mTmpPoint1.distanceSq(point2);
            if (distSq > minDist) {
                annotation.setPoint1(mTmpPoint1);
            }
        }
        else if (handleId == R.id.line_annotation_resize_handle_2_id)
        {
            mTmpPoint2.clampToRect(cropBox);
            final PDFPoint point1 = annotation.getPoint1();
            final float distSq = mTmpPoint2.distanceSq(point1);
            if (distSq > minDist) {
                annotation.setPoint2(mTmpPoint2);
            }
        }
        else
        {
            //we don't want lines with points out of bounds
            if (mTmpPoint1.x < cropBox.left() || mTmpPoint1.x >= cropBox.right() ||
                    mTmpPoint2.x < cropBox.left() || mTmpPoint2.x >= cropBox.right())
            {
                // Any x outside the crop box, with the right edge counting as outside, reverts
                // both x values to the current ones; y is checked separately, so a move blocked
                // horizontally can still slide vertically. Example: with a crop box 600 wide, a
                // move taking point1.x to 605 keeps both old x values but still applies the new y
                // values.
                mTmpPoint1.x = annotation.getPoint1().x;
                mTmpPoint2.x = annotation.getPoint2().x;
            }
            if (mTmpPoint1.y < cropBox.bottom() || mTmpPoint1.y >= cropBox.top() ||
                    mTmpPoint2.y < cropBox.bottom() || mTmpPoint2.y >= cropBox.top())
            {
                mTmpPoint1.y = annotation.getPoint1().y;
                mTmpPoint2.y = annotation.getPoint2().y;
            }

            // Both ends are written with no minimum-length check; this branch serves handleId -1
            // and any other id.
            annotation.setPoint1(mTmpPoint1);
            annotation.setPoint2(mTmpPoint2);
        }
        // Recomputes the annotation's bounding box for the new points, then refreshes the edited
        // annotation's view.
        editedAnnotation.refreshBoundingBox();
        refreshEdittedAnnotation();
    }

    private void setHandlesVisibility(int visibility)
    {
        mHandleView1.setVisibility(visibility);
        mHandleView2.setVisibility(visibility);
    }

    @Override
    protected boolean disallowInterceptTouchEvent(MotionEvent ev)
    {
        // Also claims touches that land on either handle, tested by raw screen position, since the
        // handles sit beyond the line's ends.
        return super.disallowInterceptTouchEvent(ev) ||
                Utils.isPointInsideView(ev.getRawX(), ev.getRawY(), mHandleView1) ||
                Utils.isPointInsideView(ev.getRawX(), ev.getRawY(), mHandleView2);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Alt, either held or set through the sAlt flag, together with a direction key moves only
        // the second endpoint 10 units in transformed space per press; any other key goes to the
        // superclass.
        if ((event.isAltPressed() || sAlt) && (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {

            final LineAnnotation annotation = (LineAnnotation) editedAnnotation.getAnnotation();
            mTmpPoint1.set(annotation.getPoint1().x, annotation.getPoint1().y);
            mTmpPoint2.set(annotation.getPoint2().x, annotation.getPoint2().y);

            try {
                PDFMatrix transMatrix = editedAnnotation.makeTransformMatrix();
                // Only point 2 is converted because only it moves; point 1 is still copied above,
                // but the handle-2 branch of applyTmpPoints ignores it.
                mTmpPoint2.convert(transMatrix);
                // Without an inverse, the offset point can't be mapped back, so the key is left
                // unconsumed.
                if (!transMatrix.invert()) {
                    return false;
                }
                float dx = 0;
                float dy = 0;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        dy = -10.0f;
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        dy = 10.0f;
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        dx = -10.0f;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        dx = 10.0f;
                        break;
                }

                mTmpPoint2.x += dx;
                mTmpPoint2.y += dy;
                mTmpPoint2.convert(transMatrix);
                applyTmpPoints(R.id.line_annotation_resize_handle_2_id, annotation);
            } catch (PDFError e) {
                // A PDFError closes the editor, passing false, shows the error and leaves the key
                // unconsumed.
                getPDFView().closeAnnotationEditor(false);
                Utils.showError(getContext(), e);
                return false;
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        Log.d(TAG, "LineEditor.onLayout " + left + " " + top + " " + right + " " + bottom);
        super.onLayout(changed, left, top, right, bottom);
        if (editedAnnotation == null || editedAnnotation.getVisibility() != VISIBLE)
            return;
        final LineAnnotation annotation = (LineAnnotation) editedAnnotation.getAnnotation();
        PDFPoint pt1 = annotation.getPoint1();
        PDFPoint pt2 = annotation.getPoint2();
        // The endpoints go from page user space to device space, then are shifted by the editor's
        // location in the PDF view.
        getPage().userToDevicePoint(pt1);
        getPage().userToDevicePoint(pt2);
        int[] loc = getLocationInPdfView();
        pt1.offset(loc[0], loc[1]);
        pt2.offset(loc[0], loc[1]);
        // Each handle centre sits one radius beyond its end along the line, the radius being half
        // the handle image's larger intrinsic size. Example: ends (100,0) and (0,0) with radius 12
        // give mPt1 (12,0), so handle 1 goes to (112,0) and handle 2 to (-12,0).
        float radius = Math.max(mHandleView1.getDrawable().getIntrinsicWidth(), mHandleView1.getDrawable().getIntrinsicHeight()) / 2.f;
        mPt1.set(pt1.x - pt2.x, pt1.y - pt2.y);
        float len = mPt1.length();
        mPt1.set(mPt1.x * radius / len, mPt1.y * radius / len);
        mPt2.set(mPt1);
        mPt2.negate();
        layoutResizeHandle(mHandleView1, (int)(pt1.x + mPt1.x), (int)(pt1.y + mPt1.y));
        layoutResizeHandle(mHandleView2, (int)(pt2.x + mPt2.x), (int)(pt2.y + mPt2.y));
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // Runs for a touch on a handle and only records its id, which ACTION_DOWN in onTouchEvent
        // reads; returning false leaves the event unconsumed.
        mDraggedHandleViewId = view.getId();
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (editedAnnotation == null)
            return super.onTouchEvent(event);

        int action = event.getAction() & MotionEvent.ACTION_MASK;
        int[] loc = getLocationInPdfView();
        // Touch coordinates are shifted by the editor's location in the PDF view, the same frame
        // that mStartDragPosition is stored in.
        float x = event.getX() - loc[0];
        float y = event.getY() - loc[1];
        switch (action)
        {
        case MotionEvent.ACTION_DOWN:
            // A drag starts only when dragging is allowed and exactly one pointer is down.
            if (!mAllowDrag || event.getPointerCount() != 1)
                break;
            //Drag Line annotation if touch inside editedAnnotation bounding box
            //or if touch is above any of the resize handles
            if (Utils.isPointInsideView(event.getRawX(), event.getRawY(), editedAnnotation) ||
                    mDraggedHandleViewId != -1)
            {
                mStartDragPosition.set(x, y);
                final LineAnnotation annotation = (LineAnnotation) editedAnnotation.getAnnotation();
                mLinePoint1 = new PDFPoint(annotation.getPoint1());
                mLinePoint2 = new PDFPoint(annotation.getPoint2());
                startBBChange(true);
                return true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // Moves are applied only during a drag with a single pointer, yet every ACTION_MOVE is
            // consumed either way.
            if (mIsEdittedAnnotationDragged && event.getPointerCount() == 1)
            {
                mTmpPoint1.set(mLinePoint1.x, mLinePoint1.y);
                mTmpPoint2.set(mLinePoint2.x, mLinePoint2.y);
                final LineAnnotation annotation = (LineAnnotation) editedAnnotation.getAnnotation();

                try
                {
                    PDFMatrix transMatrix = editedAnnotation.makeTransformMatrix();
                    mTmpPoint1.convert(transMatrix);
                    mTmpPoint2.convert(transMatrix);
                    if (!transMatrix.invert())
                        break;
                    float dx = x - mStartDragPosition.x;
                    float dy = y - mStartDragPosition.y;
                    mTmpPoint1.x += dx;
                    mTmpPoint1.y += dy;
                    mTmpPoint2.x += dx;
                    mTmpPoint2.y += dy;
                    mTmpPoint1.convert(transMatrix);
                    mTmpPoint2.convert(transMatrix);
                    // mDraggedHandleViewId picks the branch: a handle id moves only that endpoint,
                    // while -1 moves the whole line.
                    applyTmpPoints(mDraggedHandleViewId, annotation);
                } catch (PDFError e) {
                    getPDFView().closeAnnotationEditor(false);
                    Utils.showError(getContext(), e);
                    return false;
                }
                // Requests a layout so onLayout moves the handles to the new endpoints.
                requestLayout();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void setContentsVisibility(boolean showContents)
    {
        super.setContentsVisibility(showContents);
        // Handles hide while the whole line is dragged and stay visible while a single handle is
        // dragged.
        if (!showContents || (mIsEdittedAnnotationDragged && mDraggedHandleViewId == -1))
            setHandlesVisibility(INVISIBLE);
        else
            setHandlesVisibility(VISIBLE);
    }

    @Override
    protected void stopBBChange()
    {
        // Cleared before the superclass runs, so the next touch inside the annotation drags the
        // whole line unless a handle's onTouch records an id again.
        mDraggedHandleViewId = -1;
        super.stopBBChange();
    }

    /**
     * Moves point 1 by (dx1, dy1) and point 2 by (dx2, dy2) in transformed space and applies both
     * through the whole-line branch, so out-of-bounds axes are reverted but no minimum length is
     * enforced. Returns false when the matrix can't be inverted or a PDFError closes the editor.
     */
    @Override
    protected boolean transformAnnotWithKeys(float dy1, float dy2, float dx1, float dx2) {

        LineAnnotation annotation = (LineAnnotation) editedAnnotation.getAnnotation();
        mTmpPoint1.set(annotation.getPoint1().x, annotation.getPoint1().y);
        mTmpPoint2.set(annotation.getPoint2().x, annotation.getPoint2().y);

        try {
            PDFMatrix transMatrix = editedAnnotation.makeTransformMatrix();
            mTmpPoint1.convert(transMatrix);
            mTmpPoint2.convert(transMatrix);
            if (!transMatrix.invert()) {
                return false;
            }

            mTmpPoint1.x += dx1;
            mTmpPoint1.y += dy1;
            mTmpPoint2.x += dx2;
            mTmpPoint2.y += dy2;

            mTmpPoint1.convert(transMatrix);
            mTmpPoint2.convert(transMatrix);
            applyTmpPoints(-1, annotation);
        } catch (PDFError e) {
            getPDFView().closeAnnotationEditor(false);
            Utils.showError(getContext(), e);
            return false;
        }

        return true;
    }
}
