/*
 * Shows the scrollable content of a form widget, such as a choice list, as a bitmap that the page
 * renders for only the part inside the viewport. Scroll metrics come from the
 * WidgetScrollableContent model for the current page rotation. Whenever the scroll position or
 * view size changes, loadVisibleFragment writes the viewport and offset back into that model in
 * content units, renders a new fragment and caches the values it rendered for. onDraw paints
 * background, border and fragment fixed to the viewport, and selectItemAtPoint hit-tests taps
 * against the choice text filled in during rendering. init must be called first, since nearly
 * every method goes through the holding WidgetView.
 */
package com.fenlerel.pdf.ui.annotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.PDFText;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.annotation.WidgetScrollableContent;
import com.fenlerel.pdf.form.PDFChoiceField;
import com.fenlerel.pdf.ui.Utils;
import com.fenlerel.pdf.ui.text.TextEditor;

public class WidgetScrollableContentView extends View {
    private static final String TAG = "WidgetScrollView";

    private WidgetView mWidgetView; //a widget view holding this view

    /**
     * Scroll model of the widget; null until init, and while null the scroll computations fall
     * back to View's defaults.
     */
    private WidgetScrollableContent mScrollabelContent;
    /**
     * Filled by each fragment render with the list text layout; selectItemAtPoint hit-tests
     * against it, so it only holds lines after a successful render.
     */
    private PDFText mChoiceListText;

    private Bitmap mVisibleFragment;//a bitmap to represent visible fragment of the annotation
    /**
     * Scroll and size of the last successful render; the -1 start values make the first call
     * render.
     */
    private int mLastScrollX = -1;
    private int mLastScrollY = -1;
    private int mLastWidth = -1;
    private int mLastHeight = -1;

    private Rect mRectSrc = new Rect();
    private RectF mRectDest = new RectF();
    private Paint mPaint = new Paint();

    private static final boolean DEBUG_DRAW = false;

    public WidgetScrollableContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WidgetScrollableContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetScrollableContentView(Context context) {
        super(context);
    }

    public WidgetAnnotation getWidget() {
        return (WidgetAnnotation) mWidgetView.getAnnotation();
    }

    /**
     * Must precede any drawing or scrolling; the widget view's annotation has to be a
     * WidgetAnnotation for the cast in getWidget.
     */
    public void init(WidgetView widgetView) {
        mWidgetView = widgetView;
        mScrollabelContent = getWidget().getScrollableContent();
        mChoiceListText = new PDFText();
    }


    /**
     * Each compute method passes the rotated model value through, truncated to int, so the scroll
     * bars follow the page rotation.
     */
    protected int computeVerticalScrollRange() {
        if (mScrollabelContent == null) return super.computeVerticalScrollRange();

        int rotation = mWidgetView.getPage().page().getRotation();
        return (int) mScrollabelContent.getRotatedContentHeight(rotation);
    }

    protected int computeVerticalScrollExtent() {
        if (mScrollabelContent == null) return super.computeVerticalScrollExtent();

        int rotation = mWidgetView.getPage().page().getRotation();
        return (int) mScrollabelContent.getRotatedVisibleHeight(rotation);
    }

    protected int computeVerticalScrollOffset() {
        if (mScrollabelContent == null) return super.computeVerticalScrollOffset();

        int rotation = mWidgetView.getPage().page().getRotation();
        return (int) mScrollabelContent.getRotatedScrollY(rotation);
    }

    protected int computeHorizontalScrollRange() {
        if (mScrollabelContent == null) return super.computeHorizontalScrollRange();

        int rotation = mWidgetView.getPage().page().getRotation();
        return (int) mScrollabelContent.getRotatedContentWidth(rotation);
    }


    protected int computeHorizontalScrollExtent() {
        if (mScrollabelContent == null) return super.computeHorizontalScrollExtent();

        int rotation = mWidgetView.getPage().page().getRotation();
        return (int) mScrollabelContent.getRotatedVisibleWidth(rotation);
    }

