/*
 * Runs native image thresholding on an AsyncTask and reports to a ThresholdListener. start stores
 * all inputs in a new ThresholdAsync and executes it; doInBackground calls the native
 * ProcessImage, whose private callback methods let it fetch, scale, allocate and discard bitmaps,
 * report progress and poll for cancellation. Progress, completion and cancellation reach the
 * listener on the main thread through the AsyncTask callbacks, and a finishing task clears mTask
 * only if it is still the current one. mode() and cancel() act on that current task.
 */
package com.quatetix.bookscanner.common.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.quatetix.bookscanner.common.LogHelper;

public class ThresholdNative {
    public interface ThresholdListener {
        void onThresholdFinished(boolean succeeded, Bitmap bitmap, byte[] thresholdState);

        void onThresholdProgress(long progress);

        void onThresholdCancelled();
    }

    private final LogHelper mLog = new LogHelper(this, true);
    private ThresholdAsync mTask;

    static {
        // Runs once when the class is initialised, before any native method here can be called.
        System.loadLibrary("jpeg-turbo");
    }

    public static native int DetectOrientation(Bitmap bitmap);

    /**
     * Sets the flag polled by the callbacks and asks AsyncTask to cancel without interrupting; the
     * listener then receives onThresholdCancelled instead of onThresholdFinished.
     */
    public void cancel() {
        if (mTask != null) {
            mTask.mCancelled = true;
            mTask.cancel(false);
        }
    }

    /**
     * Returns -1 when no task was started or the last one has already finished or been cancelled.
     */
    public int mode() {
        if (mTask == null)
            return -1;
        else
            return mTask.mode();
    }

    public void start(Bitmap bitmap, int dstWidth, int dstHeight, boolean preview, Bitmap previewJpeg, int mode, double userBrightnessParam, byte[] thresholdState, ThresholdListener listener) {
        // Replaces mTask without cancelling an earlier task; the older one still reports to its
        // own listener but no longer clears mTask.
        mTask = new ThresholdAsync(bitmap, dstWidth, dstHeight, preview, previewJpeg, mode, userBrightnessParam, thresholdState, listener);
        mTask.execute();
    }

    private class ThresholdAsync extends AsyncTask<Void, Long, Void> implements TessBaseAPI.ProgressNotifier {
        private Bitmap mBitmap, mOutBitmap, mPreviewJpeg;
        private ThresholdListener mListener;
        boolean mCancelled = false;
        private int mTargetWidth, mTargetHeight, mMode, mResult;
        private double mUserBrightnessParam;
        private boolean mQuickPreview;
        private byte[] mThresholdState;

        ThresholdAsync(Bitmap bitmap, int dstWidth, int dstHeight, boolean preview, Bitmap previewJpeg,
                       int mode, double userBrightnessParam, byte[] thresholdState, ThresholdListener listener) {
            mBitmap = bitmap;
            mTargetWidth = dstWidth;
            mTargetHeight = dstHeight;
            mQuickPreview = preview;
            mPreviewJpeg = previewJpeg;
            mMode = mode;
            mUserBrightnessParam = userBrightnessParam;
            mListener = listener;
            // A null state is replaced by a new four-byte array, so ProcessImage always receives a
            // non-null buffer.
            if (thresholdState != null)
                mThresholdState = thresholdState;
            else
                mThresholdState = new byte[4];
        }

        @SuppressWarnings("unused")
        private Object AllocBitmapCallback(int width, int height) {
            // The allocated output is kept in mOutBitmap, which doInBackground checks afterwards
            // and onPostExecute hands to the listener.
            mOutBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            return mOutBitmap;
        }

        @SuppressWarnings("unused")
        private Object AllocScaledBitmapCallback(int width, int height, int bitmapIndex) {
            mLog.d("AllocScaledBitmapCallback " + bitmapIndex);
            // Once the main bitmap has been discarded, both indices return null, even when the
            // preview is still held. Otherwise index 0 scales the main bitmap and index 1 the
            // preview, each into a new unfiltered copy.
            if (mBitmap == null)
                return null;
            if (bitmapIndex == 0) {
                if (mBitmap != null)
                    return Bitmap.createScaledBitmap(mBitmap, width, height, false);
            } else if (bitmapIndex == 1) {
                if (mPreviewJpeg != null)
                    return Bitmap.createScaledBitmap(mPreviewJpeg, width, height, false);
            }
            return null;
        }

