/*
 * Shows and edits one form widget annotation on a page: it maps the widget's content box to device
 * space, draws a content bitmap over the annotation, and passes text edits and key presses to the
 * widget's form field. For non-combo widgets with scrollable content (list boxes), it renders its
 * own background and content bitmaps. It feeds Android's scroll bars from WidgetScrollableContent,
 * and keeps that object's scroll state, in content units and adjusted for page rotation, in step
 * with the view's pixel scroll through onScrollChanged and applyContentScroll. For combo boxes,
 * init adds a separate WidgetScrollableContentView and an expand button to the editor container;
 * the button and Enter/Space show or hide that list. Key handling and taps share three option
 * indices: the dashed highlight, the last toggled option and the Shift range anchor.
 */
package com.fenlerel.pdf.ui.annotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFQuadrilateral;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.PDFText;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.annotation.WidgetScrollableContent;
import com.fenlerel.pdf.form.PDFChoiceField;
import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.form.PDFTextFormField;
import com.fenlerel.pdf.ui.Utils;
import com.fenlerel.pdf.ui.VisiblePage;
import com.fenlerel.pdf.ui.annotation.editor.AnnotationEditorView;
import com.fenlerel.pdf.ui.text.TextEditor;

/**
 * View for widget annotation
 */
public class WidgetView extends AnnotationView implements View.OnClickListener
{
    private static final String TAG = "WidgetView";

    /**
     * Returned by getAppearanceMode; starts as the normal appearance and changes only through
     * setAppearanceMode.
     */
    private Annotation.AppearanceMode mAppearanceMode = Annotation.AppearanceMode.APPEARANCE_NORMAL;
    /**
     * Content box in device pixels, normalized by setContentBox so left <= right and top <=
     * bottom; refreshed in onRefreshBB.
     */
    private RectF mContentBox = new RectF();
    /**
     * Line layout of the option list, created in init only for choice fields and null otherwise;
     * its line indices are used directly as option indices by drawSelectedItem and
     * toggleItemAtPoint.
     */
    private PDFText mChoiceListText;
    /**
     * Option outlined with a dashed line after Ctrl+arrow moves; -1 means no outline.
     */
    private int mHighlightedChoiceItem = -1;
    /**
     * Option last selected or toggled, where plain arrow moves start from; seeded in init from the
     * field's first selected choice, and a negative value makes the next arrow jump to the first
     * or last option.
     */
    private int mLastToggledChoiceItem = 0;
    /**
     * Anchor of Shift+arrow range selection, reset by plain or Ctrl arrow moves and by taps.
     */
    private int mSelectionRangeStartItem = 0;
    private WidgetScrollableContentView mScrollView;
    private Button mExpandButton;

    /**
     * Constructor
     */
    public WidgetView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Constructor
     */
    public WidgetView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Constructor
     */
    public WidgetView(Context context)
    {
        super(context);
    }

    /**
     * The annotation must be a WidgetAnnotation, since it is cast here and in getWidget.
     */
    @Override
    public void init(VisiblePage visiblePage, AnnotationEditorView container, Annotation annot)
    {
        super.init(visiblePage, container, annot);
        WidgetAnnotation widget = (WidgetAnnotation) annot;
        if (widget.getField() instanceof PDFChoiceField) {
            mChoiceListText = new PDFText();
            mLastToggledChoiceItem = widget.getFirstSelectedChoice();
        }
        // A combo box's option list is drawn by its own scroll view added to the container, not by
        // this view; that is why isScrollable is false for combo boxes.
        if (widget.isComboBox()) {
            WidgetScrollableContentView scrollView = (WidgetScrollableContentView) LayoutInflater.from(getContext()).inflate(R.layout.pdf_widget_scroll_view, null);
            scrollView.init(this);
            setScrollView(scrollView);
            container.addView(scrollView);

            // Editable combo boxes start with the list hidden; the expand button or Enter/Space
            // shows it.
            if (widget.isEditableComboBox()) {
                scrollView.setVisibility(GONE);
            }

            mExpandButton = new Button(getContext());
            container.addView(mExpandButton);
            mExpandButton.setOnClickListener(this);
        }
    }

