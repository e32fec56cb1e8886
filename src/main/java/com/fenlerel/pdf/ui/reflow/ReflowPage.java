/*
 * Lays out and draws one PDF page in reflow mode. loadText() opens the page and extracts its text
 * in the background. initReflowPrint() then builds a layout for a scale and width, derives the
 * page height, splits it into ReflowBitmap strips and starts a second background load of the
 * reflowed text used for search. The container calls loadBitmaps() for the visible range,
 * drawBitmaps() to paint strips over the page background, and updateHighlights() and
 * drawSearchResults() to mark matches.
 */
package com.fenlerel.pdf.ui.reflow;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPage;
import com.fenlerel.pdf.PDFText;
import com.fenlerel.pdf.PDFTextReflowPrint;
import com.fenlerel.pdf.ui.RequestQueue;
import com.fenlerel.pdf.ui.Utils;

import java.util.ArrayList;

public class ReflowPage {
	public static final boolean DEBUG_DRAW = false;

	private static final String TAG = "ReflowPage";

	// @formatter:off
	public static final float[] NIGHT_MODE_COLOR_MATRIX = {
		-0.3f, -0.59f, -0.11f, 0, 255,
		-0.3f, -0.59f, -0.11f, 0, 255,
		-0.3f, -0.59f, -0.11f, 0, 255,
		0, 0, 0, 1, 0
	};
	// @formatter:on

	public static final ColorMatrixColorFilter NIGHT_MODE_COLOR_FILTER = new ColorMatrixColorFilter(
			NIGHT_MODE_COLOR_MATRIX);

	/**
	 * These fields are package-visible so ReflowBitmap can reach the document, page, text and
	 * layout while rendering.
	 */
	PDFReflowView mContainer;
	PDFPage mPage;
	PDFText mText;
	PDFText mReflowText;
	PDFTextReflowPrint mReflowPrint;
	private LoadReflowTextRequest mLoadReflowTextRequest;
	private LoadTextRequest mLoadTextRequest;
	private Rect mRectDest = new Rect();
	private Rect mRectSrc = new Rect();

	private Paint mPaint = new Paint();
	private int mHeight;
	private int mWidth;
	private int mPageNum;
	private float mScale;

	/**
	 * Each strip except the last is mBitmapsHeights tall; the last holds the remainder, which can
	 * be zero.
	 */
	private ReflowBitmap[] mBitmaps;
	private int mBitmapsHeights;
	private int mHighlightedTextLength;

	private ArrayList<Integer> mSearchResults = new ArrayList<Integer>();

	public ReflowPage(PDFReflowView container, int pageNum) {
		mPageNum = pageNum;
		mContainer = container;
		mHeight = 0;
	}

	public void clearAllBitmaps() {
		if (mBitmaps != null) {
			for (int i = 0; i < mBitmaps.length; i++) {
				mBitmaps[i].clear();
			}
		}
	}

	public void clearText() {
		if (mLoadReflowTextRequest != null) {
			RequestQueue.cancel(mLoadReflowTextRequest);
			mLoadReflowTextRequest = null;
		}
		mText = null;
		mReflowText = null;
		// NaN never equals any scale, so the next initReflowPrint() rebuilds the layout once the
		// text is back.
		mScale = Float.NaN;
		mSearchResults.clear();
	}

