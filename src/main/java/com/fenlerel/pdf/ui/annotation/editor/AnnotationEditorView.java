package com.fenlerel.pdf.ui.annotation.editor;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.MarkupAnnotation;
import com.fenlerel.pdf.annotation.StampAnnotation;
import com.fenlerel.pdf.ui.BasePDFView;
import com.fenlerel.pdf.ui.DefaultAnnotationProperties;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.Utils;
import com.fenlerel.pdf.ui.VisiblePage;
import com.fenlerel.pdf.ui.annotation.AnnotationView;
import com.fenlerel.pdf.ui.text.SelectionCursors;

/**
 * Base of the annotation editors: a view over the PDFView's visible area that creates or edits
 * one annotation of one page. The annotation is shown by an AnnotationView laid out over its box;
 * dragging inside it moves it, the editors add handles that resize it. Touch coordinates of the
 * editor are the PDFView's view coordinates once getLocationInPdfView is taken off.
 */
public class AnnotationEditorView extends ViewGroup implements View.OnTouchListener {
    /** An Alt key held beside event.isAltPressed(), as LineEditor reads it; nothing sets it. */
    static boolean sAlt;

    protected PDFView mContainer;
    /** The page of the edited annotation, once known. */
    protected VisiblePage page;
    protected AnnotationView editedAnnotation;
    protected SelectionCursors mSelectionCursors;
    /** The annotation's box in this view's coordinates. */
    protected Rect _annotationLocalCoordinates = new Rect();
    protected Rect mTmpRect = new Rect();
    protected Rect mTmpRect2 = new Rect();
    protected RectF mStartBB = new RectF();
    protected PointF mStartDragPosition = new PointF();
    protected boolean mAllowDrag = true;
    protected boolean mAllowResizeWithKeys;
    protected boolean mIsChangingBox;
    protected boolean mIsEdittedAnnotationDragged;
    protected int mTouchSlop;

    private Class<? extends Annotation> mAnnotationClass;
    private final GestureDetector mTapDetector;

