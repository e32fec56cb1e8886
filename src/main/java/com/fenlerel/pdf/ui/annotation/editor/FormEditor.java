/*
 * Edits one form-field widget annotation in place inside a PDF view, shown through a WidgetView.
 * For text fields and editable combo boxes it builds a Selection over a fresh PDFText, with cursor
 * handles and a copy/cut/paste menu that forward to the widget's text editor. Touches go first to
 * the cursor handles and then to a gesture detector. The detector scrolls widget content, opens or
 * picks from combo-box lists, toggles list-box items and activates buttons. onLayout carries
 * deferred work: the first content scroll, placing a start cursor saved in window coordinates,
 * showing the keyboard once, laying out handles, and putting the drop-down list and expand button
 * on the side with room. editAnnotation must run first, since touch and layout read the state it
 * sets.
 */
package com.fenlerel.pdf.ui.annotation.editor;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFText;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.annotation.WidgetScrollableContent;
import com.fenlerel.pdf.form.PDFButtonField;
import com.fenlerel.pdf.form.PDFChoiceField;
import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.form.PDFSignatureFormField;
import com.fenlerel.pdf.form.PDFTextFormField;
import com.fenlerel.pdf.ui.BasePDFView;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.PopupMenu;
import com.fenlerel.pdf.ui.Utils;
import com.fenlerel.pdf.ui.VisiblePage;
import com.fenlerel.pdf.ui.annotation.AnnotationView;
import com.fenlerel.pdf.ui.annotation.WidgetScrollableContentView;
import com.fenlerel.pdf.ui.annotation.WidgetView;
import com.fenlerel.pdf.ui.text.Selection;
import com.fenlerel.pdf.ui.text.SelectionCursors;
import com.fenlerel.pdf.ui.text.SelectionModificationListener;
import com.fenlerel.pdf.ui.text.TextEditor;
import java.util.List;

/**
 * Registered as a selection listener on both the cursor handles and the text editor, so changes
 * from handle drags and from typing reach the same callbacks.
 */
public class FormEditor extends AnnotationEditorView implements SelectionModificationListener {
    private static final String TAG = "FormEditor";

    /**
     * Set by editAnnotation and cleared by the first onLayout after applying the content scroll,
     * so the initial scroll runs once per edited widget.
     */
    private boolean mIsFirstLayout;
    /**
     * Consumed by the next onLayout that has cursors: the keyboard is shown if the widget view has
     * a text editor, and the flag is cleared either way.
     */
    private boolean mShowKeyboardOnNextLayout;

    /**
     * Stays null for widgets without text editing; setCursorByPointInternal branches on it.
     */
    private Selection mSelection;
    /**
     * Holds a window-coordinate point from setStartCursorByPoint until the next onLayout converts
     * it in place, places the cursor and sets it back to null.
     */
    private PDFPoint mStartCursorPoint;
    private GestureDetector mGestureDetector;

    public FormEditor(PDFView container) {
        super(container);
    }

    /**
     * Assumes the edited annotation is a WidgetAnnotation; any other type throws
     * ClassCastException.
     */
    private WidgetAnnotation getWidget() {
        return (WidgetAnnotation) editedAnnotation.getAnnotation();
    }

    @Override
    protected AnnotationView createAnnotationView(Annotation annotation) {
        new WidgetView(getContext());
        // Inflated without a parent and cast, so the root of pdf_widget_view must be a WidgetView.
        WidgetView view = (WidgetView) LayoutInflater.from(getContext()).inflate(R.layout.pdf_widget_view, null);
        return view;
    }

    @Override
    protected boolean disallowInterceptTouchEvent(MotionEvent event) {
        // The superclass answer is widened: an event also counts when its raw screen position
        // falls inside the start handle, the end handle or the insertion cursor view. Without text
        // editing mSelectionCursors is null and only the superclass answer is used.
        boolean interceptEvent = super.disallowInterceptTouchEvent(event);
        if (!interceptEvent && mSelectionCursors != null) {
            boolean inCursorStart = Utils.isPointInsideView(event.getRawX(), event.getRawY(), mSelectionCursors.getCursorStartView());
            boolean inCursorEnd = Utils.isPointInsideView(event.getRawX(), event.getRawY(), mSelectionCursors.getCursorEndView());
            interceptEvent = inCursorStart || inCursorEnd;

            interceptEvent = interceptEvent || Utils.isPointInsideView(event.getRawX(), event.getRawY(), mSelectionCursors.getCursorView());
        }

        return interceptEvent;
    }