	/**
	 * Draws the part of the page below scroll pixels onto the canvas starting at y, clipped at
	 * pageBottom. It returns the height drawn, which is zero or negative when nothing fits.
	 */
	public int drawBitmaps(Canvas canvas, int scroll, int y, int pageBottom) {
		int page_height = getHeight() - scroll;
		int h = Math.min(page_height, pageBottom - y);
		if (h <= 0) return h;

		int page_end = getHeight() + y - scroll;
		Drawable d = mContainer.getPageBackground();
		if (mBitmaps != null) {
			// Example: with 500-px strips, scroll 1200 and h 700, the first strip is 2 and starts
			// 200 px above y, and the last strip is min(1900/500, length-1) = 3.
			int i = scroll / mBitmapsHeights;
			y -= scroll % mBitmapsHeights;
			int end = Math.min((scroll + h) / mBitmapsHeights, mBitmaps.length - 1);
			if (end >= i) {
				int bitmapsBottom = y + (end - i) * mBitmapsHeights + mBitmaps[end].getHeight();
				// When the height equals the minimum, the background keeps the full page_end;
				// otherwise it stops at the bottom of the last strip drawn.
				if (getHeight() != getMinHeight()) {
					page_end = bitmapsBottom;
				}
				d.setBounds(0, y, mWidth, page_end);
				d.draw(canvas);
				if (mContainer.isNightMode()) {
					mPaint.setColorFilter(NIGHT_MODE_COLOR_FILTER);
				}
				int padding = mContainer.mBitmapPadding;
				for (; i <= end; ++i, y += mBitmapsHeights) {
					if (i < 0) continue;
					Bitmap bitmap = mBitmaps[i].getBitmap();
					if (bitmap != null) {
						mRectDest.set(padding, y, padding + bitmap.getWidth(), y + bitmap.getHeight());
						mRectSrc.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
						canvas.drawBitmap(bitmap, mRectSrc, mRectDest, mPaint);
					}
				}
				// Reset the filter so the shared paint carries none into later draws.
				mPaint.setColorFilter(null);
			}
		} else {
			d.setBounds(0, y, mWidth, page_end);
			d.draw(canvas);
		}
		return h;
	}

	public void drawSearchResults(Canvas canvas, PDFMatrix matrix, int primaryHighlight, RectF visibleRect) {
		if (mSearchResults.isEmpty()) return;

		int i = 0;
		Paint paint = new Paint();
		for (int offset : mSearchResults) {
			if (i == primaryHighlight) {
				paint.setColor(mContainer.getPrimaryHighlightColor());
			} else {
				paint.setColor(mContainer.getSecondaryHighlightColor());
			}
			// Selecting from offset to offset plus the search length makes quadrilaterals() cover
			// only this match.
			mReflowText.setCursor(offset, false);
			mReflowText.setCursor(offset + mHighlightedTextLength, true);
			Path path = new Path();
			for (int j = 0; j < mReflowText.quadrilaterals(); j++) {
				Utils.quadraterialToPath(path, mReflowText.getQuadrilateral(j), matrix, visibleRect);
			}
			canvas.drawPath(path, paint);
			i++;
		}
	}

	/**
	 * The result never falls below the container's minimum page height.
	 */
	public int getClampedHeight() {
		return Math.max(getMinHeight(), mHeight);
	}

	public int getHeight() {
		return mHeight;
	}

	public int getHighlightOffset(int highlightedIndex) {
		return mSearchResults.get(highlightedIndex).intValue();
	}

	public int getHighlightsCount() {
		return mSearchResults.size();
	}

	protected int getMinHeight() {
		return mContainer.getMinPageHeight();
	}

	public int getPageNum() {
		return mPageNum;
	}

	public void initReflowPrint(float scale, int pageWidth) {
		if (mText != null) {
			// The layout is rebuilt only when the scale or width changes, so existing strips and
			// their loads are kept otherwise.
			if (scale != mScale || pageWidth != mWidth) {
				int printWidth = pageWidth - mContainer.mBitmapPadding * 2;
				mReflowPrint = new PDFTextReflowPrint(mText, scale, printWidth);
				if (mLoadReflowTextRequest != null) {
					RequestQueue.cancel(mLoadReflowTextRequest);
				}
				RequestQueue.post(mLoadReflowTextRequest = new LoadReflowTextRequest(mContainer.getDocument()));
				// The total height is rounded to the nearest pixel.
				mHeight = (int) (mReflowPrint.getTotalHeight() + 0.5f);
				mWidth = pageWidth;
				mScale = scale;
				int lc = mReflowPrint.getLinesCount();
				// Pages with fewer than three lines use one strip for the whole height; the others
				// use strips half the print width tall. Example: printWidth 600 and height 1000
				// give 300-px strips, p = 3, and four strips with the last one 100 px tall.
				if (lc < 3 && mHeight > 0) {
					mBitmapsHeights = mHeight;
					mBitmaps = new ReflowBitmap[1];
					mBitmaps[0] = new ReflowBitmap(this, 0, printWidth, mHeight);
				} else {
					mBitmapsHeights = printWidth / 2;
					int p = mHeight / mBitmapsHeights;
					mBitmaps = new ReflowBitmap[p + 1];
					for (int i = 0; i < p; ++i) {
						mBitmaps[i] = new ReflowBitmap(this, i * mBitmapsHeights, printWidth, mBitmapsHeights);
					}
					mBitmaps[p] = new ReflowBitmap(this, p * mBitmapsHeights, printWidth, mHeight % mBitmapsHeights);
				}
			}
		}
		// This is applied on every call, even without text, so an unloaded page still takes the
		// minimum height.
		mHeight = Math.max(getMinHeight(), mHeight);
	}