    public AnnotationEditorView(PDFView pdfView) {
        super(pdfView.getContext());
        mContainer = pdfView;
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        setFocusable(true);
        setFocusableInTouchMode(true);
        mTapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return AnnotationEditorView.this.onSingleTapUp(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return AnnotationEditorView.this.onSingleTapConfirmed(e);
            }
        });
    }

    public PDFView getPDFView() {
        return mContainer;
    }

    public VisiblePage getPage() {
        return page;
    }

    public AnnotationView getAnnotationView() {
        return editedAnnotation;
    }

    public Annotation getAnnotation() {
        return editedAnnotation != null ? editedAnnotation.getAnnotation() : null;
    }

    public Class<? extends Annotation> getAnnotationClass() {
        return mAnnotationClass;
    }

    /** What to subtract from this view's touch coordinates to get the PDFView's. */
    public int[] getLocationInPdfView() {
        return new int[] { mContainer.getScrollX() - getLeft(), mContainer.getScrollY() - getTop() };
    }

    /** The page under a point of the PDFView becomes the editor's page. */
    protected boolean setPage(float x, float y) throws PDFError {
        VisiblePage vp = mContainer.findVisiblePageByPoint(x, y);
        // A page not yet initialized is refused, and the current page stays as it was.
        if (vp == null || !vp.isInitialized())
            return false;
        page = vp;
        return true;
    }

    /** Starts creating an annotation of this class: the editor waits for the user to place it. */
    public void addAnnotation(Class<? extends Annotation> annotClass) {
        mAnnotationClass = annotClass;
    }

    /** Adds the annotation to the page with the box given, the default properties applied. */
    public Annotation addAnnotation(Class<? extends Annotation> annotClass, PDFPoint docPoint1, PDFPoint docPoint2) throws PDFError {
        mAnnotationClass = annotClass;
        // The page must already be set, by setPage or editAnnotation.
        Annotation annotation = page.page().addAnnotation(annotClass, docPoint1, docPoint2);
        DefaultAnnotationProperties props = mContainer.getAnnotProps();
        // Without default properties the annotation keeps the color and border width it was
        // created with.
        if (props != null) {
            annotation.setColor(props.getColor(annotClass));
            annotation.setBorderWidth(props.getLineWidth(annotClass));
        }
        // Opacity and author apply only to markup annotations; a null author leaves the title
        // unset.
        if (annotation instanceof MarkupAnnotation) {
            if (props != null)
                ((MarkupAnnotation) annotation).setOpacity(props.getOpacity(annotClass));
            if (mContainer.getAuthor() != null)
                ((MarkupAnnotation) annotation).setTitle(mContainer.getAuthor());
        }
        // The properties are set before the view is created, so its first drawing shows them.
        showAnnotation(annotation);
        mContainer.setEditorState(BasePDFView.EditorState.ANNOTATION_ADDED_TO_PAGE);
        return annotation;
    }

    /** Takes on a stamp that is already on the page. */
    public void addAnnotation(StampAnnotation annotation) {
        // The editor's current page is used as it stands.
        mAnnotationClass = annotation.getClass();
        showAnnotation(annotation);
        mContainer.setEditorState(BasePDFView.EditorState.ANNOTATION_ADDED_TO_PAGE);
    }

    public void editAnnotation(VisiblePage vp, Annotation annotation) {
        // The page is set first because showAnnotation hands it to the new view.
        page = vp;
        mAnnotationClass = annotation.getClass();
        showAnnotation(annotation);
        // Only an existing annotation being edited gets the edit box.
        editedAnnotation.setDrawEditBox(true);
    }

    private void showAnnotation(Annotation annotation) {
        // Only one annotation view is kept; the previous one goes before the new one is made.
        if (editedAnnotation != null)
            removeView(editedAnnotation);
        editedAnnotation = createAnnotationView(annotation);
        editedAnnotation.init(page, this, annotation);
        // Index 0 keeps the annotation below the resize handles, which are added after it, so the
        // handles draw on top and get touches first.
        addView(editedAnnotation, 0);
        refreshEdittedAnnotation();
    }

    protected AnnotationView createAnnotationView(Annotation annotation) {
        return new AnnotationView(getContext());
    }

    /** Takes the annotation off its page. */
    public void removeAnnotation() throws PDFError {
        if (editedAnnotation == null)
            return;
        // The page must be set whenever an annotation view exists.
        page.page().removeAnnotation(editedAnnotation.getAnnotation());
        removeView(editedAnnotation);
        editedAnnotation = null;
        // The page reloads so it draws without the removed annotation.
        page.reloadAnnotations();
    }

    /** Ends the editing: the annotation is written to the document when saved. */
    public void close(boolean save) throws PDFError {
        if (editedAnnotation != null) {
            // Only a saving close writes the annotation; otherwise the view is just released.
            if (save)
                editedAnnotation.getAnnotation().serialize();
            editedAnnotation.release();
            removeView(editedAnnotation);
            editedAnnotation = null;
        }
        // The page reloads even when no annotation was open.
        if (page != null)
            page.reloadAnnotations();
    }

    /** Reads the annotation's box again and draws the annotation anew. */
    public void refreshEdittedAnnotation() {
        if (editedAnnotation == null || page == null)
            return;
        editedAnnotation.refreshBoundingBox();
        RectF box = editedAnnotation.getBoundingBox();
        // Left and top are truncated and right and bottom rounded up, so the whole box is covered:
        // (10.4, 20.7, 50.2, 60.1) gives (10, 20, 51, 61).
        mTmpRect.set((int) box.left, (int) box.top, (int) Math.ceil(box.right), (int) Math.ceil(box.bottom));
        // Only the part on the page is loaded; a box wholly off the page loads nothing but is
        // still laid out. A copy is passed because mTmpRect is reused.
        if (mTmpRect.intersect(0, 0, page.getScaledWidth(), page.getScaledHeight()) && !mTmpRect.isEmpty())
            editedAnnotation.loadVisibleFragment(false, new Rect(mTmpRect));
        requestLayout();
        invalidate();
    }

    public void onBitmapStateChanged(AnnotationView.EBitmapRequestsState oldState, AnnotationView.EBitmapRequestsState newState) {
        // Only a finished bitmap needs a redraw.
        if (newState == AnnotationView.EBitmapRequestsState.BITMAP_LOADED)
            invalidate();
    }

    /** Called while the text of the annotation changes. */
    public void onTextContentChanged() {
        if (page != null)
            page.notifyAnnotationsChanged();
    }

    public void setContents(String text, boolean refresh) {
        if (refresh)
            refreshEdittedAnnotation();
    }

    public void scrollToCursor() {
    }

    /** Undo is offered for a created annotation: further touches move or resize it. */
    protected boolean canUndo() {
        return mContainer.getEditorState() == BasePDFView.EditorState.CREATED_ANNOTATION;
    }

    public void setAllowDrag(boolean allowDrag) {
        mAllowDrag = allowDrag;
    }

    protected boolean useAnnotationBackgroundBuffer() {
        return false;
    }

    protected void setContentsVisibility(boolean visible) {
        if (editedAnnotation != null)
            editedAnnotation.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    protected void startBBChange(boolean drag) {
        mIsChangingBox = true;
        mIsEdittedAnnotationDragged = drag;
        setContentsVisibility(true);
    }

    /** The box change ends: the annotation is drawn at its new box. */
    protected void stopBBChange() {
        mIsChangingBox = false;
        mIsEdittedAnnotationDragged = false;
        refreshEdittedAnnotation();
        setContentsVisibility(true);
        if (page != null)
            page.reloadAnnotations();
    }

    /** Moves the box's edges by the given pixels. */
    protected boolean transformAnnotWithKeys(float dy1, float dy2, float dx1, float dx2) {
        // setBoundingBoxAndResize takes the edges as dx1, dy1, dx2, dy2, not in this method's
        // order.
        editedAnnotation.setBoundingBoxAndResize(new RectF(editedAnnotation.getBoundingBox()), dx1, dy1, dx2, dy2);
        refreshEdittedAnnotation();
        return true;
    }

    protected void initResizeHandleView(ImageView view, int id) {
        initResizeHandleView(view, id, R.drawable.pdf_resize_handle_drawable);
    }

    protected void initResizeHandleView(ImageView view, int id, int drawableId) {
        view.setId(id);
        view.setImageDrawable(getResources().getDrawable(drawableId));
        view.setOnTouchListener(this);
        view.setVisibility(GONE);
        addView(view);
    }

    /** Centres a handle on a point of this view. */
    protected void layoutResizeHandle(ImageView view, int x, int y) {
        int w = view.getDrawable().getIntrinsicWidth(), h = view.getDrawable().getIntrinsicHeight();
        // Halves are integer: a 25-pixel handle at x 100 spans 88 to 113.
        view.layout(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h);
    }

    /** Whether the PDFView's parents must leave this touch to the editor. */
    protected boolean disallowInterceptTouchEvent(MotionEvent event) {
        return mIsChangingBox;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Asked on every event, so the parents may intercept again once a box change is over.
        if (getParent() != null && getParent().getParent() != null)
            getParent().getParent().requestDisallowInterceptTouchEvent(disallowInterceptTouchEvent(event));
        return super.dispatchTouchEvent(event);
    }

    protected boolean onSingleTapUp(MotionEvent e) throws PDFError {
        return false;
    }

    /** A tap beside the edited annotation ends the editing, keeping the annotation. */
    protected boolean onSingleTapConfirmed(MotionEvent e) throws PDFError {
        // Raw coordinates, because isPointInsideView compares against the view's place on screen.
        if (editedAnnotation == null || Utils.isPointInsideView(e.getRawX(), e.getRawY(), editedAnnotation))
            return false;
        mContainer.closeAnnotationEditor(true);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tap detector sees every event, so taps are reported in every state.
        mTapDetector.onTouchEvent(event);
        // Touches are consumed even with no annotation, so they never reach views below.
        if (editedAnnotation == null)
            return true;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // A drag starts only with one finger inside the annotation; returning true keeps the
            // rest of the gesture here.
            if (mAllowDrag && event.getPointerCount() == 1
                    && Utils.isPointInsideView(event.getRawX(), event.getRawY(), editedAnnotation)) {
                mStartDragPosition.set(event.getX(), event.getY());
                mStartBB.set(editedAnnotation.getBoundingBox());
                startBBChange(true);
            }
            return true;
        case MotionEvent.ACTION_MOVE:
            if (mIsEdittedAnnotationDragged && event.getPointerCount() == 1) {
                try {
                    // Each move offsets the box saved at the down event, not the last position, so
                    // rounding does not add up: down at (100, 100) and a move to (130, 90) shift
                    // it by (30, -10).
                    editedAnnotation.setBoundingBoxAndOffset(mStartBB, event.getX() - mStartDragPosition.x,
                            event.getY() - mStartDragPosition.y);
                    // With a background buffer the annotation is not redrawn on each move;
                    // stopBBChange draws it at the end.
                    if (!useAnnotationBackgroundBuffer())
                        refreshEdittedAnnotation();
                } catch (PDFError e) {
                    // A failed move ends editing without saving and shows the error; the rest of
                    // the gesture is dropped.
                    mContainer.closeAnnotationEditor(false);
                    Utils.showError(getContext(), e);
                    return false;
                }
                requestLayout();
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Cancel ends a box change just as up does.
            if (mIsChangingBox)
                stopBBChange();
            return true;
        }
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (editedAnnotation != null && mAllowResizeWithKeys) {
            // Arrows move the box by 10 pixels; with shift they move its lower right corner.
            float dx = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -10 : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 10 : 0;
            float dy = keyCode == KeyEvent.KEYCODE_DPAD_UP ? -10 : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 10 : 0;
            if (dx != 0 || dy != 0)
                return event.isShiftPressed() ? transformAnnotWithKeys(0, dy, 0, dx) : transformAnnotWithKeys(dy, dy, dx, dx);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (editedAnnotation == null || page == null)
            return;
        RectF box = editedAnnotation.getBoundingBox();
        // The box is in page coordinates; the page's offset from this view moves it into this
        // view's.
        int dx = page.getLeft() - getLeft(), dy = page.getTop() - getTop();
        _annotationLocalCoordinates.set(Math.round(box.left) + dx, Math.round(box.top) + dy, Math.round(box.right) + dx,
                Math.round(box.bottom) + dy);
        // The view reaches padding pixels beyond the box on each side, while
        // _annotationLocalCoordinates stays the box itself.
        int padding = Math.round(editedAnnotation.getPadding());
        editedAnnotation.layout(_annotationLocalCoordinates.left - padding, _annotationLocalCoordinates.top - padding,
                _annotationLocalCoordinates.right + padding, _annotationLocalCoordinates.bottom + padding);
    }
}
