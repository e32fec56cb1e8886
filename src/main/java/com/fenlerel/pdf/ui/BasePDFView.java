/*
 * Abstract base for views that lay out and show PDF pages, declaring the listener, page geometry,
 * search highlight, text and annotation editing operations that subclasses implement. It supplies
 * shared pieces: nested scrolling forwarded to a NestedScrollingChildHelper, a PDFScroller that
 * animates flings and programmatic scrolls by reposting itself on the view, a background fill
 * whose color switches with night mode, and a page margin read from resources. setContent clamps
 * the requested page range to the document before it calls setContentInternal. Only the
 * three-argument constructor creates the helper, so the nested scrolling methods depend on that
 * constructor having run.
 */
package com.fenlerel.pdf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import com.fenlerel.pdf.PDFDestination;
import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.js.JSEngine;
import com.fenlerel.pdf.ui.annotation.editor.AnnotationEditorView;

public abstract class BasePDFView extends ViewGroup implements NestedScrollingChild {
    /**
     * Opaque ARGB background colors for day and night mode, picked by drawViewBackground.
     */
    public static final int VIEW_BACKGROUND_COLOR = 0xFFF5F5F5;
    public static final int VIEW_BACKGROUND_COLOR_NIGHTMODE = 0xFF212121;
    /**
     * Not created here; it stays null until setScroller is called.
     */
    private PDFScroller mScroller;

    public interface PageInfo {
        float scaleFactor();

        float width();

        float height();

        float userUnit();

        float calcScaledWidth();

        float calcScaledHeight();

        float getScaledHeightPlusMargin();
    }

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    public interface OnScrollChangeListener {
        void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    public interface OnEditorStateChangedListener {
        void onStateChanged(EditorState oldState, EditorState newState);
    }

    public interface OnVisiblePageTextLoadedListener {
        void onPageTextLoaded(BasePDFView v, int pageNo);
    }

    /**
     * Values passed in pairs, old then new, to OnEditorStateChangedListener, and returned by
     * getEditorState.
     */
    public enum EditorState {
        CLOSED, CREATING_ANNOTATION, ANNOTATION_ADDED_TO_PAGE,
        CREATED_ANNOTATION, EDITING_REQUESTED, EDITING_ANNOTATION,
        EDITING_ANNOTATION_READ_ONLY, CLOSING
    }

    public static class TextStats {
        // average text height
        public float mAvgTextHeight;
    }

    /**
     * Plain holder for an annotation that was requested for editing, whether that edit is
     * read-only, and the VisiblePage it belongs to; returned by getRequestedEditParams.
     */
    public static class RequestedAnnotEditParams {
        public Annotation mAnnot;
        public boolean mIsReadOnlyEdit;
        public VisiblePage mVisPage;

        public Annotation annotation() {
            return mAnnot;
        }

        public boolean isReadOnlyEdit() {
            return mIsReadOnlyEdit;
        }
    }

    public enum ContextMenuType {
        /**
         * Long press on empty space.
         */
        LONG_PRESS_ON_EMPTY,
        /**
         * Long press or selection drag in normal reading mode
         */
        SELECTION,
        /**
         * Long press in edit mode
         */
        TEXT_EDIT,
        /**
         * Reflow selection
         */
        REFLOW_SELECTION,
    }

    public enum ScaleMode {
        FIT_INSIDE,
        FIT_WIDTH,
        KEEP_SIZE
    }

    static public interface OnContextMenuListener {
        boolean onContextMenu(ContextMenuType type, boolean isPdfEdit, Point pointF);
    }

    /**
     * A single listener that combines the editor state, page text and context menu callbacks with
     * the annotation, page load, keyboard and text selection events below; it is set through
     * setOnStateChangeListener.
     */
    public interface OnStateChangeListener extends OnEditorStateChangedListener,
            OnVisiblePageTextLoadedListener, OnContextMenuListener {

        void onAnnotationDown(BasePDFView v, Annotation annot);

        /**
         * @param annot May be null when there are no annotation.
         * @return true when the event is consumed.
         */
        boolean onAnnotationClick(BasePDFView v, Annotation annot);

        boolean onAnnotationLongPress(BasePDFView v, Annotation annot);

        void onPageUnloaded(BasePDFView v, int pageView);

        void onPageAnnotationsChanged(BasePDFView v, int pageView);

        void onPageLoaded(BasePDFView v, int pageView);

        void onPageLoadFailed(BasePDFView v, int pageView, Throwable e);

        void onContentLoadError(BasePDFView v, int pageView, Throwable e);

        void onSoftKeyboardShowing();

        void onSoftKeyboardShown();

        boolean onTextSelectionStart();

        void onTextSelectionDismiss();
    }


    /**
     * 4 pixels by default; only the three-argument constructor replaces this with the
     * continuous_view_pages_margin dimension.
     */
    private int mPageMargin = 4;
    /**
     * Null unless the three-argument constructor ran; when it is set, every nested scrolling
     * method below delegates to it.
     */
    protected NestedScrollingChildHelper mNestedScrollingChildHelper;

    public BasePDFView(Context context) {
        super(context);
    }

    public BasePDFView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mNestedScrollingChildHelper = new NestedScrollingChildHelper(this);
        // getDimensionPixelOffset truncates the dimension to whole pixels.
        mPageMargin = context.getResources().getDimensionPixelOffset(R.dimen.continuous_view_pages_margin);
    }

