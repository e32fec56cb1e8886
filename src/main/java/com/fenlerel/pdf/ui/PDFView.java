package com.fenlerel.pdf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.fenlerel.pdf.PDFDestination;
import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFPage;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFQuadrilateral;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.PDFSize;
import com.fenlerel.pdf.PDFText;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.actions.PDFAction;
import com.fenlerel.pdf.actions.PDFActionGoTo;
import com.fenlerel.pdf.actions.PDFActionResetForm;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.CircleAnnotation;
import com.fenlerel.pdf.annotation.FreeTextAnnotation;
import com.fenlerel.pdf.annotation.InkAnnotation;
import com.fenlerel.pdf.annotation.LineAnnotation;
import com.fenlerel.pdf.annotation.SquareAnnotation;
import com.fenlerel.pdf.annotation.StampAnnotation;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.form.PDFChoiceField;
import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.form.PDFTextFormField;
import com.fenlerel.pdf.js.JSEngine;
import com.fenlerel.pdf.ui.annotation.editor.AnnotationEditorView;
import com.fenlerel.pdf.ui.annotation.editor.DrawNewLineEditor;
import com.fenlerel.pdf.ui.annotation.editor.FormEditor;
import com.fenlerel.pdf.ui.annotation.editor.FreeTextEditor;
import com.fenlerel.pdf.ui.annotation.editor.InkEditor;
import com.fenlerel.pdf.ui.annotation.editor.LineEditor;
import com.fenlerel.pdf.ui.annotation.editor.NewStampEditor;
import com.fenlerel.pdf.ui.annotation.editor.NewTextEditor;
import com.fenlerel.pdf.ui.annotation.editor.SquareResizeEditor;
import com.fenlerel.pdf.ui.annotation.editor.SquareShapeEditor;
import com.fenlerel.pdf.ui.annotation.editor.StampResizeEditor;

import java.util.ArrayList;
import java.util.List;

/**
 * The page viewer: the pages one below the other, each as wide as the scale mode makes it
 * ("scaled" units) times the zoom _scale (pixels). Only the pages near the screen are open, as
 * VisiblePages, whose bitmaps are rendered in the background: the whole page at up to fit scale,
 * and the part on screen when zoomed in further.
 */
public class PDFView extends BasePDFView
{
	/**
	 * Upper bound of the zoom _scale, which turns scaled units into pixels; setScale clamps to it.
	 */
	public static final float MAX_SCALE = 8;
	/**
	 * Size of a page until the document says it.
	 */
	static final float DEFAULT_PAGE_WIDTH = 612, DEFAULT_PAGE_HEIGHT = 792;

	PDFDocument _document;
	/**
	 * Pixels per scaled unit; 1 shows the pages at their fit scale.
	 */
	float _scale = 1;
	OnStateChangeListener _onStateChangeListener;
	/**
	 * One entry per shown page, in order: index i is document page _firstPageIndex + i.
	 */
	protected List<PdfViewPageInfo> _pages = new ArrayList<PdfViewPageInfo>();
	/**
	 * The opened pages, a run in page order; highlight numbers are counted along this list.
	 */
	protected List<VisiblePage> _visiblePages = new ArrayList<VisiblePage>();
	/**
	 * The document's index of the first page shown (_pages.get(0)).
	 */
	protected int _firstPageIndex;
	/**
	 * Top of the first visible page, in scaled units.
	 */
	protected float _firstVisiblePageVOffset;
	protected RectF _clipRect = new RectF();
	/**
	 * Counted over _visiblePages from the first, so it must shift whenever pages above it open or
	 * close.
	 */
	protected int mCurrentHighlight;
	protected float mLastDdrawnPageWidth;
	protected float mMaxPageHeight;
	protected float mMaxPageWidth;
	/**
	 * Scaled page heights plus one margin between each pair of pages; times _scale it is the
	 * vertical scroll range.
	 */
	protected float mTotalContentHeight;
	protected ScaleMode _scaleMode = ScaleMode.FIT_WIDTH;
	protected PageSizeProvider mPageSizeProvider;

	private String mHighlightedText;
	private boolean mNightMode;
	/**
	 * Page to scroll to once the view has a size; -1 means none.
	 */
	private int mScrollToPageOnLayout = -1;
	/**
	 * A destination waiting for its page to finish opening.
	 */
	private PDFDestination mScrollToDest;
	private TextSelectionView mTextSelection;
	private EditorState mEditorState = EditorState.CLOSED;
	private AnnotationEditorView mAnnotationEditor;
	private RequestedAnnotEditParams mRequestedEditParams;
	private String mAuthor;
	/**
	 * The button pressed on ACTION_DOWN, kept until its ACTION_UP or ACTION_CANCEL.
	 */
	private WidgetAnnotation mPressedButton;
	private JSEngine mJSEngine;
	private DefaultAnnotationProperties.PropertiesProvider mAnnotPropsProvider;
	private OnSizeChangedListener mOnSizeChangedListener;
	private OnScrollChangeListener mOnScrollChangeListener;
	private final int mPrimaryHighlightColor;
	private final int mSecondaryHighlightColor;
	private final Paint mPagePaint = new Paint();
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleGestureDetector;

	/**
	 * A page's size and its fit scale (scaled units per content unit) under the scale mode.
	 */
	public class PdfViewPageInfo implements PageInfo
	{
		public float contentWidth = DEFAULT_PAGE_WIDTH;
		public float contentHeight = DEFAULT_PAGE_HEIGHT;
		public float pageScale = 1;
		float mUserUnit = 1;

		/**
		 * While the provider gives no size (0 before layout), the real size is used, so pageScale
		 * never becomes 0.
		 */
		public void updateFitScale()
		{
			float maxWidth = mPageSizeProvider.getMaxPageWidth(PDFView.this);
			float maxHeight = mPageSizeProvider.getMaxPageHeight(PDFView.this);
			if (_scaleMode == ScaleMode.KEEP_SIZE || maxWidth <= 0 || maxHeight <= 0)
			{
				// Real size: a point is 1/72 inch.
				pageScale = mUserUnit * getResources().getDisplayMetrics().densityDpi / 72f;
				return;
			}
			// Example: a view 1080 wide and a page 612 wide give 1080 / 612 ≈ 1.76; FIT_INSIDE
			// with heights 1920 and 792 keeps min(1.76, 2.42) = 1.76.
			pageScale = maxWidth / contentWidth;
			if (_scaleMode == ScaleMode.FIT_INSIDE)
				pageScale = Math.min(pageScale, maxHeight / contentHeight);
		}

		@Override
		public float scaleFactor()
		{
			return pageScale;
		}