        @SuppressWarnings("unused")
        private boolean CancelCallback() {
            // True means keep going; it becomes false after cancel() or AsyncTask cancellation.
            return !mCancelled && !isCancelled();
        }

        @SuppressWarnings("unused")
        private void DiscardBitmapCallback(int bitmapIndex) {
            mLog.d("DiscardBitmapCallback " + bitmapIndex);
            // Dropping the references lets the bitmaps be garbage collected, if nothing else holds
            // them, while processing continues.
            if (bitmapIndex == 0)
                mBitmap = null;
            else if (bitmapIndex == 1)
                mPreviewJpeg = null;
        }

        @SuppressWarnings("unused")
        private Object GetBitmapCallback(int bitmapIndex) {
            mLog.d("GetBitmapCallback " + bitmapIndex);
            if (mBitmap == null)
                return null;
            if (bitmapIndex == 0)
                return mBitmap;
            else if (bitmapIndex == 1)
                return mPreviewJpeg;
            return null;
        }

        @SuppressWarnings("unused")
        private boolean ProgressCallback(int percent) {
            // Progress is relayed to onProgressUpdate on the main thread; the return value has the
            // same meaning as in CancelCallback.
            publishProgress((long) percent);
            return !mCancelled && !isCancelled();
        }

        int mode() {
            return mMode;
        }

        @Override
        protected void onCancelled() {
            if (mListener != null)
                mListener.onThresholdCancelled();
            // Compares against this task so that a newer task started in the meantime is left in
            // place.
            if (mTask == this)
                mTask = null;
        }

        @Override // Tesseract ProgressNotifier
        public void onProgressValues(TessBaseAPI.ProgressValues progressValues) {
            mLog.d("tesseract progress: " + progressValues.getPercent());
            mLog.d("tesseract bounding box left: " + progressValues.getCurrentWordRect().left);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Failures map to mResult 3 for OutOfMemoryError, 2 for any other Error and 1 for an
            // Exception; OutOfMemoryError is caught first because it is a subclass of Error.
            mLog.d("Threshold processing start (src size: " + mBitmap.getWidth() + "," + mBitmap.getHeight() + " target size " + mTargetWidth + "x" + mTargetHeight + "  mode: " + mMode + " preview: " + mQuickPreview + ")");
            mLog.d("Threshold state: " + mThresholdState.length + " bytes");
            long tick = System.nanoTime();
            Object[] results = null;
            try {
                results = ProcessImage(mBitmap.getWidth(), mBitmap.getHeight(), mTargetWidth, mTargetHeight, mQuickPreview, mThresholdState, mMode, mUserBrightnessParam);
            } catch (OutOfMemoryError e) {
                mLog.e("OutOfMemoryError during ThresholdNative: " + e.toString());
                mResult = 3;
                return null;
            } catch (Error e) {
                mLog.e("Error during ThresholdNative: " + e.toString());
                mResult = 2;
                return null;
            } catch (Exception e) {
                mLog.e("Exception during ThresholdNative: " + e.toString());
                mResult = 1;
                return null;
            }
            // A missing or short result array is also reported as 3.
            if (results == null || results.length <= 1 || results[0] == null || results[1] == null) {
                mResult = 3;
                return null;
            }

            // results[0] must hold an Integer and results[1] a byte array; the new state replaces
            // the input state and is what the listener receives.
            mResult = (int) results[0];
            mThresholdState = (byte[])results[1];
            mLog.d("Threshold processing CPU time " + (System.nanoTime() - tick) / 1000000);
            mLog.d("Threshold result " + mResult);
            mLog.d("Threshold result state: " + mThresholdState.length + " bytes");
            // A non-empty output bitmap forces mResult to 0 whatever the native code returned; for
            // example a native 5 with a 100x200 bitmap still counts as success, while without a
            // bitmap the native value stands.
            if (mOutBitmap == null || mOutBitmap.getHeight() <= 0 || mOutBitmap.getWidth() <= 0)
                ;
            else
                mResult = 0;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // mOutBitmap is cleared before the listener runs, so the task no longer refers to the
            // bitmap it hands over; success means mResult is 0.
            Bitmap outBitmap = mOutBitmap;
            mOutBitmap = null;
            if (mListener != null)
                mListener.onThresholdFinished(mResult == 0, outBitmap, mThresholdState);
            if (mTask == this)
                mTask = null;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            if (mListener != null)
                mListener.onThresholdProgress(progress[0]);
        }

        private native Object[] ProcessImage(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                             boolean preview, byte[] thresholdState, int mode, double userBrightnessParam);
    }
}