    @Override
    public void editAnnotation(VisiblePage page, Annotation annotation) {
        // Set before the superclass call so that the next onLayout applies the widget's initial
        // content scroll.
        mIsFirstLayout = true;
        super.editAnnotation(page, annotation);
        setAllowDrag(false);

        final WidgetView widgetView = getWidgetView();
        final WidgetAnnotation widget = (WidgetAnnotation) annotation;
        final PDFFormField field = widget.getField();
        boolean isChoice = field instanceof PDFChoiceField;
        // Choice fields, meaning list boxes and combo boxes, are drawn without the edit box, and
        // they take focus further down.
        if (isChoice)
            widgetView.setDrawEditBox(false);

        final boolean isText = field instanceof PDFTextFormField;
        // Only text fields and editable combo boxes get a selection, handles and a text editor.
        // The field value is reloaded before the editor is built on it.
        if (isText || widget.isEditableComboBox()) {
            widget.reloadFieldValue();
            PDFText text = new PDFText();
            mSelection = new Selection(text);

            //SelectionCursors class works only with selections in PDFText. Create a selection with a dummy text annotation
            // content type and wrap it using the real TextEditor.
            mSelectionCursors = new SelectionCursors(mSelection);
            mSelectionCursors.createCursorViews(this);
            // Menu items map to the platform copy, cut and paste ids on the widget's text editor.
            // Every click, including unknown items, is reported as handled.
            mSelectionCursors.createContextMenu(getContext(), this, new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (menuItem.getItemId() == R.id.text_edit_copy_text) {
                        widgetView.getTextEditor().onContextMenuItem(android.R.id.copy, false);
                    } else if (menuItem.getItemId() == R.id.text_edit_cut_text) {
                        widgetView.getTextEditor().onContextMenuItem(android.R.id.cut, false);
                    } else if (menuItem.getItemId() == R.id.text_edit_paste_text) {
                        widgetView.getTextEditor().onContextMenuItem(android.R.id.paste, false);
                    }
                    return true;
                }
            });