		@Override
		public float width()
		{
			return contentWidth;
		}

		@Override
		public float height()
		{
			return contentHeight;
		}

		@Override
		public float userUnit()
		{
			return mUserUnit;
		}

		@Override
		public float calcScaledWidth()
		{
			return contentWidth * pageScale;
		}

		@Override
		public float calcScaledHeight()
		{
			return contentHeight * pageScale;
		}

		@Override
		public float getScaledHeightPlusMargin()
		{
			// The step from one page's top to the next page's top.
			return calcScaledHeight() + getPageMargin();
		}
	}

	/**
	 * Pages as wide as the view, as high as the view for FIT_INSIDE.
	 */
	private final PageSizeProvider mViewPageSizeProvider = new PageSizeProvider()
	{
		@Override
		public int getMaxPageWidth(BasePDFView pdfView)
		{
			return pdfView.getWidth();
		}

		@Override
		public int getCurrentPaddingTop(BasePDFView pdfView)
		{
			return 0;
		}

		@Override
		public int getMaxPaddingTop(BasePDFView pdfView)
		{
			return 0;
		}

		@Override
		public int getMaxPaddingBottom(BasePDFView pdfView)
		{
			return 0;
		}

		@Override
		public int getMaxPageHeight(BasePDFView pdfView)
		{
			return pdfView.getHeight();
		}
	};

	public PDFView(Context context)
	{
		this(context, null, 0);
	}