    public BasePDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return mNestedScrollingChildHelper.startNestedScroll(axes);
    }

    /**
     * The methods ending in 1 call the matching override through normal dispatch, so a subclass
     * override of the unnumbered method is used as well.
     */
    public boolean startNestedScroll1(int axes) {
        return startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        mNestedScrollingChildHelper.stopNestedScroll();
    }

    public void stopNestedScroll1() {
        stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return mNestedScrollingChildHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return mNestedScrollingChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    public boolean dispatchNestedScroll1(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return mNestedScrollingChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    public boolean dispatchNestedPreScroll1(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return mNestedScrollingChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    public boolean dispatchNestedPreFling1(float velocityX, float velocityY) {
        return dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return mNestedScrollingChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedFling1(float velocityX, float velocityY, boolean consumed) {
        return dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        mNestedScrollingChildHelper.setNestedScrollingEnabled(enabled);
    }

    public void setNestedScrollingEnabled1(boolean enabled) {
        setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return mNestedScrollingChildHelper.isNestedScrollingEnabled();
    }

    public boolean isNestedScrollingEnabled1() {
        return isNestedScrollingEnabled();
    }

    public boolean isEditingAnnotation() {
        // True exactly when the subclass currently returns an editor view.
        return getAnnotationEditor() != null;
    }

    public abstract void setNightMode(boolean nightMode);

    public abstract boolean isNightMode();

    public abstract AnnotationEditorView getAnnotationEditor();

    public abstract void setOnStateChangeListener(OnStateChangeListener l);

    public abstract void setOnSizeChangedListener(OnSizeChangedListener l);

    public abstract void setAnnotPropsProvider(DefaultAnnotationProperties.PropertiesProvider annotProps);

    public abstract DefaultAnnotationProperties getAnnotProps();

    public abstract void setScaleMode(ScaleMode mode);

    public void setContent(PDFDocument document) {
        // A null document gives a count of 0 without calling pageCount.
        setContentInternal(document, 0, document != null ? document.pageCount() : 0);
    }

    public void setContent(PDFDocument document, int from, int count) {
        // count is cut to the pages left after from: with 10 pages, from 8 and count 5, the view
        // gets min(5, 10 - 8) = 2. A null document passes count unchanged.
        setContentInternal(document, from, document != null ? Math.min(count, document.pageCount() - from) : count);
    }

    protected abstract void setContentInternal(PDFDocument document, int from, int count);

    public abstract void setPageSizeProvider(BasePDFView.PageSizeProvider provider);

    public abstract BasePDFView.PageSizeProvider getPageSizeProvider();

    public abstract void reloadContent();

    public abstract float getScale();

    public abstract void scaleTo(float scale);

    /**
     * These overload View.scrollTo by parameter type; the two-int form that PDFScroller calls is
     * the inherited View method.
     */
    public abstract void scrollTo(PDFDestination dest);

    public abstract void scrollTo(int pageNo, PDFObjectIdentifier flowElementId);

    public abstract void scrollToPage(int pageNo);

    public abstract PDFDocument getDocument();

    /**
     * Supplies the maximum page width and height and the top and bottom paddings for a given view;
     * it is set and read back through setPageSizeProvider and getPageSizeProvider.
     */
    public interface PageSizeProvider {
        int getMaxPageWidth(BasePDFView pdfView);

        int getCurrentPaddingTop(BasePDFView pdfView);

        int getMaxPaddingTop(BasePDFView pdfView);

        int getMaxPaddingBottom(BasePDFView pdfView);

        // This is the maximum PDF page height
        int getMaxPageHeight(BasePDFView pdfView);
    }

    public abstract float getPageRightPos(int pageNo);

    public abstract float getPageLeftPos(int pageNo);

    public abstract float getPageTopPos(int pageNo);

    public abstract float getPageBottomPos(int pageNo);

    public abstract float getFitWidthScale(int pageNo);

    public abstract float getFitPageScale(int pageNo);

    public abstract PageInfo getPageInfo(int pageNo);

    public abstract void setCurrentHighlight(int no);

    public abstract int currentHighlight();

    public abstract int currentPage();

    public abstract int currentHighlightPage();

    public abstract int renderedPagesCount();

    public abstract int firstRenderedPage();

    public abstract int firstVisiblePage();

    public abstract int getHighlightsCount();

    public abstract int getPageHighlightsCount(int page);

    public abstract void setHighlightedText(String text);

    public abstract String getHighlightedText();
    public abstract TextStats getTextStats(int pageNo);

    /**
     * Sets/replaces javascript engine. You may need to call {@link #reloadContent()}.
     *
     * @see #reloadContent()
     */
    public abstract void attachJSEngine(JSEngine jsEngine);

    public abstract void updateWidgets(PDFFormField formField, boolean keepFocus);

    public class PDFScroller extends Scroller {
        /**
         * Extra vertical offset in pixels added to every animation step; it builds up through
         * addYDelta and goes back to 0 when an animation finishes or a fling starts.
         */
        int mYDelta = 0;
        private Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                // computeScrollOffset returns false once the animation is over, which ends the
                // loop without another post.
                if (computeScrollOffset()) {
                    // Scroller has no scrollTo, so this resolves to the enclosing view's scrollTo
                    // and each step moves the view itself.
                    scrollTo(getCurrX(), getCurrY() + mYDelta);
                    if (!isFinished()) {
                        // Steps repeat every 42 ms, about 24 per second, until the scroller
                        // reports that it has finished.
                        BasePDFView.this.postDelayed(this, 42);
                    } else {
                        mYDelta = 0;
                    }
                }
            }
        };

        public PDFScroller(Context context) {
            super(context, new AccelerateDecelerateInterpolator());
        }

        public void addYDelta(int dy) {
            // Shifts a running animation without restarting it: adding 30 during a fling puts
            // every later step 30 pixels further in scrollY than the fling alone would.
            mYDelta += dy;
        }

        public void startFling(float velocityX, float velocityY) {
            // Clears any leftover offset so that a new fling starts from the plain scroller
            // position.
            mYDelta = 0;
            int minX, maxX, minY, maxY;
            minX = minY = 0;
            maxX = computeHorizontalScrollRange() - getWidth();
            // The scroll limits are the content range minus the visible size. Example: a
            // horizontal range of 800 in a 1000-wide view gives maxX -200, so both x limits become
            // the current scrollX and the fling moves only vertically.
            maxY = computeVerticalScrollRange() - getHeight();
            if (maxX < 0) {
                minX = maxX = getScrollX();
            }
            if (maxY < 0) {
                minY = maxY = getScrollY();
            }

            // The velocities are negated because the scroll offset changes in the opposite
            // direction to the finger's movement.
            fling(getScrollX(), getScrollY(), (int) -velocityX, (int) -velocityY,
                    minX, maxX, minY, maxY);
            BasePDFView.this.post(mRunnable);
        }

        /**
         * Unlike startFling, this keeps any pending mYDelta, which is then added to every step of
         * the new scroll.
         */
        public void startScrollTo(int x, int y, int duration) {
            final int sx = BasePDFView.this.getScrollX();
            final int sy = BasePDFView.this.getScrollY();
            // startScroll takes a distance, so the target is turned into an offset from the
            // current scroll position; duration is in milliseconds.
            startScroll(sx, sy, x - sx, y - sy, duration);
            // The first step is posted rather than called directly, so it runs on the view's
            // thread after the current work.
            BasePDFView.this.post(mRunnable);
        }
    }

    public PDFScroller getScroller() {
        return mScroller;
    }

    public void setScroller(PDFScroller scroller) {
        this.mScroller = scroller;
    }

    protected void drawViewBackground(Canvas canvas, RectF clipBounds) {
        _paint.setColor(isNightMode() ? VIEW_BACKGROUND_COLOR_NIGHTMODE : VIEW_BACKGROUND_COLOR);
        canvas.drawRect(clipBounds, _paint);
    }

    public int getPageMargin() {
        return mPageMargin;
    }

    /**
     * A single Paint shared by every drawViewBackground call; only its color is reset on each
     * call.
     */
    Paint _paint = new Paint();

    public abstract TextSelectionView getTextSelectionView();

    public abstract void setOnScrollChangeListener(OnScrollChangeListener l);

    public abstract void editAnnotation(Annotation annot, boolean doFlow);

    public abstract void editAnnotation(VisiblePage vpanel, Annotation annot, boolean doFlow);

    public abstract boolean editAnnotation(int pageNo, PDFObjectIdentifier annotId);

    public abstract EditorState getEditorState();

    public abstract RequestedAnnotEditParams getRequestedEditParams();

    public abstract boolean onBackPressed();

    public abstract boolean createAnnotation(Class<? extends Annotation> type, int pageNo, int toolCount, String author);

    public abstract boolean createAnnotation(Class<? extends Annotation> type, String author);

    public abstract void doEditAnnotation(boolean readOnly);

    /**
     * Shows annotation editor for annot.
     */
    public abstract void showEditedAnnotation();

    /**
     * Shows editor for annotation on the next layout. Useful when annotation is just created
     * and not yet laid out.
     */
    public abstract void showEditedAnnotationOnLayout();

    /**
     * Ends selection in pdf view
     */
    public abstract void endSelection();

    /**
     * Stops editing annotation and saves/discards it depending on commit flag.
     */
    public abstract void closeAnnotationEditor(boolean commit);

    /**
     * We use this when a property popup perform an operation that
     * closes the editor view. But before this happens, we show a confirmation
     * dialog asking the user to save or discard the annotation. We set the
     * editor state to EditorState.CLOSING
     */
    public abstract void cancelEditorClosing(EditorState state);

}