            // Multiline only for a text field with the multiline flag; an editable combo box
            // always gets a single-line editor.
            editedAnnotation.createTextEditor(mSelection, isText && ((PDFTextFormField) field).isMultiline());
            // Both sources are registered, so a handle drag and an IME change both end in
            // onSelectionChanged or onSelectionChangedByIme.
            mSelectionCursors.addSelectionModificationListener(this);
            editedAnnotation.getTextEditor().addSelectionModificationListener(this);
            mShowKeyboardOnNextLayout = true;
            // drawn again, so that the text editor's text gets the value's characters and their places
            refreshEdittedAnnotation();
        }

        if (isChoice)
            widgetView.requestFocus();


        // Built for every edited widget; onTouchEvent calls it whenever editedAnnotation is set.
        mGestureDetector = new GestureDetector(getContext(), onGestureListener);
    }

    protected WidgetView getWidgetView() {
        return (WidgetView) editedAnnotation;
    }

    //keep one instance only

    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Claiming the down event is what lets GestureDetector report later scrolls and taps. It
        // is claimed inside the widget view or, for a combo box, inside its drop-down list.
        @Override
        public boolean onDown(MotionEvent event) {
            WidgetView widgetView = ((WidgetView) editedAnnotation);

            //editable combo handle gesture of the scrollable test editor inside
            if (Utils.isPointInsideView(event.getRawX(), event.getRawY(), widgetView)
                    || getWidget().isComboBox() && Utils.isPointInsideView(event.getRawX(), event.getRawY(), widgetView.getScrollView())) {

                return true;
            }

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.d(TAG, "onScroll " + distanceX + " " + distanceY);
            // Without scrollable content the scroll is consumed but nothing moves. Otherwise the
            // new offset is current scroll plus distance, clamped to 0..(content − visible) ×
            // scale, or 0 when content fits. Example: content 200, visible 150, scale 2 gives a
            // limit of 100; scroll 90 plus distance 20 gives 110, clamped to 100.
            WidgetScrollableContent scrollableContent = getWidget().getScrollableContent();
            if (scrollableContent != null) {
                int pageRotation = page.page().getRotation();
                float scale = page.getContentToDeviceScale();
                float deviceContentWidth = scrollableContent.getRotatedContentWidth(pageRotation);
                float deviceVisibleWidth = scrollableContent.getRotatedVisibleWidth(pageRotation);
                float deviceContentHeight = scrollableContent.getRotatedContentHeight(pageRotation);
                float deviceVisibleHeight = scrollableContent.getRotatedVisibleHeight(pageRotation);

                // A combo box scrolls its drop-down list view; every other widget scrolls the
                // widget view itself, with the same clamping.
                if(getWidget().isComboBox()){
                    View targetView = ((WidgetView)editedAnnotation).getScrollView();
                    float newScrollX = targetView.getScrollX() + distanceX;
                    float newScrollY = targetView.getScrollY() + distanceY;
                    int x = (int) (deviceContentWidth > deviceVisibleWidth ? Math.max(0, Math.min(newScrollX, (deviceContentWidth - deviceVisibleWidth) * scale)) : 0);
                    int y = (int) (deviceContentHeight > deviceVisibleHeight ? Math.max(0, Math.min(newScrollY, (deviceContentHeight - deviceVisibleHeight) * scale)) : 0);
                    targetView.scrollTo(x, y);

                }else{
                    View targetView = editedAnnotation;
                    float newScrollX = targetView.getScrollX()+distanceX;
                    float newScrollY = targetView.getScrollY() +distanceY;

                    float x = (deviceContentWidth > deviceVisibleWidth ?  Math.max(0, Math.min(newScrollX, (deviceContentWidth - deviceVisibleWidth) * scale)) : 0) ;
                    float y = (deviceContentHeight > deviceVisibleHeight ?  Math.max(0, Math.min(newScrollY, (deviceContentHeight - deviceVisibleHeight) * scale)) : 0);

                    editedAnnotation.scrollTo((int)x, (int)y);
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            if (editedAnnotation != null) {

                // Checked in this order: a tap in a combo box's open list picks an item, then a
                // tap inside the widget acts by field type. Taps elsewhere return false.
                WidgetView widgetView = (WidgetView) editedAnnotation;
                //editable combo handle gesture of the scrollable test editor inside
                if (getWidget().isComboBox() && Utils.isPointInsideView(motionEvent.getRawX(), motionEvent.getRawY(), widgetView.getScrollView())) {
                    WidgetScrollableContentView scrollableContentView = widgetView.getScrollView();
                    try {
                        // Event x and y are relative to this editor view; subtracting the list's
                        // left and top gives coordinates local to the list.
                        scrollableContentView.selectItemAtPoint(motionEvent.getX() - scrollableContentView.getLeft(), motionEvent.getY() - scrollableContentView.getTop());
                    } catch (PDFError pdfError) {
                        Utils.showError(getContext(), pdfError);
                        return false;
                    }
                    return true;
                } else if (Utils.isPointInsideView(motionEvent.getRawX(), motionEvent.getRawY(), editedAnnotation)) {

                    if (getWidget().getField() instanceof PDFButtonField
                            || getWidget().getField() instanceof PDFSignatureFormField) { // single click on buttons is enough to activate them

                        // For a button this closes the editor without toggling it; the tap is
                        // reported as handled.
                        onFirstTouchUp(false);

                        return true;
                    } else if (getWidget().isComboBox()) {
                        // Only makes the list visible for the next onLayout to place it. No return
                        // here, so the method ends with false and the event falls through to the
                        // superclass.
                        widgetView.getScrollView().setVisibility(VISIBLE);
                    } else if (getWidget().getField() instanceof PDFChoiceField) { // choice field (LB)
                        // Toggle item at this point
                        try {
                            // A list-box tap toggles the item under the point, using coordinates
                            // relative to the widget's visible area, then relayouts to show the
                            // change. On PDFError the error is shown and the tap is not consumed.
                            getWidgetView().toggleItemAtPoint(motionEvent.getX() - editedAnnotation.getVisibleLeft(), motionEvent.getY() - editedAnnotation.getVisibleTop());
                            editedAnnotation.requestLayout();
                        } catch (PDFError pdfError) {
                            Utils.showError(getContext(), pdfError);
                            return false;
                        }
                        return true;
                    } else
                        return false;
                }
            }
            return false;
        }
    };

    private int getScrollPadding(){
        // Border width is turned into pixels, rounded by adding 0.5 and truncating, then the view
        // padding is added. Example: border 1.5 at scale 2 gives 3.5, truncated to 3; padding 4
        // makes 7.
        int padding = (int) ((int) (editedAnnotation.getAnnotation().getBorderWidth() * page.getContentToDeviceScale() + 0.5f) + editedAnnotation.getPadding());
        return padding;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The masked action is used only for logging.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        if (editedAnnotation != null) {

            if(mSelectionCursors != null) {

                int scrollPadding = getScrollPadding();

                // The translation is reset from the widget's current visible position on every
                // event before the handles test it.
                mSelectionCursors.setPdfToOwnerTranslate(editedAnnotation.getVisibleLeft(), editedAnnotation.getVisibleTop());
                // Handles get the first chance. While a handle is being dragged (id not −1) the
                // event stays here even if they did not consume it.
                if(mSelectionCursors.onTouchEvent(event, FormEditor.this, editedAnnotation, true, scrollPadding))
                    return true;

                if(mSelectionCursors.getDraggedCursorViewId() != -1)
                    return true;
            }

            // Events the handles and the detector both leave go to the superclass.
            if(mGestureDetector.onTouchEvent(event)){
                Log.d(TAG, "FormEditor gesture "+ action);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mIsFirstLayout && page != null) {
            WidgetAnnotation widget = (WidgetAnnotation) getAnnotation();
            // On the first layout of a widget rotated 180, scroll x is set to content width minus
            // content box width, so the view opens at the far end. Example: content 300, box 100
            // gives 200.
            if (widget.getRotation() == 180 && widget.getScrollableContent() != null) {
                int pageRotation = page.page().getRotation();
                WidgetScrollableContent scrollableContent = widget.getScrollableContent();
                scrollableContent.setRotatedScrollX(pageRotation, scrollableContent.getRotatedContentWidth(pageRotation) - widget.getContentBox().width());
            }
        }

        // The superclass layout runs after that scroll value is set, so applyContentScroll below
        // picks it up.
        super.onLayout(changed, l, t, r, b);
        WidgetView widgetView = getWidgetView();
        if (mIsFirstLayout) {
            widgetView.applyContentScroll();
            mIsFirstLayout = false;
        }

        if (mSelectionCursors != null) {
            // Runs on every layout with handles, before any cursor is placed by point.
            mSelection.applySelectionToText();

            // The start point was stored in window coordinates by setStartCursorByPoint;
            // subtracting the window location of the widget view's visible fragment turns it into
            // the coordinates the selection uses, as a tap on the open field gives them.
            if (mStartCursorPoint != null) {
                int[] loc = new int[2];
                widgetView.getLocationInWindow(loc);
                // The point is changed in place, so this conversion must happen only once, right
                // before it is used.
                mStartCursorPoint.x -= loc[0] + widgetView.getVisibleFragmentOffsetX();
                mStartCursorPoint.y -= loc[1] + widgetView.getVisibleFragmentOffsetY();
                try {
                    // On PDFError the error is shown and onLayout returns at once. The keyboard,
                    // handle layout and list placement are skipped for this pass, and
                    // mStartCursorPoint is not cleared.
                    setCursorByPointInternal(mStartCursorPoint);
                } catch (PDFError pdfError) {
                    Utils.showError(getContext(), pdfError);
                    return;
                }

                mStartCursorPoint = null;
            }

            // The keyboard is shown at most once per edit; the flag is cleared below even when
            // there is no text editor.
            if (mShowKeyboardOnNextLayout && widgetView.getTextEditor() != null) {
                mShowKeyboardOnNextLayout = false;
                widgetView.getTextEditor().showKeyboard();
            }
            mShowKeyboardOnNextLayout = false;

            // The handle area is the widget's local position plus its visible fragment offset,
            // sized to the visible fragment. Handles are hidden when the widget view is not
            // visible.
            float left = _annotationLocalCoordinates.left + editedAnnotation.getVisibleFragmentOffsetX();
            float top = _annotationLocalCoordinates.top + editedAnnotation.getVisibleFragmentOffsetY();
            mSelectionCursors.setPdfToOwnerTranslate(left, top);
            mSelectionCursors.layoutCursorViews((int) left, (int) top,
                    (int) (left + editedAnnotation.getVisibleFragmentRect().width()),
                    (int) (top + editedAnnotation.getVisibleFragmentRect().height()), editedAnnotation.getVisibility() == VISIBLE);

            Log.d(TAG, "FormEditor.onLayout " + _annotationLocalCoordinates + " " + mSelection.getCursorStartPt1());
        }

        if (widgetView != null && widgetView.getScrollView() != null) {
            if (page != null) {

                int pageTop = page.getTop();
                int pageLeft = page.getLeft();

                // The widget box is moved by the page position minus this view's own left and top,
                // giving coordinates in this view.
                RectF fragment = widgetView.getBoundingBox();
                mTmpRect.set((int) fragment.left, (int) fragment.top, (int) fragment.right, (int) fragment.bottom);
                mTmpRect.offset(pageLeft - l, pageTop - t);

                WidgetAnnotation widgetAnnotation = (WidgetAnnotation) getAnnotation();
                WidgetScrollableContent content = widgetAnnotation.getScrollableContent();
                float scale = page.getContentToDeviceScale();
                int pageRotation = page.page().getRotation();
                // List size is the rotated content size scaled to pixels.
                int scrollViewWidth = (int) (content.getRotatedContentWidth(pageRotation) * scale);
                int scrollViewHeight = (int) (content.getRotatedContentHeight(pageRotation) * scale);
                // Page rotation minus widget rotation, kept in 0..359. Example: page 90, widget
                // 180 gives (90 − 180 + 360) % 360 = 270.
                int annotRotation = (pageRotation - widgetAnnotation.getRotation() + 360)%360;

                int maxShift;
                if (annotRotation == 90 || annotRotation == 270) {
                    // maxShift is the room the list needs on its preferred side: three font sizes
                    // in pixels, at most the list size along the axis it opens on. Example: font
                    // 12 at scale 2 gives 72; a list height of 50 makes it 50.
                    maxShift = Math.min((int) (widgetAnnotation.getFontSize() * 3 * scale), scrollViewWidth);
                } else {
                    maxShift = Math.min((int) (widgetAnnotation.getFontSize() * 3 * scale), scrollViewHeight);
                }

                // Called before the switch reshapes mTmpRect, so the expand button box in
                // mTmpRect2 comes from the widget box itself.
                Drawable drawable = Utils.getExpandButtonImgAndBox(getContext(), widgetAnnotation, pageRotation, mTmpRect, mTmpRect2);
                widgetView.getExpandButton().setBackgroundDrawable(drawable);

                // Rotation 0 and any value not listed opens below, 90 to the left, 180 above, 270
                // to the right. If the preferred side lacks maxShift of room, the list opens on
                // the opposite side, clamped to this view. Example: bottom 700, maxShift 72,
                // height 800: 772 < 800, so the list spans 700 to min(700 + height, 800).
                switch (annotRotation) {
                    default:
                        if (mTmpRect.bottom + maxShift < getHeight()) {
                            mTmpRect.top = mTmpRect.bottom;
                            mTmpRect.bottom = Math.min(mTmpRect.top + scrollViewHeight, getHeight());
                        } else {
                            mTmpRect.bottom = mTmpRect.top;
                            mTmpRect.top = Math.max(mTmpRect.bottom - scrollViewHeight, 0);
                        }
                        break;
                    case 90:
                        if (mTmpRect.left - maxShift > 0) {
                            mTmpRect.right = mTmpRect.left;
                            mTmpRect.left = Math.max(mTmpRect.right - scrollViewWidth, 0);
                        } else {
                            mTmpRect.left = mTmpRect.right;
                            mTmpRect.right = Math.min(mTmpRect.left + scrollViewWidth, getWidth());
                        }
                        break;
                    case 180:
                        if (mTmpRect.top - maxShift > 0) {
                            mTmpRect.bottom = mTmpRect.top;
                            mTmpRect.top = Math.max(mTmpRect.bottom - scrollViewHeight, 0);
                        } else {
                            mTmpRect.top = mTmpRect.bottom;
                            mTmpRect.bottom = Math.min(mTmpRect.top + scrollViewHeight, getHeight());
                        }
                        break;
                    case 270:
                        if (mTmpRect.right + maxShift < getWidth()) {
                            mTmpRect.left = mTmpRect.right;
                            mTmpRect.right = Math.min(mTmpRect.left + scrollViewWidth, getWidth());
                        } else {
                            mTmpRect.right = mTmpRect.left;
                            mTmpRect.left = Math.max(mTmpRect.right - scrollViewWidth, 0);
                        }
                        break;
                }

                Log.d(TAG, "layout scrollview " + mTmpRect);

                // The list is laid out and its visible part loaded only while shown; the expand
                // button is laid out every time.
                if (widgetView.getScrollView().getVisibility() == View.VISIBLE) {
                    widgetView.getScrollView().layout(mTmpRect.left, mTmpRect.top, mTmpRect.right, mTmpRect.bottom);
                    widgetView.getScrollView().loadVisibleFragment(false);
                }

                widgetView.getExpandButton().layout(mTmpRect2.left, mTmpRect2.top, mTmpRect2.right, mTmpRect2.bottom);
            }
        }
    }

    @Override
    public void onTextContentChanged() {
        super.onTextContentChanged();
        if (editedAnnotation != null) {
            // Text edits hide the context menu.
            setContextMenuVisibility(false);
        }
    }

    @Override
    public void onSelectionChangedByIme() {
        Log.d(TAG, "onSelectionChangedByIme");
        //update the cursor page position. scroll to cursor if available
        mSelectionCursors.getCursorStartView().requestLayout();
        mSelectionCursors.getCursorEndView().requestLayout();
        scrollToCursor();
    }

    @Override
    public void onSelectionChanged() {
        //keep the mSelection in synch with the actual TextEditor
        Log.d(TAG, "onSelectionChanged");

        WidgetView widgetView = getWidgetView();
        if (widgetView != null && widgetView.getTextEditor() != null) {

            // Pushes the current selection into the widget's text editor and restarts the cursor
            // blink. Nothing happens without a text editor.
            widgetView.getTextEditor().applySelection(true, false);
            widgetView.getTextEditor().restartBlinkingCursor();

        }
    }

    @Override
    public void onSelectionStart() {
        // A new selection is synced, shows the keyboard, relayouts the widget and then shows the
        // context menu.
        onSelectionChanged();
        TextEditor textEditor = getWidgetView().getTextEditor();
        if (textEditor != null)
            textEditor.showKeyboard();
        editedAnnotation.requestLayout();
        setContextMenuVisibility(true);
    }

    @Override
    public void onSelectionModificationStart() {
        // The menu is hidden while a handle is being dragged and shown again once the drag ends.
        setContextMenuVisibility(false);
    }

    @Override
    public void onSelectionModificationEnd() {
        setContextMenuVisibility(true);
    }

    @Override
    public boolean onContextMenu(boolean visible, Point pointerPosition) {
        if (mContainer.getOnSateChangeListener() != null) {
            // Reported to the container's listener as a text-edit menu; without a listener it
            // returns false.
            return mContainer.getOnSateChangeListener().onContextMenu(BasePDFView.ContextMenuType.TEXT_EDIT, visible,
                    pointerPosition);
        }
        return false;
    }

    /**
     * Handle the touch up for the initial touch down on a button field.
     * When commit is set, the button is toggled and the changed widgets are serialized.
     */
    public void onFirstTouchUp(boolean commit) {
        WidgetAnnotation widgetAnnotation = (WidgetAnnotation) getAnnotation();
        PDFFormField formField = widgetAnnotation.getField();
        PDFView pdfView = getPDFView();
        WidgetView widgetView = getWidgetView();

        // Only button fields are handled; for any other field the editor stays open.
        if (formField instanceof PDFButtonField) {
            widgetView.setAppearanceMode(Annotation.AppearanceMode.APPEARANCE_NORMAL);

            PDFButtonField field = (PDFButtonField) formField;
            VisiblePage page = getPage();
            try {
                if (commit) {
                    // The toggle returns the ids of every widget it changed. Each one except the
                    // edited widget is serialized here before the editor closes.
                    List<PDFObjectIdentifier> toBeChanged = field.toggle(page.page(), widgetAnnotation.getId());
                    for (PDFObjectIdentifier aChanged : toBeChanged) {
                        if (!aChanged.equals(widgetAnnotation.getId())) // do not change the edited widget (no need)
                        {
                            WidgetAnnotation annotToBeChanged = (WidgetAnnotation) page.page().getAnnotationById
                                    (aChanged);
                            annotToBeChanged.serialize();
                        }
                    }
                }
                pdfView.closeAnnotationEditor(commit);
            } catch (PDFError pdfError) {
                // On error the editor closes without committing and the error is shown.
                pdfView.closeAnnotationEditor(false);
                Utils.showError(getContext(), pdfError);
            }
        }
    }

    @Override
    public void refreshEdittedAnnotation() {
        // Only delegates to the superclass.
        super.refreshEdittedAnnotation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(mSelectionCursors != null){
            // Dismissed on detach so the popup is not left shown after the editor leaves the
            // window.
            mSelectionCursors.getContextMenu().dismiss();
        }
    }

    @Override
    public void scrollToCursor() {
        if (mSelectionCursors != null && editedAnnotation != null) {
            // Uses the same translation and the same scroll padding as touch handling, so the
            // cursor lands inside the same padded area.
            mSelectionCursors.setPdfToOwnerTranslate(editedAnnotation.getVisibleLeft(), editedAnnotation.getVisibleTop());
            mSelectionCursors.scrollContentViewToCursor(true, editedAnnotation, this, getScrollPadding());
        }
    }

    private void setContextMenuVisibility(boolean visible) {
        if (mSelectionCursors != null) {
            // Reads editedAnnotation whenever handles exist; with no handles, nothing happens.
            mSelectionCursors.setPdfToOwnerTranslate(editedAnnotation.getVisibleLeft(), editedAnnotation.getVisibleTop());
            mSelectionCursors.setContextMenuVisibility(this, visible);
        }
    }

    /**
     * Does nothing without handles. Otherwise the view-local point is turned into window
     * coordinates and stored, and a layout is requested. Example: view at (100, 200), tap (10, 20)
     * gives (110, 220); in onLayout a widget at (90, 180) with zero fragment offsets turns it into
     * (20, 40).
     */
    public void setStartCursorByPoint(View view, float x, float y) {
        if (mSelectionCursors != null) {
            int[] loc = new int[2];
            view.getLocationInWindow(loc);

            float newX = x + loc[0];
            float newY = y + loc[1];

            mStartCursorPoint = new PDFPoint(newX, newY);
            editedAnnotation.requestLayout();
        }
    }

    private void setCursorByPointInternal(PDFPoint pointOnView) throws PDFError {
        if (mSelection != null) {
            // Bit 0 of the status tells whether the point was placed. If not, the caret goes to
            // position 0, and either way the editor is synced.
            int status = mSelection.setSelectionByPoint(pointOnView.x, pointOnView.y, false, true);
            boolean placed = (status & 1) != 0;
            if (!placed)
                mSelection.setSelection(0, 0);

            onSelectionChanged();
        } else {
            // Without a selection, a tap toggles the list item at the point unless the widget is a
            // combo box.
            WidgetAnnotation annotation = ((WidgetAnnotation) editedAnnotation.getAnnotation());
            if (!annotation.isComboBox()) {
                // toggle one item per tap
                getWidgetView().toggleItemAtPoint(pointOnView.x, pointOnView.y);
            }
        }
    }
}