    /**
     * Maps the content box's left-bottom and right-top corners from content space to device space;
     * a rotated or flipped page can swap their order, so setContentBox sorts them.
     */
    @Override
    protected void onRefreshBB(PDFMatrix contentToDeviceTransform)
    {
        super.onRefreshBB(contentToDeviceTransform);

        PDFRect contentBox = getWidget().getContentBox();
        PDFPoint lb = new PDFPoint(contentBox.left(), contentBox.bottom());
        PDFPoint rt = new PDFPoint(contentBox.right(), contentBox.top());

        lb.convert(contentToDeviceTransform);
        rt.convert(contentToDeviceTransform);

        setContentBox(lb.x, lb.y, rt.x, rt.y);
    }

    /**
     * Example: left-bottom mapped to (200, 500) and right-top to (100, 300) gives left 100, right
     * 200, top 300, bottom 500.
     */
    private void setContentBox(float left, float bottom, float right, float top)
    {
        if (left < right) {
            mContentBox.left = left;
            mContentBox.right = right;
        } else {
            mContentBox.left = right;
            mContentBox.right = left;
        }
        if (bottom < top) {
            mContentBox.top = bottom;
            mContentBox.bottom = top;
        } else {
            mContentBox.top = top;
            mContentBox.bottom = bottom;
        }
    }

    public WidgetScrollableContentView getScrollView()
    {
        return mScrollView;
    }

    private void setScrollView(WidgetScrollableContentView scrollView)
    {
        mScrollView = scrollView;
    }

    public Button getExpandButton()
    {
        return mExpandButton;
    }

    /**
     * Multiplies the stored rotated scroll, in content units, by the content-to-device scale to
     * get pixels: 12.5 units at scale 2 scrolls to 25 px. Does nothing for combo boxes or widgets
     * without scrollable content; if the position changes, onScrollChanged writes the value back
     * clamped.
     */
    public void applyContentScroll()
    {
        WidgetScrollableContent sc = getWidget().getScrollableContent();
        if (isScrollable()) {
            int rotation = mPage.page().getRotation();
            float ppu = mPage.getContentToDeviceScale();
            scrollTo((int) (ppu * sc.getRotatedScrollX(rotation)), (int) (ppu * sc.getRotatedScrollY(rotation)));
        }
    }

    /**
     * Casts on every call; valid because init only ever receives a WidgetAnnotation here.
     */
    public WidgetAnnotation getWidget()
    {
        return (WidgetAnnotation) mAnnotation;
    }

    /**
     * Rendered option-list content for scrollable widgets, drawn over the fragment in onDraw; null
     * until refreshContentBitmap first renders it.
     */
    protected Bitmap mContentBitmap;
    /**
     * Path and clip rectangle are reused by drawSelectedItem on each draw.
     */
    private Path mPath = new Path();
    private RectF mTmpClipRect = new RectF();

    /**
     * Outlines the highlighted option's line with a dashed black stroke, placing the line
     * quadrilateral at the visible fragment offset and clipping it to the fragment's width and
     * height.
     */
    private void drawSelectedItem(Canvas canvas)
    {
        if (mHighlightedChoiceItem >= 0) {
            float x = getVisibleFragmentOffsetX();
            float y = getVisibleFragmentOffsetY();

            mTmpClipRect.set(0, 0, getVisibleFragmentRect().width(), getVisibleFragmentRect().height());
            mTmpClipRect.offset(x, y);
            PDFMatrix matrix = new PDFMatrix();
            matrix.translate(x, y);
            mPath.reset();
            PDFQuadrilateral quad = mChoiceListText.getLineQuadrilateral(mHighlightedChoiceItem);
            Utils.quadraterialToPath(mPath, quad, matrix, mTmpClipRect);
            mPaint.setARGB(255, 0, 0, 0);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setPathEffect(new DashPathEffect(new float[] { 2, 2 }, 0f));

            canvas.drawPath(mPath, mPaint);
        }
    }

