/*
 * Shows a PDF document as reflowed text pages stacked in one vertically scrolling Android view,
 * with pinch and double-tap zoom, search-hit highlighting and long-press word selection. A list of
 * ReflowPage objects holds each page's laid-out height, text and bitmaps. updateVisiblePages
 * derives from the scroll position a window of pages that reaches half a view height above and
 * below the screen, loads text for it and for nearby pages, and evicts the texts loaded longest
 * ago. setScale remembers the text line under an anchor, lays every page out again through
 * calculateHeights, then scrollToPage brings that line back under the anchor. Annotation, form and
 * script operations of BasePDFView throw UnsupportedOperationException here.
 */
package com.fenlerel.pdf.ui.reflow;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import com.fenlerel.pdf.PDFDestination;
import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFQuadrilateral;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.PDFText;
import com.fenlerel.pdf.PDFTextReflowPrint;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.UtilsSE;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.js.JSEngine;
import com.fenlerel.pdf.ui.BasePDFView;
import com.fenlerel.pdf.ui.DefaultAnnotationProperties;
import com.fenlerel.pdf.ui.TextSelectionView;
import com.fenlerel.pdf.ui.Utils;
import com.fenlerel.pdf.ui.VisiblePage;
import com.fenlerel.pdf.ui.annotation.editor.AnnotationEditorView;
import com.fenlerel.pdf.ui.text.Selection;
import com.fenlerel.pdf.ui.text.SelectionCursors;
import com.fenlerel.pdf.ui.text.SelectionModificationListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * The reflowed text view.
 */
public class PDFReflowView extends BasePDFView implements SelectionModificationListener {
	private static final String TAG = "PDFReflowView";
	/**
	 * Upper bound on the number of pages whose text stays loaded; updateVisiblePages clears the
	 * texts loaded longest ago once mPagesTextsCache grows past it.
	 */
	public static final int TEXT_CACHE_SIZE = 70;
	/**
	 * Sets how far text loading reaches before the window: the loop in updateVisiblePages stops at
	 * first - 4, so with the window starting at page 10 it loads pages 9, 8 and 7.
	 */
	public static final int PRELOADED_PREV_PAGES_TEXTS = 4;
	private PDFDocument mDocument;
	private boolean mIsNightMode;
	/**
	 * User zoom factor; it is multiplied by mRealSizeScale to get the layout scale passed to each
	 * page.
	 */
	private float mScale = 1.0f;
	/**
	 * The pinch gesture clamps its target to mMinScale..mMaxScale; setScale itself accepts any
	 * positive value, including the double-tap steps.
	 */
	private final float mMinScale;
	private final float mMaxScale;
	/**
	 * Double-tap zoom steps as fractions, read from a percent resource, so 150 becomes 1.5.
	 */
	private float[] mScaleSteps;
	/**
	 * Left inset of the text in pixels; touch x is reduced by it and draw matrices are shifted by
	 * it.
	 */
	protected int mBitmapPadding;
	private Drawable mPageBackground;
	private Drawable mPageBackgroundNight;
	private int mMinPageHeight;
	/**
	 * One ReflowPage per document page, created in page order, so a list index equals the page
	 * number.
	 */
	private ArrayList<ReflowPage> mPages = new ArrayList<>();
	/**
	 * Page to scroll to once the view has a size, or -1 when none is pending.
	 */
	private int mScrollToPageOnLayout = -1;
	/**
	 * First and last page of the rendered window, both inclusive; only these pages are drawn, hold
	 * bitmaps and count toward highlights.
	 */
	private int mFirstVisiblePage;
	private int mLastVisiblePage;
	private int mFirstVisiblePageVOffset; // offset of the preloaded area's top within the first visible page
	private int mSelectionPage; // page holding the current selection
	private int[] mMotionOffset = new int[2]; // accumulated nested scroll offset applied to motion events
	private int mCurrentHighlight; // number of current highlighted text range on visible pages
	private String mHighlightedText; // text to find and highlight
	private float mRealSizeScale; // ratio of screen pixels to points, calculating by DPI for @100% scaling
	/**
	 * Sum of all page heights and margins; reloadContent seeds it with the margins and
	 * refreshPageSize adds each height change.
	 */
	private float mContentHeight;
	/**
	 * True from onScaleBegin to onScaleEnd; meanwhile onDraw scales the canvas instead of laying
	 * the text out again.
	 */
	private boolean mIsScaling;
	private float mScaleGestureFactor = 1.0f;    // multiplication coefficient during pinch-to-zoom in progress
	private float mScaleGestureFocusX;            // focus (i.e. center) of scale gesture, view coordinates
	private float mScaleGestureFocusY;
	/**
	 * Set when a scale gesture begins during a double tap, that is a quick-scale drag; it blocks
	 * the long-press selection.
	 */
	private boolean mScalingAfterDoubleTap;
	private SelectionCursors mSelectionCursors;

	private OnContextMenuListener mOnContextMenuListener;
	private OnVisiblePageTextLoadedListener mOnVisiblePageTextLoadedListener;
	private OnScrollChangeListener mOnScrollChangeListener;

	private final int mSelectionColor;
	private int mPrimaryHighlightColor;
	private int mSecondaryHighlightColor;

	/**
	 * Page numbers with loaded text in load order: loadPageText removes and re-adds a number, so
	 * the oldest load sits first and is evicted first.
	 */
	private LinkedHashSet<Integer> mPagesTextsCache = new LinkedHashSet<>();

