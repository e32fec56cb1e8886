/*
 * Holds one horizontal strip of a reflowed page as a bitmap and renders it off the UI thread
 * through RequestQueue. load() posts a request only when no bitmap and no request exist. The
 * request renders the strip starting at mY, stores the bitmap on success, then notifies the page's
 * container. clear() either drops a finished bitmap or cancels the pending request.
 */
package com.fenlerel.pdf.ui.reflow;

import android.graphics.Bitmap;
import android.util.Log;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.ui.RequestQueue;

public class ReflowBitmap {
	private static final String TAG = "ReflowBitmap";
	private Bitmap mBitmap;
	private ReflowPage mPage;
	private LoadBitmapRequest mRequest;
	private int mWidth;
	private int mHeight;
	private int mY;

	public ReflowBitmap(ReflowPage page, int y, int width, int height) {
		mPage = page;
		mY = y;
		mWidth = width;
		mHeight = height;
	}

	/**
	 * Only one branch runs: once a bitmap is stored the request field has already been reset, so
	 * nothing needs cancelling.
	 */
	public void clear() {
		if (mBitmap != null) {
			mBitmap = null;
			Log.d(TAG, "bitmap cleared p=" + mPage.getPageNum() + " y=" + mY);
		} else if (mRequest != null) {
			Log.d(TAG, "bitmap cancelled p=" + mPage.getPageNum() + " y=" + mY);
			mRequest.cancel();
		}
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public int getHeight() {
		return mHeight;
	}

	public void load() {
		if (mBitmap == null && mRequest == null) {
			RequestQueue.post(mRequest = new LoadBitmapRequest(mPage.mContainer.getDocument()));
		}
	}
	
	private class LoadBitmapRequest extends RequestQueue.DocumentRequest {
		private Bitmap bitmap;

		protected LoadBitmapRequest(PDFDocument doc) {
			super(doc);
		}

		@Override
		public void onAsyncExec() {
			bitmap = mPage.mPage.printReflow(mPage.mReflowPrint, mPage.mText, mWidth, mHeight, mY,
					mReqCancellationSignal);
			// A null result still yields a bitmap, so the strip counts as loaded and load() will
			// not post it again.
			if (bitmap == null) {
				// fall back to an empty placeholder bitmap
				bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);;
			}
		}

		@Override
		public void onRequestFinished(Throwable error) {
			if (error == null) {
				mBitmap = bitmap;
			}
			mRequest = null;
			mPage.mContainer.onPageBitmapLoaded(error);
		}
	}
}