	public PDFView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public PDFView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// A ViewGroup skips onDraw unless told otherwise, and the pages are drawn there.
		setWillNotDraw(false);
		setScroller(new PDFScroller(context));
		mPageSizeProvider = mViewPageSizeProvider;
		mPrimaryHighlightColor = getResources().getColor(R.color.pdf_view_highlight_primary);
		mSecondaryHighlightColor = getResources().getColor(R.color.pdf_view_highlight_secondary);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// A touch stops a running fling so the content stays under the finger.
				getScroller().forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				// The distances are how far the finger moved back, so adding them scrolls with the
				// finger, clamped to the content.
				scrollTo(clampScrollX(getScrollX() + Math.round(distanceX)), clampScrollY(getScrollY() + Math.round(distanceY)));
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				getScroller().startFling(velocityX, velocityY);
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e)
			{
				startSelection(e.getX(), e.getY());
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				// Any tap dismisses the text selection first; a tap on an annotation is not passed
				// on as a click of the view.
				endSelection();
				if (onTapAnnotation(e.getX(), e.getY()))
					return true;
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				// Zooms in twice, or back to the fit scale.
				setScale(_scale < 1.5f ? 2 * _scale : 1, e.getX(), e.getY());
				return true;
			}
		});
		mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				// The factor is the change since the last event, so the zoom is multiplied step by
				// step.
				setScale(_scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	protected PdfViewPageInfo createPdfViewPageInfo()
	{
		return new PdfViewPageInfo();
	}

	protected VisiblePage createVisiblePage(int pageNumber)
	{
		VisiblePage page = new VisiblePage(this, pageNumber);
		page.openPage();
		return page;
	}

	@Override
	protected void setContentInternal(PDFDocument document, int from, int count)
	{
		// Old pages stop their background work before the lists are dropped.
		endSelection();
		for (VisiblePage page : _visiblePages)
			page.cancelOperations();
		_visiblePages.clear();
		_pages.clear();
		_document = document;
		_firstPageIndex = from;
		mCurrentHighlight = 0;
		if (document != null)
		{
			// The sizes are read at once, so that the pages are where they will stay.
			document.onLock(0);
			// The unlock is in finally, so it runs even when opening a page throws.
			try
			{
				for (int i = 0; i < count; i++)
				{
					PdfViewPageInfo info = createPdfViewPageInfo();
					PDFPage page = new PDFPage(document);
					page.open(from + i);
					PDFSize size = page.getContentSize();
					// A size of 0 or less keeps the default 612 x 792, so the page still takes
					// room.
					if (size.width > 0 && size.height > 0)
					{
						info.contentWidth = size.width;
						info.contentHeight = size.height;
					}
					// A user unit of 0 or less counts as 1.
					info.mUserUnit = page.getUserUnit() > 0 ? page.getUserUnit() : 1;
					_pages.add(info);
				}
			}
			finally
			{
				document.onUnlock(0);
			}
		}
		// Layout comes first: updateRenderedPages reads the new scaled heights.
		updateLayout();
		scrollTo(0, 0);
		updateRenderedPages(_scale, 0);
		invalidate();
	}

	@Override
	public void reloadContent()
	{
		for (VisiblePage page : _visiblePages)
			page.reloadContentFull();
		invalidate();
	}

	@Override
	public PDFDocument getDocument()
	{
		return _document;
	}

	protected void updateContentSize(float width, float height)
	{
		// A margin only between pages. Example: two pages 1400 high with margin 20 give 2820.
		if (mTotalContentHeight > 0)
			mTotalContentHeight += getPageMargin();
		mTotalContentHeight += height;
		mMaxPageHeight = Math.max(mMaxPageHeight, height);
		mMaxPageWidth = Math.max(mMaxPageWidth, width);
	}

	protected void updateLayout()
	{
		mTotalContentHeight = 0;
		mMaxPageHeight = 0;
		mMaxPageWidth = 0;
		for (PdfViewPageInfo info : _pages)
		{
			info.updateFitScale();
			updateContentSize(info.calcScaledWidth(), info.calcScaledHeight());
		}
		// Taken after the heights change, since the offset is their sum.
		_firstVisiblePageVOffset = _visiblePages.isEmpty() ? 0 : getVisiblePageVOffset(_visiblePages.get(0));
	}

	/**
	 * Top of a page in scaled units.
	 */
	private float pageVOffset(int pageNo)
	{
		float offset = 0;
		// Pages outside _pages add nothing: a page before the first is at 0.
		for (int i = 0; i < pageNo - _firstPageIndex && i < _pages.size(); i++)
			offset += _pages.get(i).getScaledHeightPlusMargin();
		return offset;
	}

	/**
	 * Left of a page in scaled units: pages narrower than the content are centred.
	 */
	private float pageHOffset(int pageNo)
	{
		PageInfo info = getPageInfo(pageNo);
		if (info == null)
			return 0;
		// In scaled units; a view wider than every page centres them in the view. Example: a view
		// of 1080 px at zoom 0.5 is 2160 units, so a page 1000 wide sits at 580.
		float contentWidth = Math.max(mMaxPageWidth, getWidth() / _scale);
		return Math.max(0, (contentWidth - info.calcScaledWidth()) / 2);
	}

	public float getVisiblePageVOffset(VisiblePage visiblePage)
	{
		return pageVOffset(visiblePage.getPageNumber());
	}

	public float getVisiblePageHOffset(VisiblePage visiblePage)
	{
		return pageHOffset(visiblePage.getPageNumber());
	}

	@Override
	public PageInfo getPageInfo(int pageNo)
	{
		int index = pageNo - _firstPageIndex;
		return index >= 0 && index < _pages.size() ? _pages.get(index) : null;
	}

	@Override
	public float getPageTopPos(int pageNo)
	{
		// Scaled units times _scale give content pixels, the space of getScrollY().
		return pageVOffset(pageNo) * _scale;
	}

	@Override
	public float getPageBottomPos(int pageNo)
	{
		PageInfo info = getPageInfo(pageNo);
		return (pageVOffset(pageNo) + (info != null ? info.calcScaledHeight() : 0)) * _scale;
	}

	@Override
	public float getPageLeftPos(int pageNo)
	{
		return pageHOffset(pageNo) * _scale;
	}

	@Override
	public float getPageRightPos(int pageNo)
	{
		PageInfo info = getPageInfo(pageNo);
		return (pageHOffset(pageNo) + (info != null ? info.calcScaledWidth() : 0)) * _scale;
	}

	@Override
	public float getFitWidthScale(int pageNo)
	{
		PageInfo info = getPageInfo(pageNo);
		if (info == null || info.calcScaledWidth() <= 0)
			return 1;
		// The zoom at which the page fills the provider's width.
		return mPageSizeProvider.getMaxPageWidth(this) / info.calcScaledWidth();
	}

	@Override
	public float getFitPageScale(int pageNo)
	{
		PageInfo info = getPageInfo(pageNo);
		if (info == null || info.calcScaledHeight() <= 0)
			return 1;
		return Math.min(getFitWidthScale(pageNo), mPageSizeProvider.getMaxPageHeight(this) / info.calcScaledHeight());
	}

	@Override
	protected int computeVerticalScrollRange()
	{
		// Adding 0.5 rounds to the nearest pixel: 2820.4 gives 2820.
		return (int) (mTotalContentHeight * _scale + 0.5);
	}

	@Override
	protected int computeHorizontalScrollRange()
	{
		return (int) (mMaxPageWidth * _scale + 0.5);
	}

	int clampScrollX(int x)
	{
		// When the content is smaller than the view the upper bound is negative, and the max pins
		// the scroll to 0.
		return Math.max(0, Math.min(x, computeHorizontalScrollRange() - getWidth()));
	}

	int clampScrollY(int y)
	{
		return Math.max(0, Math.min(y, computeVerticalScrollRange() - getHeight()));
	}

	/**
	 * Keeps open the pages that reach into the screen or half a screen above or below it.
	 */
	protected void updateRenderedPages(float scale, float dy)
	{
		// No page can be chosen before layout gives the view a height.
		if (_pages.isEmpty() || getHeight() == 0)
			return;
		// Half a screen each way: with a height of 1920 and scrollY 5000, pages touching 4040 to
		// 7880 stay open.
		float preload = getHeight() / 2f;
		float top = getScrollY() - preload, bottom = getScrollY() + getHeight() + preload;
		int first = -1, last = -1;
		float pageTop = 0;
		for (int i = 0; i < _pages.size(); i++)
		{
			// The same sums as pageVOffset, but in pixels at the given scale.
			float pageBottom = pageTop + _pages.get(i).calcScaledHeight() * scale;
			if (pageBottom >= top && pageTop <= bottom)
			{
				if (first < 0)
					first = i;
				last = i;
			}
			pageTop = pageBottom + getPageMargin() * scale;
		}
		// Scrolled past every page: the last stays open, so the list is never empty and
		// pages.get(0) below holds.
		if (first < 0)
			first = last = _pages.size() - 1;
		List<VisiblePage> pages = new ArrayList<VisiblePage>();
		for (int i = first; i <= last; i++)
		{
			// Open pages are reused; only new ones are created.
			VisiblePage page = getVisiblePageByPageNumber(_firstPageIndex + i);
			pages.add(page != null ? page : createVisiblePage(_firstPageIndex + i));
		}
		for (VisiblePage page : _visiblePages)
		{
			if (pages.contains(page))
				continue;
			// The current highlight counts from the first rendered page.
			if (page.getPageNumber() < _firstPageIndex + first)
				mCurrentHighlight -= page.getHighlightsCount();
			// A selection cannot outlive its page.
			if (mTextSelection != null && mTextSelection.getPage() == page)
				endSelection();
			page.cancelOperations();
			if (_onStateChangeListener != null)
				_onStateChangeListener.onPageUnloaded(this, page.getPageNumber());
		}
		_visiblePages = pages;
		_firstVisiblePageVOffset = getVisiblePageVOffset(pages.get(0));
	}

	public VisiblePage getVisiblePageByPageNumber(int pageNo)
	{
		for (VisiblePage page : _visiblePages)
			if (page.getPageNumber() == pageNo)
				return page;
		return null;
	}

	/**
	 * The rendered page under a point of the view, or null.
	 */
	public VisiblePage findVisiblePageByPoint(float x, float y)
	{
		// Converted to content pixels, the space of the pages' left and top.
		x += getScrollX();
		y += getScrollY();
		for (VisiblePage page : _visiblePages)
		{
			if (x >= page.getLeft() && x < page.getLeft() + page.getScaledWidth() && y >= page.getTop()
					&& y < page.getTop() + page.getScaledHeight())
				return page;
		}
		return null;
	}

	@Override
	public int firstVisiblePage()
	{
		// The first page whose bottom is below the view's top edge; past the end, the last page.
		for (int i = 0; i < _pages.size(); i++)
			if (getPageBottomPos(_firstPageIndex + i) > getScrollY())
				return _firstPageIndex + i;
		return _firstPageIndex + Math.max(0, _pages.size() - 1);
	}

	/**
	 * The page that holds the view's vertical centre, looking from the given page on; a centre in
	 * the margin between two pages counts for the lower one.
	 */
	protected int currentPage(int fromPage)
	{
		// Example: pages 1000 high with margin 20, scrollY 900 and height 800 put the centre at
		// 1300, on page 1 (bottom 2020); a centre at 1010, in the margin, also gives page 1.
		float centre = getScrollY() + getHeight() / 2f;
		int last = _firstPageIndex + _pages.size() - 1;
		for (int page = fromPage; page < last; page++)
			if (getPageBottomPos(page) >= centre)
				return page;
		// Never earlier than fromPage.
		return Math.max(fromPage, last);
	}

	@Override
	public int currentPage()
	{
		return currentPage(firstVisiblePage());
	}

	@Override
	public int renderedPagesCount()
	{
		return _visiblePages.size();
	}

	@Override
	public int firstRenderedPage()
	{
		return _visiblePages.isEmpty() ? _firstPageIndex : _visiblePages.get(0).getPageNumber();
	}

	@Override
	public float getScale()
	{
		return _scale;
	}

	/**
	 * Smallest zoom: the current page whole on the screen (or the fit scale if that is smaller).
	 */
	private float getMinScale()
	{
		// Example: a fit-page scale of 0.6 allows zooming out to 0.6; one of 1.3 still stops at 1.
		return Math.min(1, getFitPageScale(currentPage()));
	}

	@Override
	public void scaleTo(float scale)
	{
		setScale(scale, getWidth() / 2f, getHeight() / 2f);
	}

	/**
	 * Zooms within the limits, keeping the content under (focusX, focusY) of the view in place.
	 */
	void setScale(float scale, float focusX, float focusY)
	{
		// The result lies between getMinScale(), at most 1, and MAX_SCALE.
		scale = Math.max(getMinScale(), Math.min(scale, MAX_SCALE));
		if (scale == _scale)
			return;
		// The content point under the focus, taken at the old zoom. Example: scrollY 1000, focusY
		// 500, zoom 1 to 2: y = 1500 and the new scrollY is 2 * 1500 - 500 = 2500.
		float x = (getScrollX() + focusX) / _scale, y = (getScrollY() + focusY) / _scale;
		_scale = scale;
		scrollTo(clampScrollX(Math.round(x * scale - focusX)), clampScrollY(Math.round(y * scale - focusY)));
		updateRenderedPages(_scale, 0);
		// A new layout moves the selection and editor overlays to the new zoom.
		requestLayout();
		invalidate();
	}

	@Override
	public void setScaleMode(ScaleMode mode)
	{
		// Taken before the layout changes, so the view stays on the same page; the zoom returns to
		// the new fit.
		int page = currentPage();
		_scaleMode = mode;
		_scale = 1;
		updateLayout();
		scrollToPage(page);
		updateRenderedPages(_scale, 0);
		invalidate();
	}

	@Override
	public void scrollToPage(int pageNo)
	{
		getScroller().forceFinished(true);
		// Before the first layout positions are unknown; onSizeChanged makes the scroll.
		if (getWidth() == 0 || getHeight() == 0)
		{
			mScrollToPageOnLayout = pageNo;
			return;
		}
		// The horizontal scroll is kept, only clamped.
		scrollTo(clampScrollX(getScrollX()), clampScrollY(Math.round(getPageTopPos(pageNo))));
	}

	@Override
	public void scrollTo(PDFDestination dest)
	{
		scrollToPage(dest.getPage());
		VisiblePage page = getVisiblePageByPageNumber(dest.getPage());
		// A page still opening takes the destination once it is open (onOpenPageFinished).
		mScrollToDest = page != null && !page.isInitialized() ? dest : null;
		if (page != null && page.isInitialized() && dest.hasTop())
		{
			// A destination without a left keeps the horizontal scroll.
			PDFPoint point = new PDFPoint(dest.hasLeft() ? dest.getLeft() : 0, dest.getTop());
			// Turns the destination's page-space point into the pixels of the scroll position.
			point.convert(page.makeTransformMatrix(-page.getLeft(), -page.getTop()));
			scrollTo(clampScrollX(dest.hasLeft() ? Math.round(point.x) : getScrollX()), clampScrollY(Math.round(point.y)));
		}
	}

	@Override
	public void scrollTo(int pageNo, PDFObjectIdentifier flowElementId)
	{
		scrollToPage(pageNo);
		VisiblePage page = getVisiblePageByPageNumber(pageNo);
		// Found only on an opened, initialized page; otherwise the view just goes to the page.
		Annotation annotation = page != null && page.isInitialized() ? page.page().getAnnotationById(flowElementId) : null;
		if (annotation != null)
			scrollTo(pageNo, annotation.getBoundingBox(0), false);
	}

	protected void scrollTo(int pageIndex, PDFRect r)
	{
		scrollTo(pageIndex, r, true);
	}

	/**
	 * Brings a rectangle of the page (in page space) on screen, centred, unless it already is.
	 */
	protected void scrollTo(int pageIndex, PDFRect r, boolean animate)
	{
		VisiblePage page = getVisiblePageByPageNumber(pageIndex);
		if (page == null || !page.isInitialized())
		{
			scrollToPage(pageIndex);
			return;
		}
		// A copy, so the caller's rectangle is not converted in place.
		PDFRect rect = new PDFRect(r.left(), r.bottom(), r.right(), r.top());
		rect.convert(page.makeTransformMatrix(-page.getLeft(), -page.getTop()));
		// In view coordinates bottom() is the upper edge.
		int x = getScrollX(), y = getScrollY();
		// Moves only along an axis where the rectangle leaves the screen, and then centres it.
		// Example: a rectangle from 100 to 300 in a view 1080 wide gives round((400 - 1080) / 2) =
		// -340, clamped to 0.
		if (rect.left() < x || rect.right() > x + getWidth())
			x = clampScrollX(Math.round((rect.left() + rect.right() - getWidth()) / 2));
		if (rect.bottom() < y || rect.top() > y + getHeight())
			y = clampScrollY(Math.round((rect.bottom() + rect.top() - getHeight()) / 2));
		if (animate)
			getScroller().startScrollTo(x, y, 250);
		else
			scrollTo(x, y);
	}

	@Override
	public void setCurrentHighlight(int no)
	{
		setCurrentHighlight(no, true);
	}

	/**
	 * Highlights are numbered over the rendered pages in page order, and on each page in text
	 * order; scrollTo brings the current one on screen.
	 */
	public void setCurrentHighlight(int no, boolean scrollTo)
	{
		// Stored even when out of range or without a search text; drawing reads it.
		mCurrentHighlight = no;
		invalidate();
		if (no < 0 || mHighlightedText == null)
			return;
		for (VisiblePage page : _visiblePages)
		{
			// Walks the pages subtracting their counts: with counts 3 and 5, highlight 4 is the
			// second match on the second page.
			if (no < page.getHighlightsCount())
			{
				if (scrollTo)
				{
					PDFText text = page.getText();
					int offset = page.getHighlightOffset(no);
					// The cursor selects exactly the match, from its offset for the search text's
					// length; its quadrilaterals make the box.
					text.setCursor(offset, false);
					text.setCursor(offset + mHighlightedText.length(), true);
					PDFRect box = new PDFRect();
					for (int i = 0; i < text.quadrilaterals(); i++)
						box.union(text.getQuadrilateral(i).getBoundingBox());
					scrollTo(page.getPageNumber(), box);
				}
				return;
			}
			no -= page.getHighlightsCount();
		}
	}

	@Override
	public int currentHighlight()
	{
		return mCurrentHighlight;
	}

	@Override
	public int currentHighlightPage()
	{
		// The same walk as setCurrentHighlight; with no search text or no match on the rendered
		// pages, the current page.
		int no = mCurrentHighlight;
		if (no >= 0 && mHighlightedText != null)
		{
			for (VisiblePage page : _visiblePages)
			{
				if (no < page.getHighlightsCount())
					return page.getPageNumber();
				no -= page.getHighlightsCount();
			}
		}
		return currentPage();
	}

	@Override
	public int getHighlightsCount()
	{
		int count = 0;
		for (VisiblePage page : _visiblePages)
			count += page.getHighlightsCount();
		return count;
	}

	@Override
	public int getPageHighlightsCount(int pageNo)
	{
		VisiblePage page = getVisiblePageByPageNumber(pageNo);
		return page != null ? page.getHighlightsCount() : 0;
	}

	@Override
	public void setHighlightedText(String text)
	{
		// An empty search counts as none, so no page looks for an empty match.
		if (text != null && text.length() == 0)
			text = null;
		mHighlightedText = text;
		for (VisiblePage page : _visiblePages)
			page.updateHighlights(text);
		invalidate();
	}

	@Override
	public String getHighlightedText()
	{
		return mHighlightedText;
	}

	public int getPrimaryHighlightColor()
	{
		return mPrimaryHighlightColor;
	}

	public int getSecondaryHighlightColor()
	{
		return mSecondaryHighlightColor;
	}

	/**
	 * The average height of the page's text lines, in page units.
	 */
	@Override
	public TextStats getTextStats(int pageNo)
	{
		VisiblePage page = getVisiblePageByPageNumber(pageNo);
		if (page == null || !page.hasText())
			return null;
		PDFText text = page.getText();
		TextStats stats = new TextStats();
		int lines = 0;
		PDFQuadrilateral quad;
		// Null ends the lines; with no lines the average stays 0.
		while ((quad = text.getLineQuadrilateral(lines)) != null)
		{
			stats.mAvgTextHeight += quad.getBoundingBox().height();
			lines++;
		}
		if (lines > 0)
			stats.mAvgTextHeight /= lines;
		return stats;
	}

	void onOpenPageFinished(VisiblePage page, Throwable error)
	{
		if (error != null)
		{
			// A failed page is reported only; no redraw and no pending destination.
			if (_onStateChangeListener != null)
				_onStateChangeListener.onPageLoadFailed(this, page.getPageNumber(), error);
			return;
		}
		invalidate();
		// A destination waits only for its own page.
		if (mScrollToDest != null && mScrollToDest.getPage() == page.getPageNumber())
			scrollTo(mScrollToDest);
		if (_onStateChangeListener != null)
			_onStateChangeListener.onPageLoaded(this, page.getPageNumber());
	}

	void onLoadTextFinished(VisiblePage page, Throwable error)
	{
		if (error != null)
		{
			if (_onStateChangeListener != null)
				_onStateChangeListener.onContentLoadError(this, page.getPageNumber(), error);
			return;
		}
		// The current highlight counts from the first rendered page: a page that comes in above
		// it moves it on by its own highlights.
		int highlightPage = currentHighlightPage();
		page.updateHighlights(mHighlightedText);
		// Only a page above the current highlight's page shifts the number.
		if (mHighlightedText != null && page.getPageNumber() < highlightPage)
			mCurrentHighlight += page.getHighlightsCount();
		invalidate();
		if (_onStateChangeListener != null)
			_onStateChangeListener.onPageTextLoaded(this, page.getPageNumber());
	}

	void onLoadPageBitmapFinished(VisiblePage page, Throwable error)
	{
		if (error != null && _onStateChangeListener != null)
			_onStateChangeListener.onContentLoadError(this, page.getPageNumber(), error);
		invalidate();
	}

	void drawPageBackground(VisiblePage page, Canvas canvas, boolean night)
	{
		mPagePaint.setColor(night ? 0xFF000000 : 0xFFFFFFFF);
		canvas.drawRect(0, 0, page.getScaledWidth(), page.getScaledHeight(), mPagePaint);
	}

	/**
	 * The whole page, at the zoom or at fit scale if zoomed in further.
	 */
	void loadBackground(VisiblePage page)
	{
		// No second load while one runs; a loaded bitmap is kept until it is dirty.
		if (!page.isInitialized() || page.isLoadingBitmap() || (page.getBitmap() != null && !page.isDirty()))
			return;
		PageInfo info = getPageInfo(page.getPageNumber());
		// Capped at the fit scale: at zoom 3 a page of 1080 x 1400 scaled units renders at 1080 x
		// 1400, at 0.5 at 540 x 700.
		int width = Math.round(info.calcScaledWidth() * Math.min(_scale, 1));
		int height = Math.round(info.calcScaledHeight() * Math.min(_scale, 1));
		if (width > 0 && height > 0)
			page.loadBitmap(0, 0, width, height, width, height, VisiblePage.PageLayer.Content);
	}

	/**
	 * The part of the page on screen at the zoom, for the page at (offX, offY) pixels of the
	 * content: its content when the whole-page bitmap is of another scale, its annotations.
	 */
	void loadFragment(VisiblePage page, int offX, int offY, VisiblePage.PageLayer layer)
	{
		if (!page.isInitialized() || page.isLoadingBitmap() || page.getBitmap() == null)
			return;
		int pageWidth = page.getScaledWidth(), pageHeight = page.getScaledHeight();
		// The screen in the page's own pixels: the scroll minus the page's place in the content.
		Rect part = new Rect(getScrollX() - offX, getScrollY() - offY, getScrollX() - offX + getWidth(), getScrollY() - offY + getHeight());
		// intersect clips part to the page in place and is false when the two do not overlap.
		if (!part.intersect(0, 0, pageWidth, pageHeight))
			return;
		VisiblePage.Fragment fragment;
		if (layer == VisiblePage.PageLayer.Content)
		{
			// A whole-page bitmap already as wide as the page on screen needs no fragment.
			if (page.getBitmap().getWidth() == pageWidth)
				return;
			fragment = page.getBackgroundFragment();
		}
		else
		{
			// A page without annotations needs no annotation layer.
			if (page.page().getAnnotationsCount() == 0)
				return;
			fragment = page.getAnnotationsFragment();
		}
		// The same area at the same page size is not rendered again unless it is dirty.
		if (fragment != null && !fragment.isDirty() && fragment.isSameFragment(pageWidth, pageHeight, part.left, part.top, part.width(), part.height()))
			return;
		page.loadBitmap(part.left, part.top, part.width(), part.height(), pageWidth, pageHeight, layer);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Each page gets the highlight number relative to itself; the subtraction at the end of
		// the loop keeps it so.
		int remainingHighlights = mCurrentHighlight;
		_clipRect.set(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
		drawViewBackground(canvas, _clipRect);
		for (VisiblePage page : _visiblePages)
		{
			int left = page.getLeft(), top = page.getTop();
			// Pages draw in their own coordinates: canvas and clip rect move to the page and back,
			// so the next page starts from content coordinates.
			canvas.save();
			canvas.translate(left, top);
			_clipRect.offset(-left, -top);
			page.draw(canvas, remainingHighlights, _clipRect);
			_clipRect.offset(left, top);
			canvas.restore();
			if (page.getWidth() > 0)
				mLastDdrawnPageWidth = page.getScaledWidth();
			remainingHighlights -= page.getHighlightsCount();
			// Loads start after drawing; the frame shows what is ready and a finished bitmap
			// brings a redraw.
			loadBackground(page);
			loadFragment(page, left, top, VisiblePage.PageLayer.Annotations);
			loadFragment(page, left, top, VisiblePage.PageLayer.Content);
		}
		if (mTextSelection != null)
			mTextSelection.draw(canvas, _clipRect);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (mTextSelection != null)
			mTextSelection.layout();
		if (mAnnotationEditor != null)
		{
			// measured so that its own layout runs again when it asks for it
			mAnnotationEditor.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
			// The editor covers exactly the visible area, so it moves with the scroll;
			// onScrollChanged asks for the layout.
			mAnnotationEditor.layout(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// A new size changes the fit scales, so layout comes before any scroll is clamped.
		updateLayout();
		// A scroll asked for before the view had a size runs now, once.
		if (mScrollToPageOnLayout >= 0)
		{
			int page = mScrollToPageOnLayout;
			mScrollToPageOnLayout = -1;
			scrollToPage(page);
		}
		else
		{
			scrollTo(clampScrollX(getScrollX()), clampScrollY(getScrollY()));
		}
		updateRenderedPages(_scale, 0);
		if (mOnSizeChangedListener != null)
			mOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		updateRenderedPages(_scale, t - oldt);
		// The overlays are laid out at the scroll position and follow it.
		if (mTextSelection != null || mAnnotationEditor != null)
			requestLayout();
		if (mOnScrollChangeListener != null)
			mOnScrollChangeListener.onScrollChange(this, l, t, oldl, oldt);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Order: the selection handles first, then buttons, then the pinch, then the other
		// gestures; during a pinch no scroll or tap is detected.
		if (mTextSelection != null && mTextSelection.onTouchEvent(event))
			return true;
		if (onButtonTouch(event))
			return true;
		mScaleGestureDetector.onTouchEvent(event);
		if (mScaleGestureDetector.isInProgress())
			return true;
		mGestureDetector.onTouchEvent(event);
		// Touches are always taken, so the detectors see each whole gesture.
		return true;
	}

	/**
	 * Selects the word at a point of the view and shows the selection's handles and menu.
	 */
	void startSelection(float x, float y)
	{
		endSelection();
		mTextSelection = TextSelectionView.selectWord(this, findVisiblePageByPoint(x, y), x, y);
		// On null nothing is shown and no listener is told.
		if (mTextSelection == null)
			return;
		if (_onStateChangeListener != null)
			_onStateChangeListener.onTextSelectionStart();
		mTextSelection.layout();
		mTextSelection.showContextMenu(true);
		requestLayout();
		invalidate();
	}

	@Override
	public void endSelection()
	{
		if (mTextSelection == null)
			return;
		mTextSelection.remove();
		mTextSelection = null;
		if (_onStateChangeListener != null)
			_onStateChangeListener.onTextSelectionDismiss();
		requestLayout();
		invalidate();
	}

	@Override
	public TextSelectionView getTextSelectionView()
	{
		return mTextSelection;
	}

	@Override
	public boolean onBackPressed()
	{
		// The editor closes first, committing; then the selection; false leaves the key to the
		// host.
		if (mAnnotationEditor != null)
		{
			closeAnnotationEditor(true);
			return true;
		}
		if (mTextSelection == null)
			return false;
		endSelection();
		return true;
	}

	@Override
	public void setNightMode(boolean nightMode)
	{
		mNightMode = nightMode;
		invalidate();
	}

	@Override
	public boolean isNightMode()
	{
		return mNightMode;
	}

	@Override
	public void setOnStateChangeListener(OnStateChangeListener l)
	{
		_onStateChangeListener = l;
	}

	public OnStateChangeListener getOnSateChangeListener()
	{
		return _onStateChangeListener;
	}

	@Override
	public void setOnSizeChangedListener(OnSizeChangedListener l)
	{
		mOnSizeChangedListener = l;
	}

	@Override
	public void setOnScrollChangeListener(OnScrollChangeListener l)
	{
		mOnScrollChangeListener = l;
	}

	@Override
	public void setAnnotPropsProvider(DefaultAnnotationProperties.PropertiesProvider annotProps)
	{
		mAnnotPropsProvider = annotProps;
	}

	@Override
	public DefaultAnnotationProperties getAnnotProps()
	{
		if (mAnnotPropsProvider != null)
			return mAnnotPropsProvider.getAnnotProps();
		DocumentActivity host = Utils.getDocumentActivity(getContext());
		return host != null ? host.getDefaultAnnotProps() : null;
	}

	@Override
	public void setPageSizeProvider(PageSizeProvider provider)
	{
		// Null restores the view's own provider; the fit scales change, so the layout is redone.
		mPageSizeProvider = provider != null ? provider : mViewPageSizeProvider;
		updateLayout();
		invalidate();
	}

	@Override
	public PageSizeProvider getPageSizeProvider()
	{
		return mPageSizeProvider;
	}

	@Override
	public void attachJSEngine(JSEngine jsEngine)
	{
		mJSEngine = jsEngine;
	}

	@Override
	public void updateWidgets(PDFFormField formField, boolean keepFocus)
	{
		for (VisiblePage page : _visiblePages)
			page.updateWidgets(formField, false);
	}

	@Override
	public AnnotationEditorView getAnnotationEditor()
	{
		return mAnnotationEditor;
	}

	@Override
	public EditorState getEditorState()
	{
		return mEditorState;
	}

	public void setEditorState(EditorState state)
	{
		EditorState old = mEditorState;
		mEditorState = state;
		// The listener hears only real changes.
		if (_onStateChangeListener != null && old != state)
			_onStateChangeListener.onStateChanged(old, state);
	}

	// Annotation editing: an editor view over the visible area, chosen by the annotation's class.

	public String getAuthor()
	{
		return mAuthor;
	}

	/** The editor that places a new annotation of the class. */
	protected AnnotationEditorView createEditor(Class<? extends Annotation> type)
	{
		// isAssignableFrom gives subclasses their base type's editor; checked in order, first
		// match wins, and any other type gets NewTextEditor.
		if (FreeTextAnnotation.class.isAssignableFrom(type))
			return new FreeTextEditor(this);
		if (SquareAnnotation.class.isAssignableFrom(type) || CircleAnnotation.class.isAssignableFrom(type))
			return new SquareShapeEditor(this);
		if (LineAnnotation.class.isAssignableFrom(type))
			return new DrawNewLineEditor(this);
		if (InkAnnotation.class.isAssignableFrom(type))
			return new InkEditor(this);
		if (StampAnnotation.class.isAssignableFrom(type))
			return new NewStampEditor(this);
		return new NewTextEditor(this);
	}

	/** The editor of an annotation that is on a page. */
	protected AnnotationEditorView editorOf(Annotation annot)
	{
		// Checked in order; unlisted types get the plain AnnotationEditorView.
		if (annot instanceof WidgetAnnotation)
			return new FormEditor(this);
		if (annot instanceof FreeTextAnnotation)
			return new FreeTextEditor(this);
		if (annot instanceof LineAnnotation)
			return new LineEditor(this);
		if (annot instanceof StampAnnotation)
			return new StampResizeEditor(this);
		if (annot instanceof SquareAnnotation || annot instanceof CircleAnnotation || annot instanceof InkAnnotation)
			return new SquareResizeEditor(this);
		return new AnnotationEditorView(this);
	}

	private void openEditor(AnnotationEditorView editor)
	{
		// Opening an editor ends the text selection; callers close any earlier editor first.
		endSelection();
		mAnnotationEditor = editor;
		addView(editor);
		editor.requestFocus();
		requestLayout();
	}

	/** The annotation at a point of the view, the last drawn first, or null. */
	private Annotation findAnnotationByPoint(VisiblePage page, float x, float y)
	{
		if (page == null || !page.isInitialized())
			return null;
		PDFPoint point = new PDFPoint(x, y);
		// From view to page space, where each box has bottom() at most top().
		page.deviceToUserPoint(point);
		PDFPage pdfPage = page.page();
		// From the last annotation down, so the topmost drawn wins where boxes overlap; hidden
		// ones are skipped.
		for (int i = pdfPage.getAnnotationsCount() - 1; i >= 0; i--)
		{
			Annotation annot = pdfPage.getAnnotation(i);
			PDFRect box = annot.getBoundingBox(0);
			if (annot.isVisible() && point.x >= box.left() && point.x <= box.right() && point.y >= box.bottom()
					&& point.y <= box.top())
				return annot;
		}
		return null;
	}

	/** A tap on an annotation asks to edit it; the host may take the click instead. */
	boolean onTapAnnotation(float x, float y)
	{
		VisiblePage page = findVisiblePageByPoint(x, y);
		Annotation annot = findAnnotationByPoint(page, x, y);
		if (annot == null)
			return false;
		mRequestedEditParams = new RequestedAnnotEditParams();
		mRequestedEditParams.mAnnot = annot;
		mRequestedEditParams.mVisPage = page;
		// A locked annotation is requested read-only.
		mRequestedEditParams.mIsReadOnlyEdit = annot.isLocked();
		setEditorState(EditorState.EDITING_REQUESTED);
		// A listener returning true takes the click, and editing waits for doEditAnnotation.
		if (_onStateChangeListener == null || !_onStateChangeListener.onAnnotationClick(this, annot))
			doEditAnnotation(annot.isLocked());
		if (mAnnotationEditor instanceof FormEditor)
			((FormEditor) mAnnotationEditor).setStartCursorByPoint(this, x, y);
		return true;
	}

	@Override
	public RequestedAnnotEditParams getRequestedEditParams()
	{
		return mRequestedEditParams;
	}

	@Override
	public void editAnnotation(Annotation annot, boolean doFlow)
	{
		editAnnotation(getVisiblePageByPageNumber(annot.getPage()), annot, doFlow);
	}

	@Override
	public void editAnnotation(VisiblePage vpanel, Annotation annot, boolean doFlow)
	{
		if (vpanel == null || annot == null)
			return;
		// The earlier editor is committed and closed before the new one opens.
		closeAnnotationEditor(true);
		AnnotationEditorView editor = editorOf(annot);
		openEditor(editor);
		editor.editAnnotation(vpanel, annot);
		// Read-only only for a requested edit; the request is used once.
		setEditorState(mRequestedEditParams != null && mRequestedEditParams.mIsReadOnlyEdit
				? EditorState.EDITING_ANNOTATION_READ_ONLY : EditorState.EDITING_ANNOTATION);
		mRequestedEditParams = null;
		if (doFlow)
			scrollTo(vpanel.getPageNumber(), annot.getBoundingBox(0));
	}

	@Override
	public boolean editAnnotation(int pageNo, PDFObjectIdentifier annotId)
	{
		VisiblePage page = getVisiblePageByPageNumber(pageNo);
		Annotation annot = page != null && page.isInitialized() ? page.page().getAnnotationById(annotId) : null;
		if (annot == null)
			return false;
		editAnnotation(page, annot, true);
		return true;
	}

	@Override
	public boolean createAnnotation(Class<? extends Annotation> type, int pageNo, int toolCount, String author)
	{
		// The page is scrolled to before the editor opens over the view.
		scrollToPage(pageNo);
		return createAnnotation(type, author);
	}

	@Override
	public boolean createAnnotation(Class<? extends Annotation> type, String author)
	{
		if (_document == null)
			return false;
		closeAnnotationEditor(true);
		mAuthor = author;
		AnnotationEditorView editor = createEditor(type);
		openEditor(editor);
		editor.addAnnotation(type);
		setEditorState(EditorState.CREATING_ANNOTATION);
		return true;
	}

	@Override
	public void doEditAnnotation(boolean readOnly)
	{
		if (mRequestedEditParams == null)
			return;
		mRequestedEditParams.mIsReadOnlyEdit = readOnly;
		editAnnotation(mRequestedEditParams.mVisPage, mRequestedEditParams.mAnnot, false);
	}

	@Override
	public void showEditedAnnotation()
	{
		if (mAnnotationEditor != null && mAnnotationEditor.getAnnotation() != null && mAnnotationEditor.getPage() != null)
			scrollTo(mAnnotationEditor.getPage().getPageNumber(), mAnnotationEditor.getAnnotation().getBoundingBox(0));
	}

	@Override
	public void showEditedAnnotationOnLayout()
	{
		post(new Runnable()
		{
			public void run()
			{
				showEditedAnnotation();
			}
		});
	}

	@Override
	public void closeAnnotationEditor(boolean commit)
	{
		AnnotationEditorView editor = mAnnotationEditor;
		if (editor == null)
			return;
		// Cleared before close, so calls made during close find no editor.
		mAnnotationEditor = null;
		setEditorState(EditorState.CLOSING);
		int pageNo = editor.getPage() != null ? editor.getPage().getPageNumber() : -1;
		Annotation annotation = editor.getAnnotation();
		// Only a committed edit of an annotation counts as a change for the scripts and the host.
		boolean changed = annotation != null && commit;
		try
		{
			editor.close(commit);
		}
		finally
		{
			removeView(editor);
			setEditorState(EditorState.CLOSED);
		}
		// Scripts run after the editor is gone, on the committed value.
		if (changed && mJSEngine != null && annotation instanceof WidgetAnnotation)
			runCommitScripts(((WidgetAnnotation) annotation).getField());
		DocumentActivity host = Utils.getDocumentActivity(getContext());
		if (changed && host != null)
			host.onAnnotationsChanged(pageNo);
		invalidate();
	}

	/**
	 * A field's committed value goes through the document's scripts: its keystroke (will commit)
	 * and validate events, then the form's calculations.
	 */
	private void runCommitScripts(PDFFormField field)
	{
		if (field == null)
			return;
		if (field instanceof PDFTextFormField)
			mJSEngine.fieldKeystroke(field, 0, 0, ((PDFTextFormField) field).getValue(), true);
		mJSEngine.fieldValidate(field);
		mJSEngine.calculateForm();
	}

	@Override
	public void cancelEditorClosing(EditorState state)
	{
		// Only during CLOSING; other states are left as they are.
		if (mEditorState == EditorState.CLOSING)
			setEditorState(state);
	}

	/**
	 * A button widget acts at once: pressed, its editor opens; released, the button turns and its
	 * action runs. Its press and release go to the document's scripts too.
	 */
	private boolean onButtonTouch(MotionEvent event)
	{
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			// Reset on every new touch, so an old press cannot fire.
			mPressedButton = null;
			VisiblePage page = findVisiblePageByPoint(event.getX(), event.getY());
			Annotation annot = findAnnotationByPoint(page, event.getX(), event.getY());
			// Only unlocked buttons act on the press; anything else goes on to the gestures.
			if (!(annot instanceof WidgetAnnotation) || !((WidgetAnnotation) annot).isButton() || annot.isLocked())
				return false;
			if (_onStateChangeListener != null)
				_onStateChangeListener.onAnnotationDown(this, annot);
			editAnnotation(page, annot, false);
			mPressedButton = (WidgetAnnotation) annot;
			if (mJSEngine != null)
				mJSEngine.fieldMouseDown(mPressedButton.getField(), null);
			return true;
		case MotionEvent.ACTION_UP:
			if (mPressedButton == null)
				return false;
			WidgetAnnotation button = mPressedButton;
			mPressedButton = null;
			if (mAnnotationEditor instanceof FormEditor)
				((FormEditor) mAnnotationEditor).onFirstTouchUp(true);
			if (mJSEngine != null)
				mJSEngine.fieldMouseUp(button.getField(), null);
			// The release action comes first, the widget's plain action when it has none.
			PDFAction action = button.getActionUp() != null ? button.getActionUp() : button.getAction();
			if (action != null)
				executeAction(action);
			return true;
		case MotionEvent.ACTION_CANCEL:
			mPressedButton = null;
			return false;
		default:
			// While a button is held, the rest of its gesture is taken too.
			return mPressedButton != null;
		}
	}

	/** A go-to action goes to its destination through the host; a reset-form action resets its fields. */
	private void executeAction(PDFAction action)
	{
		DocumentActivity host = Utils.getDocumentActivity(getContext());
		if (action instanceof PDFActionGoTo && host != null)
		{
			PDFDestination dest = ((PDFActionGoTo) action).getDest(_document);
			if (dest != null)
				host.onGoToDest(dest);
		}
		else if (action instanceof PDFActionResetForm)
		{
			resetForm((PDFActionResetForm) action);
		}
	}

	/**
	 * Resets the fields an action names, or all the fields of the document's widgets but those it
	 * names when it excludes them.
	 */
	private void resetForm(PDFActionResetForm action)
	{
		List<String> names = java.util.Arrays.asList(action.fields());
		boolean exclude = (action.flags() & PDFActionResetForm.EXCLUDE) != 0;
		List<PDFFormField> fields = new ArrayList<PDFFormField>();
		// Named fields, unless the flag excludes them; no names or the exclude flag mean all
		// widget fields but the named ones.
		if (!exclude && !names.isEmpty())
		{
			for (String name : names)
				if (_document.getForm().getField(name) != null)
					fields.add(_document.getForm().getField(name));
		}
		else
		{
			// Every page is opened to collect the fields; a field with several widgets is reset
			// once.
			for (int i = 0; i < _document.pageCount(); i++)
			{
				PDFPage page = new PDFPage(_document);
				page.open(i);
				for (int j = 0; j < page.getAnnotationsCount(); j++)
				{
					Annotation annot = page.getAnnotation(j);
					PDFFormField field = annot instanceof WidgetAnnotation ? ((WidgetAnnotation) annot).getField() : null;
					// Names are compared with the field's full name.
					if (field != null && !fields.contains(field) && !names.contains(field.getFullName()))
						fields.add(field);
				}
			}
		}
		for (PDFFormField field : fields)
		{
			field.reset();
			updateWidgets(field, false);
		}
		DocumentActivity host = Utils.getDocumentActivity(getContext());
		if (host != null)
			host.onAnnotationsChanged(currentPage());
	}

	/** Called by the form editor after a choice field's selection changed: its widgets are drawn anew. */
	public void onChoiceFieldSelectionChange(PDFChoiceField field)
	{
		// Only fields that commit on selection change are redrawn at once.
		if (field.commitOnSelChange())
			updateWidgets(field, true);
	}

	/** The scale of a page's whole-page bitmap: the zoom, at most 1. */
	public float getBackgroundScale(int pageNo)
	{
		// The same cap as loadBackground: zoom 3 gives 1, zoom 0.5 gives 0.5.
		return Math.min(_scale, 1);
	}
}