	protected ScaleGestureDetector mScaleGestureDetector;
	private GestureDetectorCompat mGestureDetector;
	protected ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener
			= new ScaleGestureDetector.OnScaleGestureListener() {
		// Computes the clamped target scale but only stores its ratio to mScale for drawing.
		// Returning false makes the detector keep accumulating, so getScaleFactor stays relative
		// to the gesture start while mScale is unchanged. With mScale 1.0, factor 3 and a maximum
		// of 2.0, newScale is 2.0 and the stored factor 2.0.
		@Override public boolean onScale(ScaleGestureDetector detector) {
			Log.d(TAG, "on scale " + detector.getScaleFactor());
			float newScale = Math.min(Math.max(mScale * detector.getScaleFactor(), mMinScale), mMaxScale);
			mScaleGestureFactor = newScale / mScale;
			mScaleGestureFocusX = detector.getFocusX();
			mScaleGestureFocusY = detector.getFocusY();
			// Reports the unchanged scroll position so the scroll listener is called on every zoom
			// step as well.
			if (mOnScrollChangeListener != null) {
				mOnScrollChangeListener.onScrollChange(PDFReflowView.this, getScrollX(), getScrollY(), getScrollX(), getScrollY());
			}

			invalidate();
			return false;
		}

		// Stops any fling and drops the selection before zooming. Clearing mIsInDoubleTap here
		// stops the double tap's UP event from also stepping the zoom in onDoubleTapEvent.
		@Override public boolean onScaleBegin(ScaleGestureDetector detector) {
			getScroller().forceFinished(true);
			endSelection();
			Log.d(TAG, "onScaleBegin");
			if (mIsInDoubleTap) {
				mIsInDoubleTap = false;
				mScalingAfterDoubleTap = true;
			} else {
				mScalingAfterDoubleTap = false;
			}
			mIsScaling = true;
			return true;
		}

		// Commits the gesture: the real scale becomes mScale times the accumulated factor,
		// anchored at the focus y. The factor is reset before setScale so the next draw no longer
		// applies the temporary canvas scale on top of the new layout.
		@Override public void onScaleEnd(ScaleGestureDetector detector) {
			Log.d(TAG, "onScaleEnd " + mScaleGestureFactor);
			mScalingAfterDoubleTap = false;
			mIsScaling = false;
			float newScale = mScale * mScaleGestureFactor;
			mScaleGestureFactor = 1.0f;
			setScale(newScale, (int) detector.getFocusY());
		}
	};
	private boolean mIsInDoubleTap;
	protected GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@TargetApi(21)
		@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The parent may consume the whole fling first; velocities are negated because the
			// detector reports finger velocity while nested scrolling expects scroll velocity.
			if (dispatchNestedPreFling(-velocityX, -velocityY)) {
				return true;
			}
			getScroller().startFling(velocityX, velocityY);
			dispatchNestedFling(-velocityX, -velocityY, true);
			return true;
		}

		/** nested scroll delta cache */
		private int[] mNestedScrollConsumed = new int[2];

		/** nested scroll delta cache */
		private int[] mNestedScrollOffset = new int[2];

		@TargetApi(21)
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			int dx = Math.round(distanceX);
			int dy = Math.round(distanceY);
			if (dispatchNestedPreScroll(dx, dy, mNestedScrollConsumed, mNestedScrollOffset)) {
				Log.d(TAG, "dispatchNestedPreScroll(" + dx + ", " + dy + ") dxConummed= " + mNestedScrollConsumed[0] + " dyConummed= " + mNestedScrollConsumed[1]);
				Log.d(TAG, "offsetInWidow[ " + mNestedScrollOffset[0] + ", " + mNestedScrollOffset[1] + "]");
				dx -= mNestedScrollConsumed[0];
				dy -= mNestedScrollConsumed[1];
				mMotionOffset[0] += mNestedScrollOffset[0];
				mMotionOffset[1] += mNestedScrollOffset[1];
			}

			int oldX = getScrollX();
			int oldY = getScrollY();
			int x = getScrollX();
			int range = computeHorizontalScrollRange() - getWidth();
			// The position is moved only when the axis has a positive scroll range; with content
			// shorter than the view, y stays put.
			if (range > 0) {
				x = UtilsSE.getUnsigned(x + dx, range);
			}

			int y = getScrollY();
			range = computeVerticalScrollRange() - getHeight();
			if (range > 0) {
				y = UtilsSE.getUnsigned(y + dy, range);
			}

			if (x != getScrollX() || y != getScrollY()) {
				scrollTo(x, y);
			}

			// Consumed is the actual movement and unconsumed the rest: with oldY 100, dy 50 and y
			// left at 100, dyUnconsumed is 50 and goes to the parent.
			int dxConsumed = x - oldX;
			int dyConsumed = y - oldY;
			int dxUnconsumed = oldX + dx - x;
			int dyUnconsumed = oldY + dy - y;
			dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, mNestedScrollOffset);
			// Any shift of this view in the window caused by the parent is accumulated so
			// onTouchEvent can offset later events by it.
			mMotionOffset[0] += mNestedScrollOffset[0];
			mMotionOffset[1] += mNestedScrollOffset[1];

			return true;
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		// Long press is ignored during a double tap or a quick-scale drag, where holding the
		// finger is part of the zoom.
		@Override public void onLongPress(MotionEvent e) {
			if (!mIsInDoubleTap && !mScalingAfterDoubleTap) {
				// Converted to content coordinates, because the text is drawn after the bitmap
				// padding and page tops in startSelection are measured from the top of the content.
				float x = e.getX() - mBitmapPadding;
				float y = e.getY() + getScrollY();
				startSelection(x, y);
			}
		}

		// Called only after a double tap has been ruled out; a single tap clears any selection
		// before the click is reported.
		@Override public boolean onSingleTapConfirmed(MotionEvent e) {
			endSelection();
			// trigger performClick() to be able to use listeners of click:
			if (performClick()) {
				return true;
			}
			return false;
		}

		// The second tap's DOWN sets the flag; its UP zooms one step at the finger's y only if the
		// flag is still set, i.e. the tap did not turn into a quick-scale drag.
		@Override public boolean onDoubleTapEvent(MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				mIsInDoubleTap = true;
			} else if (e.getAction() == MotionEvent.ACTION_UP && mIsInDoubleTap) {
				mIsInDoubleTap = false;
				return performDoubleTap(e.getY());
			}
			return false;
		}
	};
	/**
	 * Scratch objects reused in onDraw so no allocation happens per frame.
	 */
	RectF _rect = new RectF();
	private Paint mPaint = new Paint();
	private Path mPath = new Path();
	private RectF mClipRect = new RectF();
	private PDFMatrix mTmpMatrix = new PDFMatrix();

	public PDFReflowView(Context context) {
		this(context, null, 0);
	}

	public PDFReflowView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Reads dimensions, drawables, zoom steps and colours from resources. mRealSizeScale is pixels
	 * per point: density dpi divided by 72 points per inch, so 320 dpi gives about 4.44, and scale
	 * 1.0 draws text at its point size.
	 */
	public PDFReflowView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Enabled so onScroll and onFling can hand movement to a nested-scrolling parent.
		setNestedScrollingEnabled(true);
		// Required so that onDraw is called for this view.
		setWillNotDraw(false);
		mBitmapPadding = context.getResources().getDimensionPixelOffset(R.dimen.pdf_reflow_bitmap_padding);
		mPageBackground = context.getResources().getDrawable(R.drawable.pdf_page_background);
		mPageBackgroundNight = context.getResources().getDrawable(R.drawable.pdf_page_background_night_mode);

		setScroller(new PDFScroller(context));
		mGestureDetector = new GestureDetectorCompat(context, mOnGestureListener);
		mScaleGestureDetector = new ScaleGestureDetector(context, mOnScaleGestureListener);
		// Quick scale, a double-tap-and-drag zoom, exists only from API 19.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mScaleGestureDetector.setQuickScaleEnabled(true);
		}

		DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
		mRealSizeScale = displayMetrics.densityDpi;
		mRealSizeScale /= 72.f;
		mMinPageHeight = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
		int[] scales = context.getResources().getIntArray(R.array.pdf_reflow_scales_percents);
		mScaleSteps = new float[scales.length];
		for (int i = 0; i < scales.length; i++) {
			mScaleSteps[i] = 0.01f * scales[i];
		}
		mMinScale = 0.01f * context.getResources().getInteger(R.integer.pdf_reflow_min_scale_percents);
		mMaxScale = 0.01f * context.getResources().getInteger(R.integer.pdf_reflow_max_scale_percents);

		mSelectionColor = context.getResources().getColor(R.color.pdf_selection_color);

		mPrimaryHighlightColor = context.getResources().getColor(R.color.pdf_view_highlight_primary);
		mSecondaryHighlightColor = context.getResources().getColor(R.color.pdf_view_highlight_secondary);
	}

	/**
	 * Content y of a page top: sums getHeight plus margin over all earlier pages and rounds to the
	 * nearest pixel. An index past the end is treated as the last page. With heights 1000 and 800
	 * and margin 20, index 2 gives 1840.
	 */
	private int calcPageVOffset(int index) {
		if (index >= mPages.size()) {
			index = mPages.size() - 1;
		}
		float offset = 0;
		for (int i = 0; i < index; ++i) {
			offset += mPages.get(i).getHeight() + getPageMargin();
		}
		return (int) (offset + 0.5f);
	}

	/**
	 * Extra height kept prepared above and below the screen; with a 1200-pixel view it is 600 each
	 * way, a 2400-pixel window.
	 */
	private int getPreloadedScrollHeight() {
		return getHeight() / 2;
	}

	/**
	 * Out-of-range indexes are ignored, since updateVisiblePages passes the neighbours of the
	 * window without checking. Re-adding the number after removing it marks it as most recently
	 * loaded.
	 */
	private void loadPageText(int index) {
		if (index < 0 || index >= mPages.size()) {
			return;
		}
		ReflowPage page = mPages.get(index);
		page.loadText();

		if (!mPagesTextsCache.remove(page.getPageNum())) {
			Log.d(TAG, "loading text " + page.getPageNum());
		}
		mPagesTextsCache.add(page.getPageNum());
	}

	/**
	 * Finds the step nearest the current scale, then returns the next step, wrapping to the first.
	 * With steps 1.0, 1.5, 2.0 and scale 1.4 the loop stops at 1.5, which is nearer than 1.0, so
	 * the new scale is 2.0. At 2.0 no step is larger, i becomes the last index and the scale wraps
	 * to 1.0. The nearest-step search relies on the steps being ascending.
	 */
	private boolean performDoubleTap(float y) {
		getScroller().forceFinished(true);
		int i = 0;
		for (; i < mScaleSteps.length; ++i) {
			if (mScale < mScaleSteps[i]) {
				break;
			}
		}
		if (i >= mScaleSteps.length) {
			i = mScaleSteps.length - 1;
		} else if (i > 0) {
			if (Math.abs(mScale - mScaleSteps[i - 1]) < Math.abs(mScale - mScaleSteps[i])) {
				--i;
			}
		}

		// switch to next scale:
		float scale = mScaleSteps[(i + 1) % mScaleSteps.length];
		setScale(scale, (int) y);
		return true;
	}

	/**
	 * Lays the page out again at the combined scale and view width and adds its height change to
	 * mContentHeight. The current page is found before the relayout because it depends on the old
	 * heights. If the changed page is above it, the scroll moves by the rounded change so the text
	 * on screen stays put.
	 */
	private void refreshPageSize(ReflowPage page) throws PDFError {
		int currentPage = getCurrentPage();
		float oldHeight = page.getHeight();
		page.initReflowPrint(mScale * mRealSizeScale, getWidth());
		float delta = page.getHeight() - oldHeight;
		int intDelta = (int) (0.5f + delta);
		if (intDelta != 0) {
			if (page.getPageNum() < currentPage) {
				setScrollY(getScrollY() + intDelta);
			}
		}
		mContentHeight += delta;
	}

	private void setContextMenuVisibility(final boolean visible) {
		if (mSelectionCursors != null) {
			mSelectionCursors.setContextMenuVisibility(this, visible);
		}
	}

	/**
	 * Takes y in content coordinates and walks the pages, adding clamped height plus margin, until
	 * it finds the page whose bottom is below y, then makes y page-relative. With heights 900 and
	 * 700, margin 20 and y 1000, the result is page 1 at y 80. If y lies past the last page, or
	 * the page has no text, or no word is at the point, no cursors are created.
	 */
	private void startSelection(float x, float y) {
		endSelection();
		mSelectionPage = 0;
		int pageTop = 0;
		while (mSelectionPage < mPages.size()) {
			int height = mPages.get(mSelectionPage).getClampedHeight();
			if (pageTop + height > y) {
				break;
			}
			pageTop += height + getPageMargin();
			++mSelectionPage;
		}
		y -= pageTop;
		if (mSelectionPage < mPages.size()) {
			PDFText pdfText = mPages.get(mSelectionPage).mReflowText;
			if (pdfText != null) {
				Selection selection = new Selection(pdfText);
				if (selection.selectWordAtPoint(x, y)) {
					mSelectionCursors = new SelectionCursors(selection);
					mSelectionCursors.addSelectionModificationListener(this);
					mSelectionCursors.setPdfToOwnerTranslate(0, 0);
					mSelectionCursors.createCursorViews(this);
					setContextMenuVisibility(true);
					// Requests layout so onLayout places the new cursor views.
					requestLayout();
				}
			}
		}
	}

	private void visiblePageTextLoaded(ReflowPage page) {
		// Search works on the reflowed text: a page's text counts as loaded once that is there.
		if (page == null || page.mReflowText == null) {
			return;
		}
		// Pages outside the rendered window are skipped; they are handled when updateVisiblePages
		// brings them into the window.
		if (page.getPageNum() < mFirstVisiblePage || page.getPageNum() > mLastVisiblePage) {
			return;
		}
		page.updateHighlights(mHighlightedText);
		if (mOnVisiblePageTextLoadedListener != null) {
			mOnVisiblePageTextLoadedListener.onPageTextLoaded(this, page.getPageNum());
		}
	}

	/**
	 * Stops every parent from intercepting touches, so this view sees all gestures and passes
	 * scrolling to the parent only through nested scrolling.
	 */
	@Override public boolean dispatchTouchEvent(MotionEvent ev) {
		getParent().requestDisallowInterceptTouchEvent(true);
		return super.dispatchTouchEvent(ev);
	}

	@Override public void attachJSEngine(JSEngine engine) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Lays out every page again and then recomputes the window; the first PDFError stops the loop,
	 * leaving later pages at their old size, and is shown to the user.
	 */
	public void calculateHeights() {
		try {
			for (ReflowPage page : mPages) {
				refreshPageSize(page);
			}
			updateVisiblePages();
		} catch (PDFError error) {
			Utils.showError(getContext(), error);
		}
	}

	@Override public void cancelEditorClosing(EditorState oldState) {
		throw new UnsupportedOperationException();
	}

	@Override public void closeAnnotationEditor(boolean cancel_hidden_annot) {
		throw new UnsupportedOperationException();
	}

	@Override protected int computeHorizontalScrollExtent() {
		return getWidth();
	}

	@Override protected int computeHorizontalScrollOffset() {
		return getScrollX();
	}

	/**
	 * The range equals the width, so there is never anything to scroll horizontally.
	 */
	@Override protected int computeHorizontalScrollRange() {
		return getWidth();
	}

	@Override protected int computeVerticalScrollExtent() {
		return getHeight();
	}

	@Override protected int computeVerticalScrollOffset() {
		return getScrollY();
	}

	/**
	 * Rounds the float content height to the nearest pixel.
	 */
	@Override protected int computeVerticalScrollRange() {
		return (int) (0.5f + mContentHeight);
	}

	@Override public boolean createAnnotation(Class<? extends Annotation> cls, int pageNumber, int id, String annotName) {
		throw new UnsupportedOperationException();
	}

	@Override public boolean createAnnotation(Class<? extends Annotation> cls, String annotName) {
		throw new UnsupportedOperationException();
	}

	@Override public int currentHighlight() {
		return mCurrentHighlight;
	}

	@Override public int currentHighlightPage() {
		return getCurrentPage();
	}

	@Override public int currentPage() {
		return getCurrentPage();
	}

	@Override public void doEditAnnotation(boolean cancel_hidden_annot) {
		throw new UnsupportedOperationException();
	}

	@Override public boolean editAnnotation(int pageNumber, PDFObjectIdentifier annotId) {
		throw new UnsupportedOperationException();
	}

	@Override public void editAnnotation(VisiblePage annotPage, Annotation annotation, boolean cancel_hidden_annot) {
		throw new UnsupportedOperationException();
	}

	@Override public void editAnnotation(Annotation annotation, boolean check_siblings) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Hides the menu and detaches the listener before removing the cursor views; requestLayout
	 * then lays the view out without them.
	 */
	@Override public void endSelection() {
		if (mSelectionCursors != null) {
			setContextMenuVisibility(false);
			mSelectionCursors.removeSelectionModificationListener(this);
			mSelectionCursors.removeCursorViews(this);
			mSelectionCursors = null;
			requestLayout();
		}
	}

	/**
	 * Returns text between cursors on the selection page, or null if that page index is out of range.
	 */
	public String extractSelectedText() {
		// mSelectionPage equals the page count when a long press landed below the last page, which
		// yields null here.
		if (mSelectionPage >= 0 && mSelectionPage < mPages.size()) {
			PDFText pdfText = mPages.get(mSelectionPage).mReflowText;
			return pdfText.extractText(pdfText.getSelectionStart(), pdfText.getSelectionEnd());
		}
		return null;
	}

	@Override public int firstRenderedPage() {
		return mFirstVisiblePage;
	}

	@Override public int firstVisiblePage() {
		throw new UnsupportedOperationException();
	}

	@Override public DefaultAnnotationProperties getAnnotProps() {
		throw new UnsupportedOperationException();
	}

	@Override public AnnotationEditorView getAnnotationEditor() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns index of page which occupies center of screen
	 */
	public int getCurrentPage() {
		// top starts at the view-relative top of the first window page: the window begins half a
		// view above the screen and mFirstVisiblePageVOffset into that page. The walk stops at the
		// first page whose bottom reaches the view's middle. With a 1200 view, offset 100 and a
		// 900 page, top is -700 and bottom 200, below 600, so the next page is tried. If none
		// reaches it, the result is one past the window or the page count.
		int index = mFirstVisiblePage;
		float top = -mFirstVisiblePageVOffset - getPreloadedScrollHeight();
		while (index <= mLastVisiblePage && index < mPages.size()) {
			float bottom = top + mPages.get(index).getClampedHeight();
			if (bottom >= getHeight() / 2) {
				break;
			}
			top = bottom + getPageMargin();
			++index;
		}
		return index;
	}

	@Override public PDFDocument getDocument() {
		return mDocument;
	}

	@Override public EditorState getEditorState() {
		throw new UnsupportedOperationException();
	}

	@Override public float getFitPageScale(int index) {
		throw new UnsupportedOperationException();
	}

	@Override public float getFitWidthScale(int index) {
		throw new UnsupportedOperationException();
	}

	@Override public String getHighlightedText() {
		return mHighlightedText;
	}

	/**
	 * Counts only the window; mCurrentHighlight is an index into this window-wide count.
	 */
	@Override public int getHighlightsCount() {
		int count = 0;
		for (int i = mFirstVisiblePage; i <= mLastVisiblePage; ++i) {
			count += mPages.get(i).getHighlightsCount();
		}
		return count;
	}

	public int getMinPageHeight() {
		return mMinPageHeight;
	}

	public Drawable getPageBackground() {
		return mIsNightMode ? mPageBackgroundNight : mPageBackground;
	}

	@Override public float getPageBottomPos(int pageNumber) {
		throw new UnsupportedOperationException();
	}

	@Override public int getPageHighlightsCount(int pageNumber) {
		// Pages outside the window have no highlight data, so they report 0.
		if (pageNumber < mFirstVisiblePage || pageNumber > mLastVisiblePage) {
			return 0;
		}
		return mPages.get(pageNumber).getHighlightsCount();
	}

	@Override public PageInfo getPageInfo(int pageNumber) {
		throw new UnsupportedOperationException();
	}

	@Override public float getPageLeftPos(int pageNumber) {
		throw new UnsupportedOperationException();
	}

	@Override public float getPageRightPos(int pageNumber) {
		throw new UnsupportedOperationException();
	}

	@Override public PageSizeProvider getPageSizeProvider() {
		throw new UnsupportedOperationException();
	}

	@Override public float getPageTopPos(int index) {
		throw new UnsupportedOperationException();
	}

	public int getPrimaryHighlightColor() {
		return mPrimaryHighlightColor;
	}

	@Override public RequestedAnnotEditParams getRequestedEditParams() {
		throw new UnsupportedOperationException();
	}

	@Override public float getScale() {
		return mScale;
	}

	public float getScaleGestureFactor() {
		return mScaleGestureFactor;
	}

	public int getSecondaryHighlightColor() {
		return mSecondaryHighlightColor;
	}

	public SelectionCursors getSelectionCursors() {
		return mSelectionCursors;
	}

	public int getSelectionPage() {
		return mSelectionPage;
	}

	@Override public TextSelectionView getTextSelectionView() {
		throw new UnsupportedOperationException();
	}

	@Override public TextStats getTextStats(int pageNumber) {
		return null;
	}

	/**
	 * Returns Y coordinate of specified page top boundary on view
	 */
	public int getVisiblePageTop(int index) {
		// Returns a content y: scrollY minus the preload height and in-page offset is the first
		// window page's top, and the heights of the pages before index are added. Pages after
		// mLastVisiblePage are not added, so an index past the window gets the top of the last
		// window page.
		int endIndex = Math.min(index, mLastVisiblePage);
		int top = getScrollY() - mFirstVisiblePageVOffset - getPreloadedScrollHeight();
		for (int i = mFirstVisiblePage; i < endIndex; ++i) {
			top += mPages.get(i).getClampedHeight() + getPageMargin();
		}
		return top;
	}

	@Override public boolean isEditingAnnotation() {
		return false;
	}

	@Override public boolean isNightMode() {
		return mIsNightMode;
	}

	/**
	 * The first page gets its in-page offset so preparation starts at the window top; each page is
	 * given the full window height of view plus two preload heights.
	 */
	public void loadVisibleBitmaps() {
		int preHeight = getPreloadedScrollHeight();
		int prepareHeight = getHeight() + 2 * preHeight;
		for (int i = mFirstVisiblePage; i <= mLastVisiblePage; ++i) {
			mPages.get(i).loadBitmaps(i == mFirstVisiblePage ? mFirstVisiblePageVOffset : 0, prepareHeight);
		}
	}

	@Override public boolean onBackPressed() {
		throw new UnsupportedOperationException();
	}

	@Override public boolean onContextMenu(boolean longTap, Point location) {
		if (mOnContextMenuListener != null) {
			return mOnContextMenuListener.onContextMenu(ContextMenuType.REFLOW_SELECTION, longTap, location);
		}
		return false;
	}

	/**
	 * The canvas is moved by scrollY so drawing can use view-relative coordinates, starting at the
	 * window top half a view above the screen. Each page returns the height it drew, and the next
	 * page starts after it plus the margin. The highlight index is lowered by each page's count so
	 * it becomes relative to the next page.
	 */
	@Override protected void onDraw(Canvas canvas) {
		int viewOffset = getScrollY();
		canvas.save();
		canvas.translate(0, viewOffset);
		_rect.set(0, 0, getWidth(), getHeight());
		drawViewBackground(canvas, _rect);
		// During a pinch the text is scaled around the gesture focus; the background drawn before
		// this stays unscaled.
		if (mIsScaling) {
			canvas.scale(mScaleGestureFactor, mScaleGestureFactor, mScaleGestureFocusX, mScaleGestureFocusY);
		}
		int top = -getPreloadedScrollHeight();
		int bottom = getHeight() + 2 * getPreloadedScrollHeight();
		int currentHighlight = mCurrentHighlight;
		for (int pageIndex = mFirstVisiblePage; pageIndex <= mLastVisiblePage; ++pageIndex) {
			ReflowPage page = mPages.get(pageIndex);
			int pageOffset = pageIndex == mFirstVisiblePage ? mFirstVisiblePageVOffset : 0;
			int drawnHeight = page.drawBitmaps(canvas, pageOffset, top, bottom);
			mClipRect.set(0, 0, getWidth(), getHeight());
			mTmpMatrix.identity();
			// Maps page text coordinates to the view: right by the inset and down to the page top,
			// minus the part of the first page above the window.
			mTmpMatrix.translate(mBitmapPadding, top - pageOffset);
			page.drawSearchResults(canvas, mTmpMatrix, currentHighlight, mClipRect);
			currentHighlight -= page.getHighlightsCount();
			if (pageIndex == mSelectionPage && mSelectionCursors != null) {
				mPaint.setColor(mSelectionColor);
				mPath.reset();
				// The selection is applied to the page text first so its quadrilaterals describe
				// the selected range.
				mSelectionCursors.getSelection().applySelectionToText();
				for (int i = 0; i < page.mReflowText.quadrilaterals(); ++i) {
					PDFQuadrilateral quad = page.mReflowText.getQuadrilateral(i);
					Utils.quadraterialToPath(mPath, quad, mTmpMatrix, mClipRect);
				}
				canvas.drawPath(mPath, mPaint);
			}

			top += drawnHeight + getPageMargin();
			// Pages beyond the bottom limit are not drawn even if they are in the window.
			if (top >= bottom) {
				break;
			}
		}
		canvas.restore();
	}

	/**
	 * Lays the cursor views out in content coordinates, spanning the visible area from scrollY,
	 * with the selected page's origin at the text inset and the page top.
	 */
	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mSelectionCursors != null) {
			int top = getVisiblePageTop(mSelectionPage);
			mSelectionCursors.setPdfToOwnerTranslate(0, 0);
			mSelectionCursors.layoutCursorViews(0, getScrollY(), r - l, getScrollY() + b - t, mBitmapPadding, top, true);
		}
	}

	/**
	 * Errors with code -984 are dropped without a message or redraw; any other error is shown and
	 * the view redrawn.
	 */
	public void onPageBitmapLoaded(Throwable error) {
		if (error != null) {
			if (!(error instanceof PDFError) || ((PDFError) error).errorCode() != -984) {
				Utils.showError(getContext(), error);
				invalidate();
			}
		} else {
			invalidate();
		}
	}

	/**
	 * Order matters: the page's new size and scroll correction come first, then the window is
	 * recomputed, and only then are highlights and the listener updated for the page.
	 */
	public void onPageTextLoaded(ReflowPage page, Throwable error) {
		Log.d(TAG, "onPageTextLoaded " + page.getPageNum());
		if (error != null) {
			Utils.showError(getContext(), error);
		} else {
			try {
				refreshPageSize(page);
				updateVisiblePages();
				visiblePageTextLoaded(page);
			} catch (PDFError pdfError) {
				Utils.showError(getContext(), pdfError);
			}
		}
	}

	/**
	 * Every scroll recomputes the window and loads whatever it now needs.
	 */
	@Override protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		updateVisiblePages();
		if (mOnScrollChangeListener != null) {
			mOnScrollChangeListener.onScrollChange(this, l, t, oldl, oldt);
		}
	}

	@Override public void onSelectionChanged() {
	}

	@Override public void onSelectionChangedByIme() {
	}

	/**
	 * The context menu is hidden while a cursor is dragged and shown again when the drag ends.
	 */
	@Override public void onSelectionModificationEnd() {
		setContextMenuVisibility(true);
	}

	@Override public void onSelectionModificationStart() {
		setContextMenuVisibility(false);
	}

	@Override public void onSelectionStart() {
	}

	/**
	 * Heights are redone when the width changes or a scroll is pending, because text layout
	 * depends on the width. The pending scroll runs only after heights are known, then is cleared.
	 */
	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateVisiblePages();
		if (mScrollToPageOnLayout >= 0 || w != oldw) {
			calculateHeights();
		}
		if (mScrollToPageOnLayout >= 0) {
			scrollToPage(mScrollToPageOnLayout);
			mScrollToPageOnLayout = -1;
		}
	}

	/**
	 * Selection cursors get the event first, with offsets turning view coordinates into page
	 * coordinates: minus the inset horizontally, scrollY minus the page top vertically. While a
	 * cursor is dragged, every event is consumed here.
	 */
	@Override public boolean onTouchEvent(MotionEvent event) {
		if (mSelectionCursors != null) {
			int top = getVisiblePageTop(mSelectionPage);
			mSelectionCursors.setPdfToOwnerTranslate(0, 0);
			if (mSelectionCursors.onTouchEvent(event, -mBitmapPadding, getScrollY() - (float) top, this, this, false, -1)) {
				return true;
			}
			if (mSelectionCursors.getDraggedCursorViewId() != -1) {
				return true;
			}
		}

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startNestedScroll(View.SCROLL_AXIS_NONE | View.SCROLL_AXIS_VERTICAL);
				mMotionOffset[0] = 0;
				mMotionOffset[1] = 0;
				break;

			// A second finger ends the vertical nested scroll so a pinch does not move the parent;
			// going back from two fingers to one starts it again.
			case MotionEvent.ACTION_POINTER_DOWN:
				stopNestedScroll();
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				stopNestedScroll();
				break;

			case MotionEvent.ACTION_POINTER_UP:
				if (event.getPointerCount() == 2) {
					startNestedScroll(View.SCROLL_AXIS_NONE | View.SCROLL_AXIS_VERTICAL);
				}
				break;
		}

		// The event is shifted by the accumulated nested-scroll offset so the detectors see steady
		// coordinates while the view moves in the window; the shift is undone before the event
		// goes to the base class.
		event.offsetLocation(mMotionOffset[0], mMotionOffset[1]);

		mScaleGestureDetector.onTouchEvent(event);
		// While a pinch is in progress the gesture detector gets no events, so no scroll, fling or
		// long press happens.
		if (mScaleGestureDetector.isInProgress()) {
			return true;
		}
		if (mGestureDetector.onTouchEvent(event)) {
			return true;
		}

		event.offsetLocation(-mMotionOffset[0], -mMotionOffset[1]);
		return super.onTouchEvent(event);
	}

	/**
	 * Creates one page per document page and resets the window. Only the margins are counted in
	 * mContentHeight here; page heights enter later through the deltas refreshPageSize adds. The
	 * window is refreshed only when pages exist, because updateVisiblePages calls back here when
	 * the list is empty.
	 */
	@Override public void reloadContent() {
		mPages.clear();
		mFirstVisiblePage = 0;
		mLastVisiblePage = 0;
		mFirstVisiblePageVOffset = 0;
		if (mDocument != null) {
			int pageCount = mDocument.pageCount();
			for (int i = 0; i < pageCount; ++i) {
				mPages.add(new ReflowPage(this, i));
			}
			mContentHeight = getPageMargin() * pageCount;
		}
		if (!mPages.isEmpty()) {
			updateVisiblePages();
		}
	}

	@Override public int renderedPagesCount() {
		return mLastVisiblePage - mFirstVisiblePage + 1;
	}

	@Override public void scaleTo(float scale) {
		setScale(scale);
	}

	@Override public void scrollTo(int pageNumber, PDFObjectIdentifier objId) {
		throw new UnsupportedOperationException();
	}

	@Override public void scrollTo(PDFDestination dest) {
		throw new UnsupportedOperationException();
	}

	@Override public void scrollToPage(int index) {
		scrollToPage(index, -1, getHeight() / 2);
	}

	/**
	 * A call before the view has a size is stored and replayed in onSizeChanged. Content shorter
	 * than the view always goes to the top. With charIndex, the line holding that character is
	 * placed at anchorY: page top 5000, line y 300 and anchor 600 give 4700. The target is then
	 * clamped to 0..range minus height.
	 */
	public void scrollToPage(int index, int charIndex, int anchorY) {
		if (getWidth() == 0 || getHeight() == 0) {
			// if called before layout
			mScrollToPageOnLayout = index;
			return;
		}
		if (mPages.isEmpty()) {
			return;
		}
		int range = computeVerticalScrollRange();
		if (range < getHeight()) {
			scrollTo(0, 0);
			return;
		}
		int x = getScrollX();
		int y = calcPageVOffset(index);
		if (charIndex >= 0 && index < mPages.size()) {
			PDFTextReflowPrint reflowPrint = mPages.get(index).mReflowPrint;
			int line = reflowPrint.getLineIndexByChar(charIndex);
			float lineY = reflowPrint.getLineY(line);
			Log.d(TAG, "line " + line + " " + lineY);
			y = (int) (y + (lineY - anchorY));
		}
		Log.d(TAG, "scrollToPage " + index + " " + y);
		int maxY = computeVerticalScrollRange() - getHeight();
		int minY = 0;
		if (maxY < 0) {
			maxY = getScrollY();
			minY = maxY;
		}
		scrollTo(x, Math.max(minY, Math.min(y, maxY)));
	}

	@Override public void setAnnotPropsProvider(DefaultAnnotationProperties.PropertiesProvider provider) {
		throw new UnsupportedOperationException();
	}

	@Override public void setContentInternal(PDFDocument document, int initialPage, int pageCount) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The index runs over all matches in the window; each page's count is subtracted until the
	 * page holding it is found. With counts 2 and 3, index 3 is match 1 of the second page. The
	 * match is selected in the page text so its quadrilaterals give a bounding box, moved by the
	 * page's view-relative top. A box fully above or below the view scrolls by the distance to the
	 * nearer edge; a partly visible box causes no scroll.
	 */
	@Override public void setCurrentHighlight(int current) {
		mCurrentHighlight = current;
		invalidate();
		// A negative index only redraws, with nothing current to scroll to.
		if (mCurrentHighlight < 0) {
			return;
		}
		int top = -mFirstVisiblePageVOffset - getPreloadedScrollHeight();
		for (int i = mFirstVisiblePage; i <= mLastVisiblePage; ++i) {
			ReflowPage page = mPages.get(i);
			if (current < page.getHighlightsCount()) {
				int startIndex = page.getHighlightOffset(current);
				page.mReflowText.setCursor(startIndex, false);
				page.mReflowText.setCursor(startIndex + mHighlightedText.length(), true);
				PDFRect boundingBox = new PDFRect();
				for (int j = 0; j < page.mReflowText.quadrilaterals(); ++j) {
					PDFQuadrilateral quad = page.mReflowText.getQuadrilateral(j);
					boundingBox.union(quad.getBoundingBox());
				}
				boundingBox.offset(0, (float) top);
				if (boundingBox.bottom() < 0) {
					scrollBy(0, (int) (boundingBox.bottom() + 0.5f));
				} else if (boundingBox.top() > getHeight()) {
					scrollBy(0, (int) (boundingBox.top() - getHeight() + 0.5f));
				}
				break;
			}
			top += page.getClampedHeight() + getPageMargin();
			current -= page.getHighlightsCount();
		}
	}

	@Override public void setNightMode(boolean nightMode) {
		if (mIsNightMode != nightMode) {
			mIsNightMode = nightMode;
			invalidate();
		}
	}

	public void setDocument(PDFDocument document) {
		mDocument = document;
		reloadContent();
	}

	/**
	 * The same non-null text is ignored and an empty string is treated as null. Only window pages
	 * are updated here; other pages get the text through visiblePageTextLoaded once their text is
	 * loaded or they enter the window.
	 */
	@Override public void setHighlightedText(String textToHighlight) {
		if (textToHighlight != null && textToHighlight.equals(mHighlightedText)) {
			return;
		}
		mHighlightedText = textToHighlight;
		if (mHighlightedText != null && mHighlightedText.length() == 0) {
			mHighlightedText = null;
		}
		for (int i = mFirstVisiblePage; i <= mLastVisiblePage; ++i) {
			ReflowPage page = mPages.get(i);
			page.updateHighlights(mHighlightedText);
		}
		invalidate();
	}

	public void setOnContextMenuListener(OnContextMenuListener listener) {
		mOnContextMenuListener = listener;
	}

	@Override public void setOnScrollChangeListener(OnScrollChangeListener listener) {
		mOnScrollChangeListener = listener;
	}

	@Override public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		throw new UnsupportedOperationException();
	}

	@Override public void setOnStateChangeListener(OnStateChangeListener listener) {
		throw new UnsupportedOperationException();
	}

	public void setOnTextLoadedListener(OnVisiblePageTextLoadedListener listener) {
		mOnVisiblePageTextLoadedListener = listener;
	}

	@Override public void setPageSizeProvider(PageSizeProvider pageSizeProvider) {
		throw new UnsupportedOperationException();
	}

	public void setScale(float scale) {
		setScale(scale, getHeight() / 2);
	}

	/**
	 * Ignores non-positive or unchanged scales and drops the selection. The anchor is the line at
	 * view y offset on the current page: with scrollY 4000, offset 600 and page top 3800,
	 * locationInPage is 800, and that line's first character is kept. After all pages are laid out
	 * again, scrollToPage places the same character's line back at offset.
	 */
	public void setScale(float scale, int offset) {
		if (scale > 0.f && mScale != scale) {
			endSelection();

			// With a scroll still pending, that page is the anchor, without a character, since no
			// layout exists yet.
			int pageNum = mScrollToPageOnLayout;
			int charIndex = -1;
			if (pageNum < 0) {
				pageNum = getCurrentPage();
				if (pageNum >= 0 && pageNum < mPages.size()) {
					int locationInPage = getScrollY() + offset - getVisiblePageTop(pageNum);
					PDFTextReflowPrint reflowPrint = mPages.get(pageNum).mReflowPrint;
					if (reflowPrint != null) {
						int line = reflowPrint.getLineIndexByOffset(locationInPage);
						charIndex = reflowPrint.getLineStart(line);
						Log.d(TAG, "setScale " + locationInPage + " " + line + " " + charIndex);
					}
				}
			}

			mScale = scale;
			calculateHeights();

			scrollToPage(pageNum, charIndex, offset);

			invalidate();
		}
	}

	@Override public void setScaleMode(ScaleMode scaleMode) {
		throw new UnsupportedOperationException();
	}

	@Override public void showEditedAnnotation() {
		throw new UnsupportedOperationException();
	}

	@Override public void showEditedAnnotationOnLayout() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Does nothing before the view has a size. The window starts half a view above scrollY and
	 * reaches two half views past the screen bottom. With pages of 1000, margin 20, view 1200 and
	 * scrollY 1500, the window is 900..3300: page 0 is first with offset 900 and page 3, spanning
	 * 3060..4060, is last.
	 */
	public void updateVisiblePages() {
		if (getWidth() == 0 || getHeight() == 0) {
			return;
		}
		if (mPages.isEmpty()) {
			mFirstVisiblePage = 0;
			mLastVisiblePage = 0;
			mFirstVisiblePageVOffset = 0;
			// With no pages the document may have just been set, so the pages are built again.
			reloadContent();
			return;
		}
		mFirstVisiblePageVOffset = 0;
		int oldFirstVisiblePage = mFirstVisiblePage;
		int oldLastVisiblePage = mLastVisiblePage;
		int preHeight = getPreloadedScrollHeight();
		int prepareHeight = getHeight() + 2 * preHeight;
		int y = 0;
		int oldScrollY = getScrollY();
		int scrollY = oldScrollY - preHeight;
		for (mFirstVisiblePage = 0; mFirstVisiblePage < mPages.size(); ++mFirstVisiblePage) {
			int delta = mPages.get(mFirstVisiblePage).getClampedHeight();
			if (y + delta > scrollY) {
				mFirstVisiblePageVOffset = scrollY - y;
				break;
			}
			y += delta + getPageMargin();
		}

		mLastVisiblePage = mFirstVisiblePage;
		while (mLastVisiblePage < mPages.size()) {
			y += mPages.get(mLastVisiblePage).getClampedHeight() + getPageMargin();
			loadPageText(mLastVisiblePage);
			if (y > scrollY + prepareHeight) {
				break;
			}
			++mLastVisiblePage;
		}

		// If the loop ran past the end, mLastVisiblePage equals the page count and is pulled back
		// to the last page.
		mLastVisiblePage = Math.min(mLastVisiblePage, mPages.size() - 1);
		// Also loads text for the page after the window; an index past the end is ignored by
		// loadPageText.
		loadPageText(mLastVisiblePage + 1);
		for (int i = mFirstVisiblePage - 1; i >= 0; --i) {
			if (i <= mFirstVisiblePage - PRELOADED_PREV_PAGES_TEXTS) {
				break;
			}
			loadPageText(i);
		}

		// Pages that left the window drop their bitmaps. mCurrentHighlight is relative to the
		// window's first page, so counts of pages that left at the top are subtracted and counts
		// of pages newly added at the top are added; with a first page of 2 matches dropped, index
		// 5 becomes 3.
		for (int i = oldFirstVisiblePage; i <= oldLastVisiblePage; ++i) {
			if (i < mFirstVisiblePage || i > mLastVisiblePage) {
				mPages.get(i).clearAllBitmaps();
			}
			if (i < mFirstVisiblePage) {
				mCurrentHighlight -= mPages.get(i).getHighlightsCount();
			}
		}
		for (int i = mFirstVisiblePage; i < oldFirstVisiblePage; ++i) {
			mCurrentHighlight += mPages.get(i).getHighlightsCount();
		}

		// Pages newly in the window are reported with their text ready, the current page first;
		// pages still loading text are reported later by onPageTextLoaded.
		int currentPage = getCurrentPage();
		if (currentPage >= 0 && currentPage < mPages.size()) {
			if (currentPage < oldFirstVisiblePage || currentPage > oldLastVisiblePage) {
				ReflowPage page = mPages.get(currentPage);
				if (!page.isLoadingText()) {
					visiblePageTextLoaded(page);
				}
			}
		}

		for (int i = mFirstVisiblePage; i <= mLastVisiblePage; ++i) {
			if (i >= oldFirstVisiblePage && i <= oldLastVisiblePage) {
				continue;
			}
			if (i == currentPage) {
				continue;
			}
			ReflowPage page = mPages.get(i);
			if (!page.isLoadingText()) {
				visiblePageTextLoaded(page);
			}
		}

		// Evicts from the front of the set, the pages whose text was loaded longest ago, until at
		// most TEXT_CACHE_SIZE remain.
		while (mPagesTextsCache.size() > TEXT_CACHE_SIZE) {
			Iterator<Integer> iterator = mPagesTextsCache.iterator();
			Integer pageNum = iterator.next();
			iterator.remove();
			if (pageNum >= 0 && pageNum < mPages.size()) {
				Log.d(TAG, "removing text " + pageNum);
				mPages.get(pageNum).clearText();
			}
		}
		// Bitmaps are requested last, once the window and heights are settled.
		loadVisibleBitmaps();
	}

	@Override public void updateWidgets(PDFFormField field, boolean onFocusOut) {
		throw new UnsupportedOperationException();
	}
}