    /**
     * The canvas is shifted by the view's scroll so drawing stays fixed in the view; scrolling
     * shows up through the re-rendered content bitmap instead. The shift is undone at the end.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        int scrollX = getScrollX();
        int scrollY = getScrollY();
        canvas.translate(scrollX, scrollY);
        super.onDraw(canvas);

        // Cleared each frame, so it is non-empty only when a content bitmap is drawn.
        mRectFragmentDest.set(0, 0, 0, 0);

        if (mContentBitmap != null) {
            mRectFragmentDest.set(getVisibleFragmentRect());
            // Moves the fragment from page pixels into view-local pixels: padding 8 and
            // bounding-box left 100.2 give an offset of (int)(-91.7) = -91, so a fragment left of
            // 150 lands at 59.
            mRectFragmentDest.offset((int) (getPadding() - getBoundingBox().left + 0.5f), (int) (getPadding() - getBoundingBox().top + 0.5f));

            mRectSrc.set(0, 0, mContentBitmap.getWidth(), mContentBitmap.getHeight());
            canvas.drawBitmap(mContentBitmap, mRectSrc, mRectFragmentDest, mPaint);
        }

        drawTextCursor(canvas);

        drawSelectedItem(canvas);
        canvas.translate(-scrollX, -scrollY);
    }

    @Override
    public Annotation.AppearanceMode getAppearanceMode()
    {
        return mAppearanceMode;
    }

    public void setAppearanceMode(Annotation.AppearanceMode appearanceMode)
    {
        mAppearanceMode = appearanceMode;
    }

    public RectF getContentBox()
    {
        return mContentBox;
    }

    @Override
    public TextEditor getTextEditor()
    {
        return super.getTextEditor();
    }

    /**
     * Text fields: an unchanged value returns false and does nothing; otherwise the value is
     * stored, the widget reloaded, the bitmap redrawn with scrolling to the cursor, and the editor
     * notified. Choice fields always apply the editable value and return true. content must not be
     * null for text fields, since equals is called on it.
     */
    @Override
    public boolean setTextContent(String content)
    {
        final WidgetAnnotation widget = getWidget();
        final PDFFormField field = widget.getField();
        if (field instanceof PDFTextFormField) {
            PDFTextFormField textField = (PDFTextFormField) field;
            if (!content.equals(textField.getValue())) {
                Log.d(TAG, "setTextContent " + content);
                // A positive max length truncates, e.g. max 5 turns "abcdefg" into "abcde"; zero
                // or less means no limit.
                if (widget.getMaxLen()>0 && content.length() > widget.getMaxLen()){
                    content = content.substring(0, widget.getMaxLen());
                }
                textField.setValue(content);
                widget.reloadFieldValue();
                refreshContentBitmap(true);
                mEditor.onTextContentChanged();
                return true;
            }
            return false;
        } else if (field instanceof PDFChoiceField) {
            PDFChoiceField choiceField = (PDFChoiceField) field;
            choiceField.setEditableValue(content);
            widget.reloadFieldValue();
            refreshContentBitmap(true);
            mEditor.onTextContentChanged();
            return true;
        }
        return super.setTextContent(content);
    }

