/*
 * Edits a free text annotation through three states: waiting for a tap to create one, moving or
 * resizing it, and editing its text. A tap on an empty editor in TAP_TO_CREATE creates a zero-size
 * annotation at the tap point and goes straight to text editing. An existing annotation opened
 * through editAnnotation starts in MOVE_RESIZE, and a tap inside it or the Enter key switches to
 * EDIT_TEXT. The Selection built in initTextEdit is shared by the annotation's text editor and by
 * the SelectionCursors created when text editing starts. This class listens to both so the caret,
 * keyboard and context menu stay in step, and closing with save deletes an annotation whose
 * contents are empty.
 */
package com.fenlerel.pdf.ui.annotation.editor;

import android.graphics.Point;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFText;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.FreeTextAnnotation;
import com.fenlerel.pdf.ui.BasePDFView;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.PopupMenu;
import com.fenlerel.pdf.ui.Utils;
import com.fenlerel.pdf.ui.VisiblePage;
import com.fenlerel.pdf.ui.annotation.AnnotationView;
import com.fenlerel.pdf.ui.text.Selection;
import com.fenlerel.pdf.ui.text.SelectionCursors;
import com.fenlerel.pdf.ui.text.SelectionModificationListener;
import com.fenlerel.pdf.ui.text.TextEditor;

/**
 * View for editing free text annotations
 */
public class FreeTextEditor extends SquareResizeEditor implements SelectionModificationListener {

    /**
     * setState only moves forward through these states: any state can switch to EDIT_TEXT, but
     * once in EDIT_TEXT, any request for another state throws.
     */
    public enum EState {
        /**
         * Waiting for a tap to create a new annotation.
         */
        TAP_TO_CREATE,
        /**
         * Annotation can be moved or resized but not text-edited. Tapping on the annotation in this
         * state will enter text-edit state.
         */
        MOVE_RESIZE,
        /**
         * Annotation can be text-edited normally using cursors and ContextMenu.
         */
        EDIT_TEXT
    }

    private static final String TAG = "FreeTextEditor";

    /**
     * Selection over a fresh, empty PDFText, created by initTextEdit and shared by the
     * annotation's text editor and the selection cursors.
     */
    private Selection mSelection;
    /**
     * Rebuilt by initGestureDetector on each setState call that does not target EDIT_TEXT;
     * onTouchEvent uses it without a null check.
     */
    private GestureDetector mGestureDetector;
    private PDFPoint mStartCursorPoint;

    private EState mState;
    /**
     * Passed to setContentsAndResize. It is true for annotations created through either
     * addAnnotation overload and false for existing ones opened through editAnnotation.
     */
    private boolean mResizeTextHorizontally;

    public FreeTextEditor(PDFView pdfView) {
        super(pdfView);
    }

    /**
     * Also turns on the edit box of the annotation view when one exists, so the frame is drawn
     * while moving or resizing.
     */
    private void initGestureDetector() {
        mGestureDetector = new GestureDetector(getContext(), onGestureListener);
        if (getAnnotationView() != null) {
            getAnnotationView().setDrawEditBox(true);
        }
    }

    /**
     * Requires editedAnnotation to be set; attaches a text editor bound to the new selection and
     * registers this view for its modification callbacks.
     */
    private void initTextEdit() {
        PDFText text = new PDFText();
        mSelection = new Selection(text);
        editedAnnotation.createTextEditor(mSelection, true);
        editedAnnotation.getTextEditor().addSelectionModificationListener(this);
    }

    /**
     * Cursor and menu positions are relative to the annotation's visible top-left, so the
     * translation is refreshed before the menu is shown or hidden; this does nothing until
     * startTextEdit has created the cursors.
     */
    private void setContextMenuVisibility(boolean visible) {
        if (mSelectionCursors != null) {
            mSelectionCursors.setPdfToOwnerTranslate(editedAnnotation.getVisibleLeft(), editedAnnotation.getVisibleTop());
            mSelectionCursors.setContextMenuVisibility(this, visible);
        }
    }

    private void setSelectionByPoint(PDFPoint point) {
        // Bit 0 of the result marks a hit on text. On a miss the caret collapses to offset 0. On a
        // hit, the text editor is refreshed and the start cursor is laid out again at its new
        // place.
        if ((mSelection.setSelectionByPoint(point.x, point.y, false, true) & 1) == 0) {
            mSelection.setSelection(0, 0);
        } else {
            onSelectionChanged();
            mSelectionCursors.getCursorStartView().requestLayout();
        }
    }

