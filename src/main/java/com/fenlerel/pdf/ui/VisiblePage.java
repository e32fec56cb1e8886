/*
 * Manages one page of a PDFView: it opens the page, extracts its text and renders it into bitmaps,
 * each through a request posted to RequestQueue. Each request type has a matching field holding
 * the request currently in flight. A finishing request checks that it is still that request before
 * it touches page state, so superseded or cancelled work is dropped. Rendered output is kept as a
 * whole-page bitmap plus optional content and annotation fragments for part of the page. draw()
 * then layers these with form-field overlays and search highlights onto the container's canvas.
 * Whole-page content renders can be read from or written to the document's BitmapCache.
 */
package com.fenlerel.pdf.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPage;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFQuadrilateral;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.PDFSize;
import com.fenlerel.pdf.PDFText;
import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.form.PDFSignatureFormField;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class VisiblePage
{
	
	static final String TAG = "VisiblePage";
	
	/**
	 * Read as an Android 4x5 ColorMatrix, each of R, G and B becomes 255 minus the same weighted
	 * sum 0.30R+0.59G+0.11B, and alpha is unchanged. The weights sum to 1, so white (255,255,255)
	 * maps to 0 and black maps to 255.
	 */
	public static final float[] NIGHT_MODE_COLOR_MATRIX = {
			-0.30f,
			-0.59f,
			-0.11f,
			0f,
			255f,
			-0.30f,
			-0.59f,
			-0.11f,
			0f,
			255f,
			-0.30f,
			-0.59f,
			-0.11f,
			0f,
			255f,
			0f,
			0f,
			0f,
			1f,
			0f
	};

	public static final ColorMatrixColorFilter NIGHT_MODE_COLOR_FILTER = new ColorMatrixColorFilter(NIGHT_MODE_COLOR_MATRIX);
	
	private PDFView          mContainer;         // the container
	private int              mPageNumber;        // the page number
	private float            mWidth;
	private float            mHeight;
	/**
	 * Set while the page is opening and later used to cull extracted text, so text loading depends
	 * on the open having finished.
	 */
	private PDFRect          mCropBox;
	private PDFText          mText;
	private float            mUserUnit;
	private PDFPage          mPage;              // the page 
	/**
	 * Whole-page content bitmap; it may be smaller than the current scaled size, in which case
	 * draw() stretches it.
	 */
	private Bitmap           mBmpPage;           // the bitmap for page content
	/**
	 * Content rendered for only part of the page, drawn over mBmpPage when that is missing or not
	 * at the current width.
	 */
	private Fragment         mBackgroundFragment;
	/**
	 * Annotation layer for the region it was rendered for, composed over the content that was
	 * visible when it was requested.
	 */
	private Fragment         mAnnotationsFragment;
	/**
	 * Set by a full reload and cleared only when a whole-page content bitmap arrives.
	 */
	private boolean          mDirty = false;
	private boolean          mIsInitialized = false;
    /**
     * Character offsets into the page text where the searched string starts, in ascending order;
     * each match spans mHighlightedTextLength characters.
     */
    private ArrayList<Integer> mSearchResults = new ArrayList<Integer>();
    private int mHighlightedTextLength;

    /**
	 * Constructor
	 * 
	 * @param containerView the parent view
	 */
	VisiblePage(PDFView containerView, int pageNumber)
	{
		super();
		mContainer = containerView;
		mPageNumber = pageNumber;
		// The PDFPage is only constructed here; openPage() must finish before the page size, text
		// or bitmaps are available.
		mPage = new PDFPage(mContainer._document);
	}
	
	// request delivery for opening pages (by VisiblePage.mPageNumber)
	protected class OpenPageRequest extends RequestQueue.DocumentRequest
	{
		PDFPage  page;
		int      index;
		PDFSize  size;
		PDFText  text;
		int      mReqId;
		
		OpenPageRequest(PDFPage pg, int idx)
		{
			super(pg.getDocument());
			page = pg;
			index = idx;
			mReqId = openPageRequestId++;
			PDFTrace.speed("Create OpenPageRequest request ID " + mReqId + "; page " + index);
		}
		
		@Override
		public void onAsyncExec()
		{
			PDFTrace.speed("Start OpenPageRequest request ID " + mReqId + "; page " + index);
			long start = (new Date()).getTime();
			// Runs on the queue's worker; the size and crop box are read from the page object just
			// opened.
			page.open(index);
			size = page.getContentSize();
			PDFPoint cropBoxStart = new PDFPoint();
			PDFPoint cropBoxEnd = new PDFPoint();
			page.getCropBox(cropBoxStart, cropBoxEnd);
			// Written straight to the outer field from the worker, unlike size and text, which
			// wait for onRequestFinished.
			mCropBox = new PDFRect(cropBoxStart, cropBoxEnd);
			text = new PDFText();
			long end = (new Date()).getTime();
			PDFTrace.speed("Finish OpenPageRequest request ID " + mReqId + "; page " + index + "; time " + (end -start));
		}
		
		@Override
		public void onRequestFinished(Throwable error)
		{ 
			PDFTrace.speed("OpenPageRequest::onRequestFinished() request ID " + mReqId + "; page " + index);
			// A newer openPage() or cancelOperations() has replaced or cleared this request, so
			// its result is discarded.
			if (mOpenPageRequest != this)
				return;
			mOpenPageRequest = null;
			if (isCancelled())
				return;
			if (error == null)
			{
				mIsInitialized = true;
				mWidth = size.width;
				mHeight = size.height;
				mText = text;
				mUserUnit = page.getUserUnit();
				// Text extraction starts as soon as the page is known to be open, because
				// loadText() requires mIsInitialized.
				loadText(); 
			}
			// The container is notified on failure too, with the error, so it can react to a page
			// that failed to open.
			mContainer.onOpenPageFinished(VisiblePage.this, error);        
		}
		
	}
	/**
	 * Shared by all pages and used only to tag trace messages.
	 */
	static int openPageRequestId = 0;
	private OpenPageRequest mOpenPageRequest = null;
	
	// requests for loading text
	protected class LoadTextRequest extends RequestQueue.DocumentRequest
	{
		PDFPage  page;
		PDFText  text;
		int      mReqId;
		LoadTextRequest(PDFPage pg)
		{
			super(pg.getDocument());
			page = pg;
			mReqId = loadTextRequestId++;
			PDFTrace.speed("Create LoadTextRequest request ID " + mReqId + "; page " + mPageNumber);
		}
		
		@Override
		public void onAsyncExec()
		{
			PDFTrace.speed("Start LoadTextRequest request ID " + mReqId + "; page " + mPageNumber);
			long start = (new Date()).getTime();
			text = new PDFText();
			// No pixel buffer is passed, so this call only collects text into the PDFText, using
			// an identity transform.
			page.loadContent(new PDFMatrix(), null, 0, text, 1);

            // cull sequences against the crop box
            text.cullSequences(mCropBox);

			long reorderStart = (new Date()).getTime();
            PDFTrace.speed("loadContent finished... reordering LoadTextRequest request ID " + mReqId + "; page " + mPageNumber + "; time " + (reorderStart - start));
			// Sequences are reordered by position on the page, so offsets used by search and
			// selection follow layout order.
			text.reorderSequencesGeographically(new PDFMatrix());
			long end = (new Date()).getTime();
			PDFTrace.speed("Finish LoadTextRequest request ID " + mReqId + "; page " + mPageNumber + "; time " + (end -start));
		}
		
		@Override
		public void onRequestFinished(Throwable error)
		{ 
			PDFTrace.speed("LoadTextRequest::onRequestFinished() request ID " + mReqId + "; page " + mPageNumber);
			if (mLoadTextRequest != this)
				return;
			mLoadTextRequest = null;
			if (isCancelled())
				return;
			if (error == null)
				mText = text;
			mContainer.onLoadTextFinished(VisiblePage.this, error);
		}
	}
	static int loadTextRequestId = 0;
	private LoadTextRequest mLoadTextRequest = null;

	/**
	 * Holds a rendered bitmap together with the page size and offset it was rendered for, so it
	 * can be scaled to a different zoom. It can also be compared with another render of the same
	 * region.
	 */
	static class Fragment {
		private Bitmap mBitmap;
		private int mPageWidth, mPageHeight, mOffsetX, mOffsetY;
		private boolean mDirty = false;
		private boolean mNeedsBackground = false;
		
		public Fragment(int pageWidth, int pageHeight, int offsetX, int offsetY, Bitmap bitmap){
			mPageWidth = pageWidth; 
			mPageHeight = pageHeight; 
			mOffsetX = offsetX; 
			mOffsetY = offsetY; 
			mBitmap = bitmap;
		}
		
		public Bitmap bitmap(){return mBitmap;}
		public boolean isDirty(){return mDirty;}
		/**
		 * Matches only when page size, offset and bitmap size all agree. A render of the same
		 * region at another zoom therefore counts as different.
		 */
		public boolean isSameFragment(int w, int h, int dx, int dy, int bw, int bh) {
			if (w != mPageWidth) return false;
			if (h != mPageHeight) return false;
			if (dx != mOffsetX) return false;
			if (dy != mOffsetY) return false;
			if (bw != mBitmap.getWidth()) return false;
			if (bh != mBitmap.getHeight()) return false;
			return true;
		}
		public int offsetX(){return mOffsetX;}
		public int offsetY(){return mOffsetY;}
		public int pageHeight(){return mPageHeight;}
		public int pageWidth(){return mPageWidth;}
		
		public boolean isSameFragment(Fragment other)
		{
			return isSameFragment(other.pageWidth(), other.pageHeight(), other.offsetX(), other.offsetY(), other.mBitmap.getWidth(), other.mBitmap.getHeight());
		}
		
	}
	
	enum PageLayer {
		Content,
		Annotations
	};
	
	/**
	 * Renders one layer of a page region into a bitmap. The region is given by an offset and a
	 * bitmap size within a page scaled to page_width by page_height. Whole-page content renders
	 * may come from the cache instead.
	 */
	protected class LoadBitmapRequest extends RequestQueue.DocumentRequest
	{
		long       mProcessingTime = 0;
		boolean    mBitmapCached = false;
		PDFPage    mPage;
		int        mReqId;
		BitmapCache mBitmapCache;
		int        bitmap_width,bitmap_height,page_width,page_height,dx,dy;
		Bitmap     bitmap;
		BitmapCache.CacheEntry mCacheEntry = null;
		Bitmap mBackground;
		PageLayer mLayer;
		boolean mNeedsBackground = false;
		
		
		public LoadBitmapRequest(PDFPage page, int offset_x, int offset_y, int bitmap_width, int bitmap_height, int page_width, int page_height, PageLayer pageLayer)
		{
			super(mContainer._document);
			// All sizes must be positive; zero would make an empty pixel array and an invalid
			// bitmap.
			if (page == null || bitmap_width <= 0 || bitmap_height <= 0 || page_width <= 0 || page_height <= 0)
				throw new IllegalArgumentException("page=" + page + " w=" + bitmap_width + " h=" + bitmap_height + " pw=" + page_width + " ph=" + page_height);
			mPage = page;
			this.bitmap_width = bitmap_width;
			this.bitmap_height = bitmap_height;
			this.page_width = page_width;
			this.page_height = page_height;
			this.dx = offset_x;
			this.dy = offset_y;
			this.mLayer = pageLayer;
			
			mReqId = loadBitmapRequestId++;
			mBitmapCache = mReqDocument.getBitmapCache();
			// The entry is locked here and unlocked in onRequestFinished whatever the outcome, so
			// it cannot be evicted while the worker decodes it.
			if (mBitmapCache != null && isWholePage() && mLayer == PageLayer.Content)
			    mCacheEntry = mBitmapCache.getAndLock(mPageNumber, page_width, page_height);

	        // Runs on the calling thread at construction, so the annotation layer is composed over
	        // whatever content is on screen at that moment.
	        if (mLayer == PageLayer.Annotations) {
	            setBackground();
			} 
			
		    PDFTrace.speed("Create LoadBitmapRequest request ID " + mReqId + "; page " + mPageNumber + (isWholePage()?"; whole page":""));
		}

		boolean isWholePage()
		{
			// For example, dx=0, dy=0, a 800x1000 bitmap and a 800x1000 page gives true; any
			// offset or a smaller bitmap gives false.
			return dx == 0 && dy == 0 && bitmap_width == page_width && bitmap_height == page_height;
		}
		
		@Override
		public void onAsyncExec()
		{
			// A failed decode (null) falls through to a normal render rather than ending the
			// request.
			if (mCacheEntry != null)
			{
			    PDFTrace.speed("Start LoadBitmapRequest reading from cache request ID " + mReqId + "; page " + mPageNumber);
			    long ts = new Date().getTime();
			    bitmap = mCacheEntry.decode();
			    ts = new Date().getTime() - ts;
			    PDFTrace.speed("End LoadBitmapRequest reading from cache request ID " + mReqId + "; page " + mPageNumber + "; width " + bitmap_width + "; height " + bitmap_height  + "; time " + ts + (bitmap != null?"; found":"; not found"));

				if (bitmap != null)
				{
					mBitmapCached = true;
					return;
				}
			}
			PDFTrace.speed("Start LoadBitmapRequest request ID " + mReqId + "; page " + mPageNumber + (isWholePage()?"; whole page":""));
			long ts = new Date().getTime();
			// Shifting the mapping by -dx,-dy puts page position (dx,dy) at bitmap pixel (0,0).
			// With dx=200, content at scaled x=200 lands at bitmap x=0.
			PDFMatrix transform = mPage.makeTransformMappingContentToRect(-dx,-dy,page_width,page_height);
			int pixels[] = new int[bitmap_width*bitmap_height];
			int errcode = 0;
			
			switch (mLayer)
			{
				case Content:
					errcode = mPage.loadContent(transform,pixels,bitmap_width,null,5);
				break;
				
				case Annotations:
					// The composed background is copied into the buffer first so annotations
					// render on top of it; the bitmap is then released for collection.
					mBackground.getPixels(pixels, 0, mBackground.getWidth(), 0, 0, mBackground.getWidth(), mBackground.getHeight());
					mBackground = null;
					errcode = mPage.loadContent(transform,pixels,bitmap_width,null,2);
				break;
			}
			// The bitmap is built before any error is raised, so the field holds the rendered
			// pixels even when rendering reported a problem.
			this.bitmap = Bitmap.createBitmap(pixels, bitmap_width, bitmap_height, Bitmap.Config.ARGB_8888);
			// A zero result still raises the page's warning code, if any, through PDFError.
			PDFError.throwError(errcode == 0?mPage.getWarning():errcode);
			ts = new Date().getTime() - ts;
			mProcessingTime = ts;
			PDFTrace.speed("Finish LoadBitmapRequest request ID " + mReqId + "; page " + mPageNumber + "; width " + bitmap_width + "; height " + bitmap_height  + "; time " + ts + (isWholePage()?"; whole page; ":"; ") + mLayer);
		}

		@Override
		public void onRequestFinished(Throwable error)
		{
			PDFTrace.speed("LoadBitmapRequest::onRequestFinished() request ID " + mReqId + "; page " + mPageNumber);
			// Released before the staleness check so a superseded or cancelled request still gives
			// the cache entry back.
			if (mCacheEntry != null)
			{
				mCacheEntry.unlock();
				mCacheEntry = null;
			}
			if (mLoadBitmapRequest != this)
				return;
			mLoadBitmapRequest = null;
			if (isCancelled())
				return;
			if (bitmap != null)
			{
				if (mLayer == PageLayer.Annotations) {
					mAnnotationsFragment = new Fragment(page_width, page_height, dx, dy, bitmap);
					mAnnotationsFragment.mNeedsBackground = mNeedsBackground;
				} else {
					// A whole-page render replaces the page bitmap and makes any partial content
					// fragment obsolete.
					if (isWholePage())
					{
						mBmpPage = bitmap;
						mBackgroundFragment = null;
						mDirty = false;
					}
					else
					{
						mBackgroundFragment = new Fragment(page_width, page_height, dx, dy, bitmap);
					}
					
					// The annotations were composed over content now replaced, so their fragment
					// is marked for re-rendering.
					if (mAnnotationsFragment != null && mAnnotationsFragment.mNeedsBackground) {
						mAnnotationsFragment.mDirty=true;
					}
				}
			}
			// Only whole-page content renders that took more than 300 ms and did not come from the
			// cache are saved, which keeps cheap pages out of the cache.
			if (mBitmapCache != null && isWholePage() && mLayer == PageLayer.Content && mProcessingTime > 300 && !mBitmapCached)
				saveBitmap(bitmap);
			mContainer.onLoadPageBitmapFinished(VisiblePage.this, error);
		}

        /**
         * Builds the opaque backdrop an annotation render starts from. It draws the page
         * background, then the stretched whole-page bitmap, then the content fragment. This is the
         * same order draw() uses, in coordinates shifted to this request's region.
         */
        void setBackground()
        {
            Bitmap background = Bitmap.createBitmap(bitmap_width, bitmap_height, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(background);

            // The canvas origin is moved to the region's top-left, so drawing in scaled-page
            // coordinates lands correctly in the smaller bitmap.
            cv.translate(-dx, -dy);
            container().drawPageBackground(VisiblePage.this, cv, false);

            _rectDest.set(0, 0, getScaledWidth(), getScaledHeight());
            if (_rectDest.width() == 0)
                return;

			if (mBmpPage != null)
			{
				_rectSrc.set(0, 0, mBmpPage.getWidth(), mBmpPage.getHeight());
				cv.drawBitmap(mBmpPage, _rectSrc, _rectDest, _paint);

				mNeedsBackground = (mBmpPage.getWidth() < getScaledWidth());
            }

            if (mBackgroundFragment != null)
            {
				if (mBmpPage == null || mBmpPage.getWidth() != getScaledWidth())
					drawFragment(mBackgroundFragment, cv, false);
                // The backdrop is also provisional when the content fragment covers a different
                // region or size than this annotation render.
                mNeedsBackground = !mBackgroundFragment.isSameFragment(page_width, page_height, dx, dy, bitmap_width, bitmap_height);
            }


            mBackground = background;
        }

	}
	static int loadBitmapRequestId = 0;
	private LoadBitmapRequest mLoadBitmapRequest = null;
	
	/**
	 * Encodes a rendered page into the document's bitmap cache on the worker. The entry is
	 * installed only if this is still the current save request and was not cancelled.
	 */
	protected class SaveBitmapRequest extends RequestQueue.DocumentRequest
	{
		Bitmap     bitmap;
		BitmapCache mBitmapCache;
		BitmapCache.CacheEntry mCacheEntry = null;
		int        mReqId;
		public SaveBitmapRequest(Bitmap bitmap)
		{
			super(mContainer._document);
			this.bitmap = bitmap;
			mReqId = saveBitmapRequestId++;
			mBitmapCache = mReqDocument.getBitmapCache();
			PDFTrace.speed("Create SaveBitmapRequest request ID " + mReqId + "; page " + mPageNumber);
		}
		
		@Override
		public void onAsyncExec()
		{
			PDFTrace.speed("Start SaveBitmapRequest request ID " + mReqId + "; page " + mPageNumber);
			long ts = new Date().getTime();
			if (mBitmapCache != null)
				mCacheEntry = mBitmapCache.encode(mPageNumber, bitmap);
			ts = new Date().getTime() - ts;
			PDFTrace.speed("Finish SaveBitmapRequest writing to cache, request ID " + mReqId + "; page " + mPageNumber + "; width " + bitmap.getWidth()  + "; height " + bitmap.getHeight() + "; time " + ts);
		}

		@Override
		public void onRequestFinished(Throwable error)
		{
			PDFTrace.speed("SaveBitmapRequest::onRequestFinished() request ID " + mReqId + "; page " + mPageNumber);
			// Setting mCacheEntry to null after installing it keeps the close below from running
			// on an entry the cache now owns.
			if (mSaveBitmapRequest == this)
			{
				mSaveBitmapRequest = null;
				if (mCacheEntry != null && !isCancelled() && mBitmapCache != null)
				{
					mBitmapCache.set(mCacheEntry);
					mCacheEntry = null;
				}
			}
			
			// Reached only for an encoded entry that was not installed, so its resources are
			// released here.
			if (mCacheEntry != null)
			{
				mCacheEntry.close();
			}
		}
	}
	static int saveBitmapRequestId = 0;
	private SaveBitmapRequest mSaveBitmapRequest = null;

	// destination rectangle - for page drawing 
	RectF _rectDest = new RectF(); 
	// source rectangle - for page drawing
	Rect _rectSrc = new Rect(); 
	// working vars (reducing temporary object creation)
	Paint _paint = new Paint();
	
	public PDFView container()
	{
		return mContainer;
	}
	
	public Fragment getAnnotationsFragment()
	{
		return mAnnotationsFragment;
	}
	
	public Fragment getBackgroundFragment()
	{
		return mBackgroundFragment;
	}
	
	public Bitmap getBitmap()
	{
		return mBmpPage;
	}
	
	/**
	 * Returns 1 when the container has no page info for this page, otherwise the page's own scale
	 * factor times the view zoom.
	 */
	public float getContentToDeviceScale()
	{
		BasePDFView.PageInfo pi = mContainer.getPageInfo(mPageNumber);
		if (pi == null)
			return 1.0f;
		return pi.scaleFactor() * mContainer.getScale();
	}

	public PDFRect getCropBox()
	{
		return mCropBox;
	}

	public float getHeight()
	{
		return mHeight;
	}
	
	public int getHighlightOffset(int index)
	{
		return mSearchResults.get(index);
	}
	
	public int getHighlightsCount()
	{
		return mSearchResults.size();
	}
	
	/**
	 * Returns false without touching the point when no transform can be built.
	 */
	public boolean userToDevicePoint(PDFPoint point)
	{
		PDFMatrix rot = makeTransformMatrix();
		if (rot == null)
			return false;
		point.convert(rot);
		return true;
	}
	
	/**
	 * Uses the inverted content-to-device matrix and also fails when that matrix cannot be
	 * inverted.
	 */
	public boolean deviceToUserPoint(PDFPoint point)
	{
		PDFMatrix rot = makeTransformMatrix();
		if (rot == null || !rot.invert())
			return false;
		point.convert(rot);
		return true;
	}
	
	public PDFMatrix makeTransformMatrix()
	{
		// dx is how far the view has scrolled past the page's left edge. With getLeft()=100 and
		// scrollX=40, dx=-60, so the page origin is mapped to view x=60.
		return makeTransformMatrix(mContainer.getScrollX()-getLeft(), mContainer.getScrollY()-getTop());
	}
	
	public PDFMatrix makeTransformMatrix(int dx, int dy)
	{
		try
		{
			return mPage.makeTransformMappingContentToRect(-dx,-dy,getScaledWidth(),getScaledHeight());
		}
		catch (PDFError e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public int getLeft()
	{
		// The unscaled offset is multiplied by the zoom and rounded by adding 0.5 before
		// truncation; 120.3 at scale 1.5 gives 180.45, which becomes 180.
		return (int)( mContainer.getVisiblePageHOffset(this)*mContainer._scale+0.5f );
	}
	
	public int getPageNumber()
	{
		return mPageNumber;
	}
	
	public int getScaledHeight()
	{
		// Same rounding as getLeft(), applied to the page-info height at the current zoom.
		return (int)( mContainer.getPageInfo(mPageNumber).calcScaledHeight()*mContainer.getScale()+0.5 );
	}
	
	public int getScaledWidth()
	{
		return (int)( mContainer.getPageInfo(mPageNumber).calcScaledWidth()*mContainer.getScale()+0.5 );
	}
	
	/**
	 * Paints in page-relative coordinates, with the canvas origin at the page's top-left. Layers
	 * go from back to front: background, whole-page bitmap, content fragment, annotation fragment,
	 * widget overlays, search highlights. _rectDest, _rectSrc and _paint are shared scratch
	 * objects that drawFragment and setBackground overwrite, so each use sets them again first.
	 */
	protected void draw(Canvas cv, int searchResult, RectF rect)
	{
	    container().drawPageBackground(this, cv, mContainer.isNightMode());
		_rectDest.set(0,0,getScaledWidth(),getScaledHeight());
		if (_rectDest.width() == 0)
			return;

		// The night filter affects only the bitmaps drawn through _paint, so overlays and
		// highlights drawn after it is cleared keep their colours.
		if (mContainer.isNightMode()) {
			_paint.setColorFilter(NIGHT_MODE_COLOR_FILTER);
		}

        if (mBmpPage != null)
        {
            _rectSrc.set(0, 0, mBmpPage.getWidth(), mBmpPage.getHeight());
            cv.drawBitmap(mBmpPage, _rectSrc, _rectDest, _paint);
        }
        if (mBackgroundFragment != null)
        {
            // The sharper fragment is skipped when the whole-page bitmap is already at the current
            // width, since it would add nothing.
            if (mBmpPage == null || mBmpPage.getWidth() != getScaledWidth())
            	drawFragment(mBackgroundFragment, cv, mContainer.isNightMode());
        }
        if (mAnnotationsFragment != null)
        {
        	drawFragment(mAnnotationsFragment, cv, mContainer.isNightMode()); 
        	// Cleared before the widget overlays; the unconditional clear below covers pages
        	// without an annotation fragment.
        	if (mContainer.isNightMode()) {
    			_paint.setColorFilter(null);
    		}
    		drawWidgetsOverlays(cv, rect);
        }

		_paint.setColorFilter(null);
        
        // Highlights need a whole-page bitmap, so none are drawn while only fragments exist.
        if (mBmpPage != null)
        	drawSearchResults(cv, searchResult, rect);
	}

	/**
	 * Draws a fragment at the current zoom by scaling its offset and size by the ratio of the
	 * current scaled width to the width it was rendered for.
	 */
	void drawFragment(Fragment fr, Canvas cv, boolean nightMode)
	{
		_rectSrc.set(0, 0, fr.bitmap().getWidth(), fr.bitmap().getHeight());
		// For example, a fragment rendered at page width 1000 shown at width 1500 gives scale 1.5,
		// so an offset of 200 is drawn at 300.
		float scale = (float)getScaledWidth()/fr.pageWidth();
		_rectDest.left = fr.offsetX()*scale;
		_rectDest.top = fr.offsetY()*scale;
		_rectDest.right = _rectDest.left + fr.bitmap().getWidth()*scale;
		_rectDest.bottom = _rectDest.top + fr.bitmap().getHeight()*scale;
		// The clip starts one pixel inside the left and top edges and ends at the floored right
		// and bottom edges. With left 300.4 and right 900.7 that is 301 to 900. Background and
		// bitmap are painted only there, covering the lower-resolution content below.
		int clLeft = (int)Math.floor(_rectDest.left+1);
		int clRight = (int)Math.floor(_rectDest.right);
		int clTop = (int)Math.floor(_rectDest.top+1);
		int clBottom = (int)Math.floor(_rectDest.bottom);
		cv.save();
		cv.clipRect(clLeft, clTop, clRight, clBottom);
		container().drawPageBackground(this, cv, nightMode);

		cv.drawBitmap(fr.bitmap(), _rectSrc, _rectDest, _paint);
		cv.restore();
	}
	
    /**
     * Highlights each search match by temporarily turning it into the PDFText selection and
     * filling the selection's quadrilaterals mapped to page-relative device coordinates.
     */
    void drawSearchResults(Canvas cv, int searchResult, RectF rect) {
        
        // Check if there are any marked search results and loaded text on the page
        if (mSearchResults.isEmpty() || getText() == null) {
            return;
        }
        
        // We must keep the selection beacuse we are supposed to highlight
        // it in a special way and PDFText shows only one selection
        int selStartBackup = getText().getSelectionStart();
        int selEndBackup = getText().getSelectionEnd();

        PDFMatrix matrix = null;
        try {
        	// Origin 0,0 because the canvas is already translated to the page's top-left.
        	matrix = mPage.makeTransformMappingContentToRect(0,0,getScaledWidth(),getScaledHeight());
        } catch (PDFError e) {
            e.printStackTrace();
            return;
        }
            
        Paint paint = new Paint();
        int searchIndex = 0;

        Iterator<Integer> iter = mSearchResults.iterator();
        while (iter.hasNext()) {
            int searchOffset = iter.next();

            // if this is the currently selected result, use different color
            if (searchIndex == searchResult)
                paint.setColor(mContainer.getPrimaryHighlightColor());
            else
                paint.setColor(mContainer.getSecondaryHighlightColor());
            
            // Highlighting is actuallay selecting searched text
            getText().setCursor(searchOffset, false);
            // The second call extends the selection, so it covers exactly the matched characters
            // from the offset.
            getText().setCursor(searchOffset + mHighlightedTextLength, true);
            
            Path quadPath = new Path();

            for (int i = 0; i < getText().quadrilaterals(); i++) {
                Utils.quadraterialToPath(quadPath, getText().getQuadrilateral(i), matrix, rect);
            }

            cv.drawPath(quadPath, paint);

           ++searchIndex;
        }
        
        // restore selection
        getText().setCursor(selStartBackup, false);
        getText().setCursor(selEndBackup, true);
    }
    
    /**
     * Fills each unsigned, unlocked, non-push-button form field with the highlight colour and
     * draws the icon for combo boxes and signature fields. Field boxes are mapped from content
     * space through the same page-relative matrix as the search highlights.
     */
    void drawWidgetsOverlays(Canvas cv, RectF cvRect){
    	
    	if(mPage.getAnnotationsCount()==0){
    		return;
    	}
    	
        PDFMatrix matrix = null;
        try {           
        	matrix = mPage.makeTransformMappingContentToRect(0,0,getScaledWidth(),getScaledHeight());
        	
        } catch (PDFError e) {
            e.printStackTrace();
            return;
        }
        
        Paint widgetsPaint = new Paint();
        widgetsPaint.setStyle(Paint.Style.FILL);
                
        int fillColor = mContainer.getResources().getColor(R.color.pdf_form_fields_highlight_color); 
        widgetsPaint.setColor(fillColor);
   
        
        Rect boundsVisible = new Rect();
        Rect boundsOfParent = new Rect();
        
        for(int an=0;an<mPage.getAnnotationsCount();an++){
        	Annotation a = mPage.getAnnotation(an);
        	
        	if(a instanceof WidgetAnnotation){
        		WidgetAnnotation field  = (WidgetAnnotation) a;
        		PDFFormField formField = field.getField();
        		
        		//if it is signature check if it signed - in this case highlight is not shown
        		boolean isSigFieldBlocked = false;
            	// A signed signature field gets neither highlight nor icon.
            	if (formField instanceof PDFSignatureFormField){
            		PDFSignatureFormField sigField = (PDFSignatureFormField) formField;
            		isSigFieldBlocked = sigField.isSigned();
            	}
            	
            	if(isSigFieldBlocked){
            		continue;
            	}
            	
            	
            	PDFRect rect  = field.getContentBox();
        		
        		// Calculate highlight path on content's coordinates
        		PDFQuadrilateral quadrilateral = new PDFQuadrilateral();
        		// The corners are listed bottom-left, top-left, top-right, bottom-right in content
        		// coordinates.
        		quadrilateral.x1 = rect.left();
        		quadrilateral.y1 = rect.bottom();
        		quadrilateral.x2 = rect.left();
        		quadrilateral.y2 = rect.top();
        		quadrilateral.x3 = rect.right();
        		quadrilateral.y3 = rect.top();
        		quadrilateral.x4 = rect.right();
        		quadrilateral.y4 = rect.bottom();
        		
        		
                Path quadPath = new Path();
                Utils.quadraterialToPath(quadPath,quadrilateral, matrix,cvRect);
                
                
                // Push buttons and locked fields still reach the icon step below; only the fill is
                // skipped.
                if(!field.isPushButton() && !field.isLocked() ){
            		cv.drawPath(quadPath, widgetsPaint);
            	}
                

        		
        		if(field.isComboBox() || formField instanceof PDFSignatureFormField){
        			
        			// The box is converted in place to device coordinates before the icon bounds
        			// are derived from it.
        			rect.convert(matrix);
        			int wndLeft, wndRight, wndTop, wndBottom;
        			
            		// Page rotation or the flipped vertical axis can swap edges after conversion,
            		// so each pair is ordered to give a rectangle with left < right and top <
            		// bottom.
            		if (rect.left() < rect.right()) {
            			wndLeft = (int)rect.left();
            			wndRight = (int)rect.right();
            		} else {
            			wndLeft = (int)rect.right();
            			wndRight = (int)rect.left();
            		}
            		if (rect.top() < rect.bottom()) {
            			wndTop = (int)rect.top();
            			wndBottom = (int)rect.bottom();
            		} else {
            			wndTop = (int)rect.bottom();
            			wndBottom = (int)rect.top(); 		
            		}
            		
        			// Bounds of the field in device coordinates
            		boundsOfParent.set(wndLeft, wndTop, wndRight, wndBottom);
            		
            		// False only for a locked combo box; signature fields, locked or not, still
            		// get their icon.
            		if(!field.isLocked() || !field.isComboBox()){
            			
            			Drawable buttonDrawable = null;
            			if (field.isComboBox()){
            				buttonDrawable = Utils.getExpandButtonImgAndBox(mContainer.getContext(), field, mPage.getRotation(), boundsOfParent, boundsVisible);
            			} else{
            				buttonDrawable = Utils.getSigFieldIconImgAndBox(mContainer.getContext(), field, mPage.getRotation(), boundsOfParent, boundsVisible);
            			}
            			
            			// Draw the button
            			buttonDrawable.setBounds(boundsVisible);
            			buttonDrawable.draw(cv);
            			
            			
            		}
            	}
        		
        	}
        }
        
        
    }

	public PDFPage page()
	{
		return mPage;
	}
	
	public BasePDFView.PageInfo getPageInfo()
	{
		return mContainer.getPageInfo(mPageNumber);
	}

	public PDFText getText()
	{
		return mText;
	}
	
	public int getTop()
	{
		return (int)( mContainer.getVisiblePageVOffset(this)*mContainer._scale+0.5f );
	}
	
	public float getUserUnit()
	{
		return mUserUnit;
	}
	
	public float getWidth()
	{
		return mWidth;
	}
	
	public boolean hasText()
	{
		return mText != null;
	}

	public boolean isDirty()
	{
		return mDirty;
	}

	public boolean isInitialized()
	{
		return mIsInitialized;
	}
	
	public boolean isLoadingBitmap()
	{
		return mLoadBitmapRequest != null;
	}
	
	public boolean isOpeningPage()
	{
		return mOpenPageRequest != null;
	}
	
	/**
	 * Requires a successfully opened page and throws otherwise. It silently does nothing when the
	 * document is gone, or for the annotation layer when the page has no annotations.
	 */
	public void loadBitmap(int offset_x, int offset_y, int bitmap_width, int bitmap_height, int page_width, int page_height, PageLayer pageLayer)
	{
		if (!mIsInitialized)
			throw new RuntimeException("OPS!");
		if (mContainer._document == null)
			return;
		
		if (pageLayer == PageLayer.Annotations) {
			if (mPage.getAnnotationsCount() == 0) {
				return;
			}
		}
		
		// Only one bitmap request exists per page, so a new request for either layer cancels the
		// one in flight, whichever layer it was for.
		RequestQueue.cancel(mLoadBitmapRequest);
		mLoadBitmapRequest = new LoadBitmapRequest(mPage, offset_x, offset_y, bitmap_width, bitmap_height, page_width, page_height, pageLayer);
		RequestQueue.post(mLoadBitmapRequest);
	}
	
	
	/**
	 * Requires an opened page; this is why OpenPageRequest calls it only after setting
	 * mIsInitialized.
	 */
	public void loadText()
	{
		if (!mIsInitialized)
			throw new RuntimeException("OPS!");
		if (mContainer._document == null)
			return;
		
		RequestQueue.cancel(mLoadTextRequest);
		mLoadTextRequest = new LoadTextRequest(mPage);
		RequestQueue.post(mLoadTextRequest);
	}
	
	public void notifyAnnotationsChanged()
	{
		BasePDFView.OnStateChangeListener lst = mContainer._onStateChangeListener;
		if (lst != null)
			lst.onPageAnnotationsChanged(mContainer, getPageNumber());
	}
	
	/**
	 * Each field is cleared as well as cancelled, so a request that still finishes fails its
	 * identity check and changes nothing.
	 */
	void cancelOperations()
	{
		RequestQueue.cancel(mOpenPageRequest);
		mOpenPageRequest = null;
		RequestQueue.cancel(mLoadTextRequest);
		mLoadTextRequest = null;
		RequestQueue.cancel(mLoadBitmapRequest);
		mLoadBitmapRequest = null;
		RequestQueue.cancel(mSaveBitmapRequest);
		mSaveBitmapRequest = null;
	}
	
	public void openPage()
	{
		if (mContainer._document == null)
			return;
		
		RequestQueue.cancel(mOpenPageRequest);
		mOpenPageRequest = new OpenPageRequest(mPage, mPageNumber);
		RequestQueue.post(mOpenPageRequest);
	}
	
	/**
	 * Marks the annotation fragment stale and drops any pending bitmap request so the next render
	 * starts fresh. The container is then invalidated to redraw and listeners are told the
	 * annotations changed.
	 */
	public void reloadAnnotations(){
		if (mAnnotationsFragment != null)
			mAnnotationsFragment.mDirty = true;
		
		RequestQueue.cancel(this.mLoadBitmapRequest);
		mLoadBitmapRequest = null;
	
		mContainer.invalidate();
		this.notifyAnnotationsChanged();
	}
	
	/**
	 * Replaces the page object and drops text, fragments and the cached bitmap for this page, then
	 * reopens it. mBmpPage is kept, so the old image stays visible until a new whole-page render
	 * arrives.
	 */
	void reloadContentFull()
	{
		mPage = new PDFPage(mContainer._document);
		mText = null;
		mBackgroundFragment = null;
		mAnnotationsFragment = null;
		// Stays set until a whole-page content render completes.
		mDirty = true;
		
		BitmapCache cache = mContainer._document.getBitmapCache();
		if (cache != null)
			cache.clear(getPageNumber());
		
		cancelOperations();
		openPage();
	}
	
	public void saveBitmap(Bitmap bitmap)
	{
		if (!mIsInitialized)
			throw new RuntimeException("OPS!");
		if (mContainer._document == null)
			return;
		
		RequestQueue.cancel(mSaveBitmapRequest);
		mSaveBitmapRequest = new SaveBitmapRequest(bitmap);
		RequestQueue.post(mSaveBitmapRequest);
	}
	
	/**
	 * Clearing first means a null query or an unopened page leaves no highlights.
	 */
	protected void updateHighlights(String searchedText){
		mSearchResults.clear();
		
		if(searchedText == null || !this.isInitialized()){
			return;
		}
		mHighlightedTextLength = searchedText.length();
		
		int pos = 0;
		while (true) {
            pos = this.getText().indexOf(searchedText, pos);
            if (pos < 0)
                break;

            mSearchResults.add(pos); // Add offset of result
            // Searching resumes after the match, so matches never overlap: "aa" in "aaaa" is found
            // at 0 and 2 only.
            pos += mHighlightedTextLength;
		}

	}
	
	/**
	 * Refreshes this page's copies of a form field's widgets, matched by annotation id. With
	 * forceReload each annotation is reloaded entirely; otherwise it picks up the field value and
	 * is serialized.
	 */
	public void updateWidgets(PDFFormField formField, boolean forceReload){
		
		boolean modified = false;
		
		try {
			
			WidgetAnnotation[] widgets = formField.getAnnotations();
			
			if(widgets!=null){
				
				for(WidgetAnnotation wd : widgets){
					
					WidgetAnnotation w = (WidgetAnnotation)this.page().getAnnotationById(wd.getId());
					
					if (w!=null){
						if(forceReload){
							w.reload();
						} else{
							w.reloadFieldValue();
							w.serialize();
						}
						
						// Set per widget as it is updated, so widgets handled before a PDFError
						// still trigger the reload below.
						modified = true;
					}
				}
			}
			
		} catch (PDFError e) {
			e.printStackTrace();
		}
		
		if(modified){
			this.reloadAnnotations();
		}
		
	}
	
	public void notifySelectionModificationEnd()
	{
	}
	
	public void notifySelectionModificationStart()
	{
	}
}