    protected int computeHorizontalScrollOffset() {
        if (mScrollabelContent == null) return super.computeHorizontalScrollOffset();

        int rotation = mWidgetView.getPage().page().getRotation();
        return (int) mScrollabelContent.getRotatedScrollX(rotation);
    }


    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        loadVisibleFragment(false);
    }

    public void loadVisibleFragment(boolean forced) {
        try {
            final float scrollX = getScrollX();
            final float scrollY = getScrollY();
            final int viewportWidth = getWidth();
            final int viewportHeight = getHeight();

            // Forced calls always render; otherwise only a change of scroll position or view size
            // triggers a render.
            if (forced || getScrollX() != mLastScrollX || getScrollY() != mLastScrollY || viewportWidth != mLastWidth || viewportHeight != mLastHeight) {
                // Cleared before the size check so a view with no area draws no stale fragment.
                mVisibleFragment = null;

                if (viewportWidth <= 0 || viewportHeight <= 0) return;

                int rotation = mWidgetView.getPage().page().getRotation();

                float scale = mWidgetView.getPage().getContentToDeviceScale();

                //Show the vertical scroll bar only if the content does not fit the visible area
                boolean vScrolLBar;
                // At 90 or 270 degrees the page axes swap, so the view's vertical direction
                // follows the content's width.
                if (rotation == 90 || rotation == 270) {
                    vScrolLBar = mScrollabelContent.getVisibleWidth() < mScrollabelContent.getContentWidth();
                } else {
                    vScrolLBar = mScrollabelContent.getVisibleHeight() < mScrollabelContent.getContentHeight();
                }
                setVerticalScrollBarEnabled(vScrolLBar);

                // Device pixels are converted to content units; a 300-pixel viewport at scale 2 is
                // stored as 150.
                mScrollabelContent.setRotatedVisibleWidth(rotation, viewportWidth / scale);
                mScrollabelContent.setRotatedVisibleHeight(rotation, viewportHeight / scale);
                mScrollabelContent.setRotatedScrollX(rotation, scrollX / scale);
                mScrollabelContent.setRotatedScrollY(rotation, scrollY / scale);

                Log.d(TAG, "loadVisibleFragment " + scrollX + " " + scrollY + " " + viewportWidth + " " + viewportHeight + " " + scale);

                PDFMatrix pdfMatrix;
                // Each rotation offsets the transform differently; at 0 degrees a 100-pixel
                // viewport on a page 1000 pixels high shifts by 100 - 1000 = -900.
                switch (rotation) {
                    case 90:
                        pdfMatrix = mWidgetView.makeTransformMatrix(0, 0);
                        break;
                    case 180:
                        int w1 = viewportWidth - mWidgetView.getPage().getScaledWidth();
                        pdfMatrix = mWidgetView.makeTransformMatrix(w1, 0);
                        break;
                    case 270:
                        int w = viewportWidth - mWidgetView.getPage().getScaledWidth();
                        pdfMatrix = mWidgetView.makeTransformMatrix(w, viewportHeight - mWidgetView.getPage().getScaledHeight());
                        break;
                    case 0:
                    default:
                        pdfMatrix = mWidgetView.makeTransformMatrix(0, viewportHeight - mWidgetView.getPage().getScaledHeight());
                        break;
                }
                final PDFRect cropBox = mWidgetView.getPage().getCropBox();
                // The render also fills mChoiceListText with the list layout used later for
                // hit-testing.
                mVisibleFragment = mWidgetView.getPage().page().loadWidgetScrollableContentBitmap(getWidget(), pdfMatrix, viewportWidth, viewportHeight, cropBox.left(), cropBox.bottom(), getWidget().getColorRGB(), mChoiceListText);
                // Recorded only after a successful render, so after an error the next call tries
                // again.
                mLastScrollX = getScrollX();
                mLastScrollY = getScrollY();
                mLastWidth = viewportWidth;
                mLastHeight = viewportHeight;
                invalidate();
            }
        } catch (PDFError ex) {
            // The failure is reported through the holding widget view; the fragment stays null, so
            // only background and border are drawn.
            mWidgetView.mErrorString = Utils.getErrorMessage(getContext(), ex);
            mWidgetView.setBitmapRequestState(AnnotationView.EBitmapRequestsState.FAILED);
        }
    }

    protected void onDraw(Canvas canvas) {
        final int scrollX = getScrollX();
        final int scrollY = getScrollY();
        // The canvas is shifted by the scroll offset so everything stays fixed to the viewport;
        // the fragment already shows the scrolled part.
        canvas.translate(scrollX, scrollY);

        final WidgetAnnotation widget = getWidget();
        mRectDest.set(0, 0, getWidth(), getHeight());

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(widget.getBgrColor());
        // A fully transparent background colour falls back to white.
        if (mPaint.getAlpha() == 0) {
            mPaint.setColor(Color.WHITE);
        }
        canvas.drawRect(mRectDest, mPaint);

        // Border width is converted to pixels and kept at one pixel or more so it never
        // disappears.
        final float borderWidth = Math.max(1, widget.getBorderWidth() * mWidgetView.getPage().getContentToDeviceScale());
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(widget.getBorderColor());
        // Forces an opaque border whatever alpha the border colour carries.
        mPaint.setAlpha(255);
        mPaint.setStrokeWidth(borderWidth);
        canvas.drawRect(mRectDest, mPaint);

        if (mVisibleFragment != null) {
            // Opaque paint draws the fragment unfaded.
            mPaint.setColor(0xffffffff);

            mRectSrc.set(0, 0, mVisibleFragment.getWidth(), mVisibleFragment.getHeight());
            mRectDest.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(mVisibleFragment, mRectSrc, mRectDest, mPaint);
        }

        // Undoes the translation so the canvas is handed back as it was received.
        canvas.translate(-scrollX, -scrollY);
    }

    public void selectItemAtPoint(float lX, float lY) {

        PDFText.OffsetResult offResult = new PDFText.OffsetResult();
        // A negative offset means the point hit no list line, so nothing changes.
        if (mChoiceListText.getOffset1(lX, lY, false, offResult) < 0) return;

        PDFChoiceField choiceField = (PDFChoiceField) getWidget().getField();
        // The field is cast to a choice field; the index of the hit line selects which option is
        // toggled.
        choiceField.toggleValue(offResult.lineIdx);

        getWidget().reloadFieldValue();

        TextEditor editor = mWidgetView.getTextEditor();
        if (editor != null) {
            editor.applyAnnotationTextContent(true);
        }

        mWidgetView.getPage().container().onChoiceFieldSelectionChange(choiceField);

        if (choiceField.commitOnSelChange()) {
            //commit the value and finish form entering
            mWidgetView.getPage().container().closeAnnotationEditor(true);
        } else {
            //rerender content to apply the new value in display
            mWidgetView.refreshContentBitmap(false);
            // Forced because scroll and size are unchanged, so the cache check would otherwise
            // skip rendering the new value.
            loadVisibleFragment(true);
            // The list is hidden once the choice is applied.
            setVisibility(View.GONE);
        }
    }

}