    /**
     * Order matters: the cursors and context menu are built and their listener registered first,
     * then the caret is put at 0 and the annotation starts editing; only after that does the text
     * editor apply the selection, blink the caret and show the keyboard. The menu maps copy, cut
     * and paste to the platform ids and reports every click as handled.
     */
    private void startTextEdit() {
        mSelectionCursors = new SelectionCursors(mSelection);
        mSelectionCursors.createCursorViews(this);
        mSelectionCursors.createContextMenu(getContext(), this, new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.text_edit_copy_text) {
                    editedAnnotation.getTextEditor().onContextMenuItem(android.R.id.copy, false);
                } else if (item.getItemId() == R.id.text_edit_cut_text) {
                    editedAnnotation.getTextEditor().onContextMenuItem(android.R.id.cut, false);
                } else if (item.getItemId() == R.id.text_edit_paste_text) {
                    editedAnnotation.getTextEditor().onContextMenuItem(android.R.id.paste, false);
                }
                return true;
            }
        });

        mSelectionCursors.addSelectionModificationListener(this);
        mSelection.setSelection(0, 0);
        ((FreeTextAnnotation) editedAnnotation.getAnnotation()).startEditing();
        editedAnnotation.getTextEditor().applySelection(true, false);
        editedAnnotation.getTextEditor().restartBlinkingCursor();
        editedAnnotation.getTextEditor().showKeyboard();
        refreshEdittedAnnotation();
    }

    @Override
    public Annotation addAnnotation(Class<? extends Annotation> annotClass, PDFPoint docPoint1, PDFPoint docPoint2) throws PDFError {
        // New annotations grow sideways with their text; entering MOVE_RESIZE afterwards also
        // prepares the selection and text editor.
        mResizeTextHorizontally = true;
        Annotation ret = super.addAnnotation(annotClass, docPoint1, docPoint2);
        setState(EState.MOVE_RESIZE);
        return ret;
    }

    @Override
    public void close(boolean save) throws PDFError {
        // Saving an annotation with no text removes it instead of leaving an empty box;
        // cancelling, or saving non-empty text, goes to the normal close.
        if (editedAnnotation != null && save && editedAnnotation.getAnnotation().getContents().length() == 0) {
            removeAnnotation();
        } else {
            super.close(save);
        }
    }

    @Override
    protected boolean disallowInterceptTouchEvent(MotionEvent event) {
        // The parent's decision comes first. Otherwise, interception is blocked only while the
        // touch, in raw screen coordinates, is over the start cursor, the end cursor or the single
        // caret view.
        boolean disallowInterceptTouchEvent = super.disallowInterceptTouchEvent(event);
        if (disallowInterceptTouchEvent) {
            return disallowInterceptTouchEvent;
        }

        if (mSelectionCursors != null) {
            boolean isPointOverCursors = Utils.isPointInsideView(event.getRawX(), event.getRawY(), mSelectionCursors.getCursorStartView())
                    || Utils.isPointInsideView(event.getRawX(), event.getRawY(), mSelectionCursors.getCursorEndView());

            isPointOverCursors = isPointOverCursors || Utils.isPointInsideView(event.getRawX(), event.getRawY(), mSelectionCursors.getCursorView());
            return isPointOverCursors;
        }
        return false;
    }

    @Override
    public void editAnnotation(VisiblePage vp, Annotation annot) {
        super.editAnnotation(vp, annot);
        // Existing annotations keep their width rule, so typing does not widen them horizontally.
        mResizeTextHorizontally = false;
        setState(EState.MOVE_RESIZE);
    }

    public EState getState() {
        return mState;
    }

    @Override
    public boolean onContextMenu(boolean longpress, Point point) {
        // Forwards to the state listener as a TEXT_EDIT menu request; with no listener, nothing is
        // shown and false is returned.
        if (mContainer.getOnSateChangeListener() != null) {
            return mContainer.getOnSateChangeListener().onContextMenu(BasePDFView.ContextMenuType.TEXT_EDIT, longpress, point);
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mSelectionCursors != null) {
            // Dismisses the popup so it does not stay on screen after this view leaves the window.
            mSelectionCursors.getContextMenu().dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter in MOVE_RESIZE starts text editing; the key still goes on to super. On failure,
        // the editor closes without saving and shows the error.
        if (keyCode == KeyEvent.KEYCODE_ENTER && mState == EState.MOVE_RESIZE) {
            try {
                if (false) {
                    throw (PDFError) null;
                }
                setState(EState.EDIT_TEXT);
            } catch (PDFError ex) {
                getPDFView().closeAnnotationEditor(false);
                Utils.showError(getContext(), ex);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mSelectionCursors != null) {
            // The selection is committed to the text before the cursors are placed. The
            // translation is the annotation's local origin plus the offset of its visible
            // fragment. The cursor bounds are that fragment's rectangle, and the cursors are
            // hidden unless the annotation view is VISIBLE.
            mSelection.applySelectionToText();
            float tx = _annotationLocalCoordinates.left + editedAnnotation.getVisibleFragmentOffsetX();
            float ty = _annotationLocalCoordinates.top + editedAnnotation.getVisibleFragmentOffsetY();
            mSelectionCursors.setPdfToOwnerTranslate(tx, ty);
            mSelectionCursors.layoutCursorViews((int)tx,
                (int)ty, (int)(tx + editedAnnotation.getVisibleFragmentRect().width()),
                (int)(ty + editedAnnotation.getVisibleFragmentRect().height()),
                editedAnnotation.getVisibility() == VISIBLE);
        }
    }

    @Override
    public void onSelectionChanged() {
        Log.d(TAG, "onSelectionChanged");
        // Callbacks can arrive before an annotation or text editor exists, so both are checked
        // first.
        if (editedAnnotation != null) {
            if (editedAnnotation.getTextEditor() != null) {
                editedAnnotation.getTextEditor().applySelection(true, false);
                editedAnnotation.getTextEditor().restartBlinkingCursor();
            }
        }
    }

    @Override
    public void onSelectionChangedByIme() {
        Log.d(TAG, "onSelectionChangedByIme");
        // An IME change can move both ends of the selection, so both cursors are laid out again
        // before scrolling the caret into view.
        if (mSelectionCursors != null) {
            mSelectionCursors.getCursorStartView().requestLayout();
            mSelectionCursors.getCursorEndView().requestLayout();
        }
        scrollToCursor();
    }

    @Override
    public void onSelectionModificationEnd() {
        // Called after a cursor drag ends; the menu comes back and the keyboard is shown again.
        setContextMenuVisibility(true);
        TextEditor textEditor = editedAnnotation.getTextEditor();
        if (textEditor != null) {
            textEditor.showKeyboard();
        }
    }

    @Override
    public void onSelectionModificationStart() {
        setContextMenuVisibility(false);
    }

    @Override
    public void onSelectionStart() {
        Log.d(TAG, "onSelectionStart");
        // Refreshes the caret first, then shows the keyboard and relayouts the annotation before
        // the menu is positioned against it.
        onSelectionChanged();
        TextEditor textEditor = editedAnnotation.getTextEditor();
        if (textEditor != null) {
            textEditor.showKeyboard();
        }
        editedAnnotation.requestLayout();
        setContextMenuVisibility(true);
    }

    @Override
    public void onTextContentChanged() {
        super.onTextContentChanged();
        if (editedAnnotation != null) {
            // Typing hides the context menu.
            setContextMenuVisibility(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Routing order: the selection cursors get the event first, and a consumed event or a
        // cursor still being dragged stops it there. Next comes the gesture detector; in EDIT_TEXT
        // its result is final, while in MOVE_RESIZE the event also reaches super so moving and
        // resizing still work. With no annotation in TAP_TO_CREATE, every event is consumed.
        Log.d(TAG, "onTouchEvent " + (event.getAction() & MotionEvent.ACTION_MASK));
        if (editedAnnotation != null) {
            if (mSelectionCursors != null) {
                mSelectionCursors.setPdfToOwnerTranslate(editedAnnotation.getVisibleLeft(), editedAnnotation.getVisibleTop());
                if (mSelectionCursors.onTouchEvent(event, this, editedAnnotation, true, -1)) {
                    return true;
                }
                if (mSelectionCursors.getDraggedCursorViewId() != -1) {
                    return true;
                }
            }
            boolean rv = mGestureDetector.onTouchEvent(event);
            if (mState == EState.EDIT_TEXT) {
                return rv;
            }
        } else {
            if (mState == EState.TAP_TO_CREATE) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setContents(String text, boolean refresh) {
        ((FreeTextAnnotation)this.editedAnnotation.getAnnotation()).setContentsAndResize(text, page.page(), mResizeTextHorizontally);
        if (refresh) {
            refreshEdittedAnnotation();
        }
        onTextContentChanged();
    }

    public void setStartCursorByPoint(View v, float x, float y) {
        // Turns a point local to v into window coordinates by adding v's window offset; for
        // example, x = 10 in a view whose window left is 100 gives 110.
        int[] location = new int[2];
        v.getLocationInWindow(location);
        PDFPoint point = new PDFPoint(x + location[0], y + location[1]);

        mStartCursorPoint = point;
        editedAnnotation.requestLayout();
    }

    public void setState(EState state) {
        // Dragging is turned off and text editing started before mState changes; mState must then
        // be set before setupResizeHandlesVisibility, which reads it to hide the handles.
        if (state == EState.EDIT_TEXT) {
            if (editedAnnotation == null) {
                throw new IllegalStateException("No annotation to edit text");
            }
            setAllowDrag(false);
            startTextEdit();
            mState = state;
            setupResizeHandlesVisibility();
        } else if (mState == EState.EDIT_TEXT) {
            throw new IllegalStateException("Cannot go back from text edit state");
        } else {
            // Other states rebuild the gesture detector, and MOVE_RESIZE also builds the selection
            // and text editor so that a later switch to EDIT_TEXT has them.
            initGestureDetector();
            if (state == EState.MOVE_RESIZE) {
                initTextEdit();
            }
            mState = state;
        }
    }

    @Override
    protected void setupResizeHandlesVisibility() {
        // Resize handles are shown only in MOVE_RESIZE and hidden in both other states.
        if (mState == EState.MOVE_RESIZE) {
            super.setupResizeHandlesVisibility();
        } else {
            setResizeHandlesVisibility(GONE);
        }
    }

    @Override
    public void addAnnotation(Class<? extends Annotation> annotClass) {
        // With no annotation yet, the editor waits for a tap that will place one, which will grow
        // sideways with its text.
        mResizeTextHorizontally = true;
        super.addAnnotation(annotClass);
        setState(EState.TAP_TO_CREATE);
    }

    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (editedAnnotation != null) {
                // Taps outside the annotation are ignored. The tap is then turned into coordinates
                // relative to the annotation's visible top-left for hit-testing the text.
                if (!Utils.isPointInsideView(e.getRawX(), e.getRawY(), editedAnnotation)) {
                    return false;
                }
                Log.d(TAG, "onSingleTapUp ");
                PDFPoint point = new PDFPoint(e.getX() - editedAnnotation.getVisibleLeft(), e.getY() - editedAnnotation.getVisibleTop());
                // EDIT_TEXT must be entered first because setSelectionByPoint uses the selection
                // cursors that startTextEdit creates.
                if (mState == EState.MOVE_RESIZE) {
                    try {
                        if (false) {
                            throw (PDFError) null;
                        }
                        setState(EState.EDIT_TEXT);
                        setSelectionByPoint(point);
                    } catch (PDFError ex) {
                        getPDFView().closeAnnotationEditor(false);
                        Utils.showError(getContext(), ex);
                    }
                    return true;
                }
                // Taps inside the annotation in EDIT_TEXT are left to the other handlers.
                return false;
            } else {
                if (mState == EState.TAP_TO_CREATE) {
                    // The tap is offset by this view's location in the PDF view, then mapped into
                    // page user space. Both corners are the same point, so the annotation starts
                    // with zero size and grows with its text.
                    int[] location = getLocationInPdfView();
                    int left = location[0];
                    int top = location[1];
                    float x = e.getX() - left;
                    float y = e.getY() - top;
                    try {
                        //sets the visible page and its transformations if no page is set yet
                        if (getPage() == null && !setPage(x, y)) {
                            return false;
                        }
                        PDFPoint docPoint1 = new PDFPoint(x, y);
                        page.deviceToUserPoint(docPoint1);

                        Log.d(TAG, "Creating annotation at " + docPoint1);
                        PDFPoint docPoint2 = new PDFPoint(docPoint1);
                        Class<? extends Annotation> annotClass = getAnnotationClass();
                        addAnnotation(annotClass, docPoint1, docPoint2);
                        getAnnotationView().setDrawEditBox(true);

                        // The fresh annotation skips MOVE_RESIZE as the user sees it and opens
                        // directly for typing.
                        initTextEdit();
                        setState(EState.EDIT_TEXT);

                        return true;
                    } catch (PDFError ex) {
                        Utils.showError(getContext(), ex);

                    }
                    return false;
                }
            }
            return false;


        }
    };

}