	public boolean isLoadingText() {
		return mLoadTextRequest != null;
	}

	/**
	 * Strips overlapping the range from top to top+height are loaded and all others are cleared,
	 * so only strips in that range keep bitmaps.
	 */
	public void loadBitmaps(int top, int height) {
		if (mReflowPrint == null || mBitmaps == null) return;

		int s = top / mBitmapsHeights;
		int e = (top + height) / mBitmapsHeights;
		int i = 0;
		for (; i < s; ++i) {
			if (i >= mBitmaps.length) {
				break;
			}
			mBitmaps[i].clear();
		}
		// Math.max guards against a negative top, which makes s negative.
		for (i = Math.max(s, 0); i < e + 1; ++i) {
			if (i >= mBitmaps.length) {
				break;
			}
			mBitmaps[i].load();
		}
		for (; i < mBitmaps.length; ++i) {
			mBitmaps[i].clear();
		}
	}

	public void loadText() {
		if (mText == null && mLoadTextRequest == null) {
			Log.d(TAG, "loadText start " + mPageNum);
			RequestQueue.post(mLoadTextRequest = new LoadTextRequest(mContainer.getDocument()));
		}
	}

	/**
	 * Matches are found in the reflowed text, not mText, and each search resumes at the end of the
	 * previous match.
	 */
	protected void updateHighlights(String searchString) {
		mSearchResults.clear();
		if (searchString == null || mReflowText == null) return;

		mHighlightedTextLength = searchString.length();
		int offset = 0;
		while (true) {
			offset = mReflowText.indexOf(searchString, offset);
			if (offset >= 0) {
				mSearchResults.add(offset);
				offset += mHighlightedTextLength;
			} else {
				break;
			}
		}
	}

	private class LoadReflowTextRequest extends RequestQueue.DocumentRequest {
		private PDFText text;

		protected LoadReflowTextRequest(PDFDocument doc) {
			super(doc);
		}

		@Override
		public void onAsyncExec() {
			// Fields are copied to locals because this runs off the UI thread while
			// initReflowPrint() or clearText() may replace them.
			PDFPage page = mPage;
			PDFTextReflowPrint rp = mReflowPrint;
			PDFText pdftext = mText;
			if (pdftext != null && rp != null && page != null) {
				text = new PDFText();
				page.loadReflowText(rp, pdftext, text, mReqCancellationSignal);
			}
		}

		@Override
		public void onRequestFinished(Throwable error) {
			if (error == null) {
				mReflowText = text;
				// Search and selection work on the reflowed text: the view takes its highlights
				// now.
				mContainer.onPageTextLoaded(ReflowPage.this, null);
			}
		}
	}

	private class LoadTextRequest extends RequestQueue.DocumentRequest {
		private PDFText text;

		protected LoadTextRequest(PDFDocument doc) {
			super(doc);
		}

		@Override
		public void onAsyncExec() {
			Log.d(TAG, "LoadTextRequest.onAsyncExec start");
			// mPage is only created here, so it stays null until the first text load runs.
			mPage = new PDFPage(mReqDocument);
			mPage.open(mPageNum);
			text = new PDFText();
			PDFError.throwError(mPage.loadContent(new PDFMatrix(), null, 0, text, 17));
			text.reorderSequencesGeographically(new PDFMatrix());
			Log.d(TAG, "LoadTextRequest.onAsyncExec end");
		}

		@Override
		public void onRequestFinished(Throwable error) {
			if (error == null) {
				// The text is kept only on success, but mLoadTextRequest is cleared either way, so
				// loadText() can post again after an error.
				mText = text;
			}
			mLoadTextRequest = null;
			mContainer.onPageTextLoaded(ReflowPage.this, error);
		}
	}
}
