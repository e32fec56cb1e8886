/*
 * Runs native quad or book detection in an AsyncTask on a Bitmap or on an NV21 or YUV_420_888
 * camera buffer, and reports edges, points, error, progress and cancellation through LsdListener.
 * The start methods choose one of the two task classes by the book flag and store it in mTask.
 * cancel() reads mTask, and each task sets mTask back to null when it finishes or is cancelled.
 * Each task's callback methods have no Java callers here and read the task's own cancel flag. The
 * static quadDistortionDegrees separately measures the angle between a quad's diagonals.
 */
package com.quatetix.bookscanner.common.util;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.os.AsyncTask;

import com.quatetix.bookscanner.common.LogHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class LsdNative {

	private final LogHelper log = new LogHelper(this, true);
	/**
	 * Latest task started. Each start call replaces it, so cancel() reaches only the newest task.
	 */
	private AsyncTask<Void, Long, Void> mTask;

	/**
	 * Takes four x,y pairs. The points with the smallest and largest x+y are taken as one diagonal
	 * and the other two as the second diagonal. The angle between the diagonals is then folded
	 * into 0..45 degrees.
	 */
	public static float quadDistortionDegrees(Double[] quadPtCoords) {

		LogHelper lh = new LogHelper(new Object(), true);
		final String TAG_QDD = "quadDistortionDegrees";
		lh.d(TAG_QDD + " start");

		// a null quad counts as undistorted
		if (quadPtCoords == null) {
			return 0.0f;
		}

		// Exactly four points are required; any other length throws instead of returning.
		if (quadPtCoords.length != 8) {
			lh.e("quad length != 8!");
			throw new RuntimeException(
					"quadDistortionDegrees: quadPtCoords.length != 8");
		}

		// find min, max by x + y
		Double minXY, maxXY;
		int minIndex, maxIndex;
		minXY = quadPtCoords[0] + quadPtCoords[1];
		maxXY = minXY;
		minIndex = maxIndex = 0;
		// Point 0 seeds min and max. The strict comparisons keep the earliest index when sums tie.
		for (int i = 1; i < 4; ++i) {
			Double ptSum = quadPtCoords[i * 2 + 0] + quadPtCoords[i * 2 + 1];
			if (ptSum > maxXY) {
				maxXY = ptSum;
				maxIndex = i;
			}
			if (ptSum < minXY) {
				minXY = ptSum;
				minIndex = i;
			}
		}

		// Both lists hold flat x,y pairs, in the points' original index order.
		ArrayList<Double> maxminPts = new ArrayList<>(), otherPts = new ArrayList<>();
		for (int i = 0; i < 4; ++i) {
			if (i == maxIndex || i == minIndex) {
				maxminPts.add(quadPtCoords[i * 2 + 0]);
				maxminPts.add(quadPtCoords[i * 2 + 1]);
			} else {
				otherPts.add(quadPtCoords[i * 2 + 0]);
				otherPts.add(quadPtCoords[i * 2 + 1]);
			}
		}

		// assume maxminPts are opposite: 02, 13
		Double[] sideA = new Double[2], sideB = new Double[2];
		// Each diagonal vector runs from the later point to the earlier one in index order.
		// Reversing one vector turns the angle into 180 minus the angle, and the folds below map
		// both to the same value.
		for (int i = 0; i < 2; ++i) {
			sideA[i] = maxminPts.get(i) - maxminPts.get(i + 2);
			sideB[i] = otherPts.get(i) - otherPts.get(i + 2);
		}

		final float PI = 3.14159265358979f;

		// acos of the normalised dot product gives 0..180 degrees. A zero-length diagonal makes
		// the division NaN, and NaN passes through the folds unchanged.
		float theta =
				(float) Math.acos(
						( sideA[0] * sideB[0] + sideA[1] * sideB[1] ) /
								Math.sqrt( sideA[0] * sideA[0] +
										sideA[1] * sideA[1] ) /
								Math.sqrt( sideB[0] * sideB[0] +
										sideB[1] * sideB[1] ) ) * 180.0f / PI;

		if (theta < 0) {
			theta = -theta;
		}
		// Folding example: for a square (0,0),(1,0),(1,1),(0,1) the diagonals are (-1,-1) and
		// (1,-1), their dot product is 0, and acos gives 90. The 45 fold then returns 0. For the
		// rectangle (0,0),(2,0),(2,1),(0,1), the cosine is -3/5, giving 126.87, which folds to
		// 36.87.
		if (theta > 90.0f) {
			theta -= 90.0f;
		}
		if (theta > 45.0f) {
			theta = 90.0f - theta;
		}

		lh.d(TAG_QDD + " end");
		return theta;
	}

	public static native boolean IsQuadGood(int width, int height, int[] quad);

	static {
		// Runs once when the class is initialised, so the library is loaded before any native
		// method here is called.
		System.loadLibrary("jpeg-turbo");
	}

	/**
	 * These callbacks arrive through AsyncTask's main-thread hooks. When detection throws, the
	 * result arrays and error arrive as null.
	 */
	public interface LsdListener {
		void onLsdFinished(int width, int height, double[] edges, int[] quad, Double quaderror);
		void onLsdBookFinished(int width, int height, double[] edges,
							   double[] bookpoints, double[] auxarcpoints, boolean[] auxarcpresent,
							   Double bookerror);
		void onLsdCancelled();
		void onLsdProgress(long progress);
	}

	public interface NormalizedQuadListener {
		void onNormalizedQuadGiven(QuadInfo newQuadInfo, double[] quadpoints);
	}

	/**
	 * Setting the task's own mCancelled makes CancelCallback and ProgressCallback report a stop.
	 * cancel(false) does not interrupt the worker thread. With no running task this does nothing.
	 */
	public void cancel() {
		log.e("mTask cancelled.");
		if (mTask != null) {
			if (mTask instanceof LsdAsync) {
				LsdAsync task = (LsdAsync) mTask;
				task.mCancelled = true;
			} else if (mTask instanceof LsdBookAsync) {
				LsdBookAsync task = (LsdBookAsync) mTask;
				task.mCancelled = true;
			} else {
				throw new UnsupportedOperationException();
			}
			mTask.cancel(false);
		}
	}

	/**
	 * execute() uses AsyncTask's default executor, which runs tasks one at a time.
	 */
	public void start(Bitmap bmp, int[] lastQuad, LsdListener lsdlistener,
					  boolean book) {
		AsyncTask<Void, Long, Void> task =
				book?new LsdBookAsync(bmp, lsdlistener):
				new LsdAsync(bmp, lastQuad, lsdlistener);
		mTask = task;
		mTask.execute();
	}

	/**
	 * Same as start, but the thread-pool executor lets this task run alongside other AsyncTasks.
	 */
	public void startOnExecutor(Bitmap bmp, int[] lastQuad, LsdListener lsdlistener,
							   boolean book) {
		AsyncTask<Void, Long, Void> task =
				book?new LsdBookAsync(bmp, lsdlistener):
				new LsdAsync(bmp, lastQuad, lsdlistener);
		mTask = task;
		mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * imageTypeFromFormat is an ImageFormat constant. lastQuad is ignored when book is true.
	 */
	public void start(int imageTypeFromFormat, final ByteBuffer imgbuf,
					  final int width, final int height, int[] lastQuad,
					  LsdListener lsdlistener, boolean book) {
		mTask = book?new LsdBookAsync(imageTypeFromFormat, imgbuf, width, height,
				lsdlistener):
				new LsdAsync(imageTypeFromFormat, imgbuf, width, height, lastQuad, lsdlistener);
		log.d("imagebuf: " + imgbuf + ", " + "width: " + width + ", " +
				"height: " + height + ", " + "lastQuad: " + Arrays.toString(lastQuad) + ", " +
				"listener: " + lsdlistener);
		mTask.execute();
		log.d("mTask started.");
	}

	private class LsdAsync extends AsyncTask<Void, Long, Void> {

		private Bitmap mBitmap;
		private final int[] mPrevQuad;
		ByteBuffer mImgBuf;
		boolean mCancelled = false;
		/**
		 * 0 means Bitmap input, 1 means NV21 and 2 means YUV_420_888. An unrecognised buffer
		 * format leaves it at -1.
		 */
		private int mImageType = -1;

		private double[] mEdges;
		private int[] mQuad;
		private Double mQuadError;
		private LsdListener mListener;
		private int mBmpWidth;
		private int mBmpHeight;

		/**
		 * Returns an unfiltered copy of mBitmap scaled to width by height. It reads mBitmap, so it
		 * must run before DiscardBitmapCallback.
		 */
		@SuppressWarnings("unused")
		private Object AllocScaledBitmapCallback(int width, int height,
												 int scaledHeight) {
			return Bitmap.createScaledBitmap(mBitmap, width, height, false);
		}

		/**
		 * Drops the task's reference so the source bitmap can be collected while detection
		 * continues.
		 */
		@SuppressWarnings("unused")
		private void DiscardBitmapCallback(int guarddummy) {
			mBitmap = null;
		}

		@SuppressWarnings("unused")
		private boolean CancelCallback() {
			return mCancelled || isCancelled();
		}

		/**
		 * Forwards progress to onProgressUpdate on the main thread. The return value is true while
		 * the task should keep going.
		 */
		@SuppressWarnings("unused")
		private boolean ProgressCallback(int progress) {
			this.publishProgress((long) progress);
			return !mCancelled && !isCancelled();
		}

		LsdAsync(Bitmap bmp, int[] lastQuad, LsdListener listener) {
			log.d("constructor start");
			mBitmap = bmp;
			mImgBuf = null;
			mImageType = 0;
			mListener = listener;
			mBmpWidth = bmp.getWidth();
			mBmpHeight = bmp.getHeight();
			// A given lastQuad is kept by reference, not copied.
			if (lastQuad == null) {
				mPrevQuad = new int[8];
				for (int i = 0; i < 8; ++i) {
					mPrevQuad[i] = -1;        // flag as uninitialized
				}
			} else
				mPrevQuad = lastQuad;
			log.d("constructor end");
		}

		LsdAsync(int imageTypeFromFormat, ByteBuffer imgbuf, int width, int height, int[] lastQuad, LsdListener listener) {
			log.d("large constructor start");
			// mListener is still null in a new instance, so this logs only when a null listener is
			// passed.
			if (mListener != null || listener == null) {
				log.e("mListener != null && listener == null");
			}
			log.d("constructor chkpt 2");
			mImgBuf = imgbuf;
			mBitmap = null;
			mListener = listener;
			mBmpWidth = width;
			mBmpHeight = height;
			if (lastQuad == null) {
				mPrevQuad = new int[8];
				for (int i = 0; i < 8; ++i) {
					mPrevQuad[i] = -1;        // flag as uninitialized
				}
			} else
				mPrevQuad = lastQuad;
			log.d("constructor chkpt 3");
			switch (imageTypeFromFormat) {
				case ImageFormat.NV21:
					mImageType = 1;
					break;
				case ImageFormat.YUV_420_888:
					mImageType = 2;
					break;
			}
			log.d("large constructor end");
		}

		@Override
		protected void onCancelled() {
			if (mListener != null) {
				mListener.onLsdCancelled();
			}
			mTask = null;
		}

		@Override
		protected Void doInBackground(Void... voids) {


			log.d("doInBackground start");
			long quad_detection_time = System.nanoTime();
			try {
				// This only logs; detection is still attempted.
				if (mBitmap == null && mImageType == 0) {
					log.d("QuadDetection bitmap is null and no image in buffer!");
				}
				log.d("quad detection will be called next");
				// The backing array is passed only for NV21; array() throws for a buffer that has
				// no array, and the catch below handles that. Results hold edges as four doubles
				// per edge, then the quad, then the quad error.
				final Object[] results = QuadDetection(mImageType, mImageType != 1 ? null : mImgBuf.array(),
						mImgBuf);
				log.d("quad detection done");
				mEdges = (double[]) results[0];
				mQuad = (int[]) results[1];
				mQuadError = (Double) results[2];
			} catch (Throwable e) {
				log.e(e.getMessage());
				mEdges = null;
				mQuad = null;
				mQuadError = null;
			}
			// Converts elapsed nanoseconds to milliseconds.
			quad_detection_time =
					(System.nanoTime() - quad_detection_time) / 1000000;
			log.d("QuadDetection() CPU time " + quad_detection_time);
			log.d("QuadDetection edges " + (mEdges != null ? mEdges.length / 4 : 0));
			log.d("QuadDetection quads " + (mQuad != null ? mQuad.length : 0));
			log.d("doInBackground end");

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			// Runs on the main thread after doInBackground; the width and height are those of the
			// input image.
			if (mListener != null) {
				mListener.onLsdFinished(mBmpWidth, mBmpHeight, mEdges, mQuad, mQuadError);
			}
			mTask = null;
		}

		@Override
		protected void onProgressUpdate(Long... prog) {
			if (mListener != null) {
				mListener.onLsdProgress(prog[0]);
			}
		}

		private native Object[] QuadDetection(int imageType, byte[] imageArr, ByteBuffer imgBuff);
	}

	private class LsdBookAsync extends AsyncTask<Void, Long, Void> {

		private Bitmap mBitmap;
		ByteBuffer mImgBuf;
		boolean mCancelled = false;
		private int mImageType = -1;

		private double[] mEdges;
		private double[] mBookPoints;
		private double[] mAuxArcPoints;
		private boolean[] mAuxArcPresent;
		private Double mBookDetectionError;
		private LsdListener mListener;
		private int mBmpWidth;
		private int mBmpHeight;

		@SuppressWarnings("unused")
		private Object AllocScaledBitmapCallback(int width, int height,
												 int scaledHeight) {
			return Bitmap.createScaledBitmap(mBitmap, width, height, false);
		}

		@SuppressWarnings("unused")
		private void DiscardBitmapCallback(int guarddummy) {
			// Same role as in LsdAsync: it releases the bitmap once native code no longer needs
			// it.
			mBitmap = null;
		}

		@SuppressWarnings("unused")
		private boolean CancelCallback() {
			// True once cancel() has flagged this task or AsyncTask has cancelled it.
			return mCancelled || isCancelled();
		}

		@SuppressWarnings("unused")
		private boolean ProgressCallback(int progress) {
			this.publishProgress((long) progress);
			return !mCancelled && !isCancelled();
		}

		private native Object[] BookDetection(int imageType, byte[] imageArr, ByteBuffer imgBuff);

		LsdBookAsync(Bitmap bmp, LsdListener listener) {
			log.d("constructor start");
			mBitmap = bmp;
			mImgBuf = null;
			mImageType = 0;
			mListener = listener;
			mBmpWidth = bmp.getWidth();
			mBmpHeight = bmp.getHeight();
			log.d("constructor end");
		}

		LsdBookAsync(int imageTypeFromFormat, ByteBuffer imgbuf, int width, int height, LsdListener listener) {
			log.d("large constructor start");
			if (mListener != null || listener == null) {
				log.e("mListener != null && listener == null");
			}
			log.d("constructor chkpt 2");
			mImgBuf = imgbuf;
			mBitmap = null;
			mListener = listener;
			mBmpWidth = width;
			mBmpHeight = height;
			log.d("constructor chkpt 3");
			switch (imageTypeFromFormat) {
				case ImageFormat.NV21:
					mImageType = 1;
					break;
				case ImageFormat.YUV_420_888:
					mImageType = 2;
					break;
			}
			log.d("large constructor end");
		}

		@Override
		protected void onCancelled() {
			if (mListener != null) {
				mListener.onLsdCancelled();
			}
			mTask = null;
		}

		@Override
		protected Void doInBackground(Void... voids) {

			log.d("doInBackground start");
			long book_detection_time = System.nanoTime();
			try {
				if (mBitmap == null && mImageType == 0) {
					log.d("BookDetection bitmap is null and no image in buffer!");
				}
				log.d("book detection will be called next");
				// As in quad detection, only NV21 passes the backing array. Results hold edges,
				// book points, arc points, arc-presence flags and the error, in that order.
				final Object[] results = BookDetection(mImageType,
						mImageType == 1 ? mImgBuf.array() : null, mImgBuf);
				log.d("book detection done");
				mEdges = (double[]) results[0];
				mBookPoints = (double[]) results[1];
				mAuxArcPoints = (double[]) results[2];
				mAuxArcPresent = (boolean[]) results[3];
				mBookDetectionError = (Double) results[4];
			} catch (Throwable e) {
				log.e(e.getMessage());
				mBookPoints = null;
				mAuxArcPoints = null;
				mAuxArcPresent = null;
				mBookDetectionError = null;
			}
			book_detection_time =
					(System.nanoTime() - book_detection_time) / 1000000;
			log.d("BookDetection() CPU time " + book_detection_time);
			log.d("BookDetection points " + (mBookPoints != null ? mBookPoints.length : 0));
			log.d("BookDetection ArcPoints " + (mAuxArcPoints != null ? mAuxArcPoints.length : 0));
			log.d("BookDetection AuxArcPresent " + (mAuxArcPoints != null ? mAuxArcPresent.length : 0));
			log.d("doInBackground end");
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			// onLsdBookFinished is still called with null book data after a failure.
			if (mListener != null) {
				mListener.onLsdBookFinished(mBmpWidth, mBmpHeight,
						mEdges, mBookPoints, mAuxArcPoints,
						mAuxArcPresent, mBookDetectionError);
			}
			mTask = null;
		}

		@Override
		protected void onProgressUpdate(Long... prog) {
			if (mListener != null) {
				mListener.onLsdProgress(prog[0]);
			}
		}
	}
}