    /**
     * Modifier flags checked alongside the event's own Ctrl and Shift state; static, so shared by
     * every WidgetView.
     */
    private static boolean sShift, sCtrl;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        PDFFormField field = getWidget().getField();
        if (field instanceof PDFChoiceField) {
            try {
                PDFChoiceField choiceField = (PDFChoiceField) field;
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    int current;
                    // Ctrl moves start from the dashed highlight without touching the selection;
                    // other moves start from the last toggled option.
                    if ((event.isCtrlPressed() || sCtrl) && mHighlightedChoiceItem >= 0) {
                        current = mHighlightedChoiceItem;
                    } else {
                        current = mLastToggledChoiceItem;
                    }
                    int idx;
                    // With nothing toggled yet, Up goes to the last option and Down to the first:
                    // with 5 options, Up gives 4.
                    if (current >= 0) {
                        int inc = keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1;
                        idx = current + inc;
                    } else {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            idx = choiceField.getOptionsCount() - 1;
                        } else {
                            idx = 0;
                        }
                    }
                    // Moves past either end change nothing, but the key is still consumed by the
                    // return below.
                    if (idx >= 0 && idx < choiceField.getOptionsCount()) {
                        // Shift selects the whole run between anchor and target: anchor 2 and
                        // target 5 select 2, 3, 4, 5. The anchor stays, so later Shift moves
                        // reshape the same range.
                        if (event.isShiftPressed() || sShift) {
                            mLastToggledChoiceItem = idx;
                            int start = Math.min(mSelectionRangeStartItem, idx);
                            int end = Math.max(mSelectionRangeStartItem, idx);
                            int[] range = new int[end - start + 1];
                            for (int i = start; i <= end; i++) {
                                range[i - start] = i;
                            }
                            choiceField.selectMultipleValues(range);
                            getWidget().reloadFieldValue();
                            refreshContentBitmap(false);
                        } else {
                            // Ctrl only moves the dashed outline, so a redraw is enough. A plain
                            // move clears the outline and selects exactly one option.
                            mSelectionRangeStartItem = idx;
                            if (event.isCtrlPressed() || sCtrl) {
                                mHighlightedChoiceItem = idx;
                                invalidate();
                            } else {
                                mHighlightedChoiceItem = -1;
                                mLastToggledChoiceItem = idx;
                                choiceField.selectValue(idx);
                                getWidget().reloadFieldValue();
                                refreshContentBitmap(false);
                            }
                            // List boxes scroll to show the new option; combo boxes skip this.
                            if (isScrollable()) {
                                getWidget().getScrollableContent().showChoiceOption(idx);
                                applyContentScroll();
                            }
                        }
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SPACE) {
                    if (choiceField.commitOnSelChange() && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                        getPage().container().closeAnnotationEditor(true);
                    } else if (getWidget().isComboBox()) {
                        if (mScrollView.getVisibility() == VISIBLE) {
                            mScrollView.setVisibility(GONE);
                        } else {
                            mScrollView.setVisibility(VISIBLE);
                        }
                    } else {
                        if (mHighlightedChoiceItem < 0) {
                            mHighlightedChoiceItem = mLastToggledChoiceItem;
                        }
                        mLastToggledChoiceItem = mHighlightedChoiceItem;
                        choiceField.toggleValue(mHighlightedChoiceItem);
                        getWidget().reloadFieldValue();
                        refreshContentBitmap(false);
                    }
                    return true;
                }
            } catch (PDFError e) {
                Utils.showError(getContext(), e);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Scrollable widgets render synchronously: the transform maps page content to the scaled page
     * size shifted by the fragment origin, so the background bitmap starts at the fragment's
     * top-left. The content bitmap is then drawn over it, and the request state becomes loaded, or
     * failed with a message. Other widgets use the base loading, and a combo box's list view
     * reloads its own fragment too.
     */
    @Override
    public void loadVisibleFragment(boolean request, Rect newRect)
    {
        if (isScrollable()) {
            int width = mPage.getScaledWidth();
            int height = mPage.getScaledHeight();
            try {
                PDFMatrix transform = mPage.page().makeTransformMappingContentToRect(-newRect.left, -newRect.top, width, height);
                mAnnotFragmentBitmap = getWidget().loadBackgroundBitmap(transform, newRect.width(), newRect.height());
                getVisibleFragmentRect().set(newRect);
                refreshContentBitmap(false);
                setBitmapRequestState(EBitmapRequestsState.BITMAP_LOADED);
                invalidate();
            } catch (PDFError e) {
                mErrorString = Utils.getErrorMessage(getContext(), e);
                setBitmapRequestState(EBitmapRequestsState.FAILED);
            }
        } else {
            super.loadVisibleFragment(request, newRect);
            if (mScrollView != null) {
                mScrollView.loadVisibleFragment(true);
            }
        }
    }

    public boolean isScrollable()
    {
        return !getWidget().isComboBox() && getWidget().getScrollableContent() != null;
    }

    /**
     * List boxes return the option layout, which refreshContentBitmap passes to the page's content
     * renderer.
     */
    @Override
    public PDFText getPDFText()
    {
        final WidgetAnnotation widget = getWidget();
        if (!widget.isComboBox() && mChoiceListText != null) {
            return mChoiceListText;
        } else {
            return super.getPDFText();
        }
    }

    /**
     * Skips work until page info exists. Visible size comes from the absolute content-box size
     * because the box may have negative width or height.
     */
    @Override
    public void refreshContentBitmap(boolean scroll)
    {
        if (isScrollable()) {
            if (mPage.getPageInfo() == null) {
                return;
            }
            long time = System.currentTimeMillis();
            int width = mPage.getScaledWidth();
            int height = mPage.getScaledHeight();
            Rect newRect = getVisibleFragmentRect();
            PDFMatrix transform = mPage.page().makeTransformMappingContentToRect(-newRect.left, -newRect.top, width, height);
            PDFRect contentBox = getWidget().getContentBox();
            WidgetScrollableContent sc = getWidget().getScrollableContent();

            sc.setVisibleWidth(Math.abs(contentBox.width()));
            sc.setVisibleHeight(Math.abs(contentBox.height()));

            mContentBitmap = mPage.page().loadWidgetScrollableContentBitmap(getWidget(), transform, newRect.width(), newRect.height(), contentBox.left(), contentBox.bottom(), 0, getPDFText());
            int rotation = mPage.page().getRotation();
            boolean scrollable;
            // At 90 or 270 degrees the content's width runs vertically on screen, so it decides
            // the vertical scroll bar: visible width 40 and content width 120 enable it.
            if (rotation == 90 || rotation == 270) {
                scrollable = sc.getVisibleWidth() < sc.getContentWidth();
            } else {
                scrollable = sc.getVisibleHeight() < sc.getContentHeight();
            }
            setVerticalScrollBarEnabled(scrollable);
            Log.d(TAG, "refreshContentBitmap " + (System.currentTimeMillis() - time));
            invalidate();
            if (scroll) {
                mEditor.scrollToCursor();
            }
        } else {
            super.refreshContentBitmap(scroll);
        }
    }

    /**
     * Like the other five compute overrides, reports the rotated content-space value, truncated to
     * int, only for scrollable widgets.
     */
    @Override
    protected int computeVerticalScrollRange()
    {
        if (isScrollable()) {
            return (int) getWidget().getScrollableContent().getRotatedContentHeight(mPage.page().getRotation());
        } else {
            return super.computeVerticalScrollRange();
        }
    }

    @Override
    protected int computeHorizontalScrollRange()
    {
        if (isScrollable()) {
            return (int) getWidget().getScrollableContent().getRotatedContentWidth(mPage.page().getRotation());
        } else {
            return super.computeHorizontalScrollRange();
        }
    }

    @Override
    protected int computeVerticalScrollExtent()
    {
        if (isScrollable()) {
            return (int) getWidget().getScrollableContent().getRotatedVisibleHeight(mPage.page().getRotation());
        } else {
            return super.computeVerticalScrollExtent();
        }
    }

    @Override
    protected int computeHorizontalScrollExtent()
    {
        if (isScrollable()) {
            return (int) getWidget().getScrollableContent().getRotatedVisibleWidth(mPage.page().getRotation());
        } else {
            return super.computeHorizontalScrollExtent();
        }
    }

    @Override
    protected int computeVerticalScrollOffset()
    {
        if (isScrollable()) {

            return (int) getWidget().getScrollableContent().getRotatedScrollY(mPage.page().getRotation());
        } else {
            return super.computeVerticalScrollOffset();
        }
    }

    @Override
    protected int computeHorizontalScrollOffset()
    {
        if (isScrollable()) {
            return (int) getWidget().getScrollableContent().getRotatedScrollX(mPage.page().getRotation());
        } else {
            return super.computeHorizontalScrollOffset();
        }
    }

    /**
     * Converts the new pixel scroll back to content units and clamps it to [0, content - visible]
     * on each axis where content overflows: content height 120, visible 40, scale 2 and newY 200
     * give 100, clamped to 80. Axes where the content fits keep their stored scroll. This checks
     * only for scrollable content, not for combo-box status.
     */
    @Override
    protected void onScrollChanged(int newX, int newY, int oldX, int oldY)
    {
        super.onScrollChanged(newX, newY, oldX, oldY);
        WidgetScrollableContent widgetScrollableContent = getWidget().getScrollableContent();
        if (widgetScrollableContent != null) {
            int rotation = mPage.page().getRotation();
            float ppu = mPage.getContentToDeviceScale();
            float vNewX = newX / ppu;
            float vNewY = newY / ppu;
            float contentWidth = widgetScrollableContent.getRotatedContentWidth(rotation);
            float visibleWidth = widgetScrollableContent.getRotatedVisibleWidth(rotation);
            float contentHeight = widgetScrollableContent.getRotatedContentHeight(rotation);
            float visibleHeight = widgetScrollableContent.getRotatedVisibleHeight(rotation);
            boolean reposition = false;
            Log.d(TAG, "onScrollChanged " + vNewY + " " + contentHeight + " " + visibleHeight);
            if (contentWidth > visibleWidth) {
                float scroll = Math.max(0, Math.min(vNewX, contentWidth - visibleWidth));
                widgetScrollableContent.setRotatedScrollX(rotation, scroll);
                reposition = true;
            }
            if (contentHeight > visibleHeight) {
                float scroll = Math.max(0, Math.min(vNewY, contentHeight - visibleHeight));
                widgetScrollableContent.setRotatedScrollY(rotation, scroll);
                reposition = true;
            }
            if (reposition) {
                try {
                    refreshContentBitmap(false);
                    requestLayout();
                } catch (PDFError pdfError) {
                    Utils.showError(getContext(), pdfError);
                }
            }
        }
    }

    /**
     * The expand button exists only for combo boxes and shows or hides their list view.
     */
    @Override
    public void onClick(View v)
    {
        if (v == mExpandButton) {
            if (mScrollView.getVisibility() == VISIBLE) {
                mScrollView.setVisibility(GONE);
            } else {
                mScrollView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Once a bitmap is loaded, the scroll bars flash briefly.
     */
    @Override
    protected void onBitmapRequestStateChanged(EBitmapRequestsState newState)
    {
        super.onBitmapRequestStateChanged(newState);

        if (getBitmapRequestState() == EBitmapRequestsState.BITMAP_LOADED) {
            awakenScrollBars();
        }
    }

    /**
     * Only for choice-field widgets, since mChoiceListText is created only for them and the field
     * is cast. A negative offset means the point hit no line and nothing changes. Otherwise the
     * hit line's option is toggled and becomes both the last toggled option and the range anchor.
     */
    public void toggleItemAtPoint(float x, float y)
    {
        PDFText.OffsetResult result = new PDFText.OffsetResult();
        int offset = mChoiceListText.getOffset1(x, y, false, result);
        if (offset >= 0) {
            PDFChoiceField field = (PDFChoiceField) getWidget().getField();
            mLastToggledChoiceItem = mSelectionRangeStartItem = result.lineIdx;
            field.toggleValue(result.lineIdx);
            getWidget().reloadFieldValue();
            refreshContentBitmap(false);
        }
    }

}
