/*
 * Stitches two JPEG images, top and bottom, into one image through the native stitchNative() and
 * returns the result as a JPEG byte array. Several private callbacks take an index, 0 for top and
 * any other value for bottom; they decode, hand out and release each source bitmap and allocate
 * the output bitmap. After stitching, doInBackground compresses mOutBitmap when mStitchSuccess is
 * set, and onPostExecute passes the bytes, or null, to the listener.
 */
package com.quatetix.bookscanner.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;

import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.common.util.LsdNative;
import com.quatetix.bookscanner.common.util.QuadInfo;
import com.quatetix.bookscanner.image.Image;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CropStitchTwoImagesTask extends AsyncTask<Void, Long, Void> implements LsdNative.NormalizedQuadListener {
    /**
     * Gates whether doInBackground compresses mOutBitmap; when false the listener gets null.
     */
    boolean mStitchSuccess;

    private Bitmap mBitmapTop = null;
    private Bitmap mBitmapBot = null;
    private int mWidthTop;
    private int mHeightTop;

    private final LogHelper mLog = new LogHelper(this, true);
    /**
     * Source JPEGs, kept until DiscardBitmapCallback drops the matching side.
     */
    byte[] mJpegTop;
    byte[] mJpegBot;
    Double[] mQuadTop;
    Double[] mQuadBot;
    bitmapListener mListener;
    Context mActivityContext;

    CropStitchTwoImagesTask(Context ctx, byte[] jpegTop, Double[] quadTop, byte[] jpegBot, Double[] quadBot, bitmapListener listener) {
        mJpegTop = jpegTop;
        mJpegBot = jpegBot;
        mQuadTop = quadTop;
        mQuadBot = quadBot;
        mListener = listener;
        mActivityContext = ctx;
    }

    /**
     * Creates the ARGB_8888 output bitmap of w by h and keeps it in mOutBitmap, which
     * doInBackground compresses to JPEG.
     */
    private Object AllocBitmapCallback(int w, int h) {
        mOutBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        return mOutBitmap;
    }

    /**
     * Ignores the size limits and decodes the requested image at full size through
     * GetBitmapCallback.
     */
    private Object AllocScaledBitmapCallback(int maxw, int maxh, int i) {
        return GetBitmapCallback(i);
    }

    /**
     * Drops both the decoded bitmap and the JPEG bytes for one side so they can be
     * garbage-collected; 0 means top, anything else bottom.
     */
    private void DiscardBitmapCallback(int i) {
        if (i == 0) {
            mBitmapTop = null;
            mJpegTop = null;
        } else {
            mBitmapBot = null;
            mJpegBot = null;
        }
    }

    /**
     * Decodes the requested JPEG with no scaling or memory restriction and caches it in the
     * matching field. On OutOfMemoryError or a decode failure the error is logged and the field's
     * current value is returned, null if that side was never decoded.
     */
    private Object GetBitmapCallback(int i) {
        mLog.d("GetBitmapCallback: requested bitmap");

        if (i == 0) {
            Image imtop = null;
            try {
                imtop = new Image(mJpegTop);

                mBitmapTop = imtop.getScaledBitmap(0, 0, null, Image.RestrictMemory.NONE);
                mBitmapTop.getHeight();
                mBitmapTop.getWidth();
                mLog.d("GetBitmapCallback: send bitmap top of w:" + mBitmapTop.getWidth() + ", h:" + mBitmapTop.getHeight());
            } catch (OutOfMemoryError oome) {
                mLog.e("GetBitmapCallback: Out of Memory error!");
            } catch (IOException e) {
                mLog.e(e.toString());
            } catch (Image.ImageException e) {
                e.printStackTrace();
                mLog.e("imbot = new Image(mJpegTop) failed");
            }
            return mBitmapTop;
        } else {
            Image imbot;
            try {
                imbot = new Image(mJpegBot);

                mBitmapBot = imbot.getScaledBitmap(0, 0, null, Image.RestrictMemory.NONE);
                mLog.d("GetBitmapCallback: send bitmap of w:" + mBitmapBot.getWidth() + ", h:" + mBitmapBot.getHeight());
            } catch (OutOfMemoryError oome) {
                mLog.e("GetBitmapCallback: Out of Memory error!");
            } catch (IOException e) {
                mLog.e(e.toString());
            } catch (Image.ImageException e) {
                mLog.e("imbot = new Image(mJpegBot) failed");
            }
            return mBitmapBot;
        }
    }

    /**
     * Reports a fixed progress of 50 whatever step number is given, and returns true.
     */
    private boolean ProgressCallback(int i) {
        publishProgress((long) 50);
        return true;
    }

    /**
     * Always returns false.
     */
    private boolean CancelCallback() {
        return false;
    }

    Bitmap mOutBitmap = null;
    byte[] oJpeg = null;
    @Override
    protected Void doInBackground(Void... params) {
        try {
            QuadInfo qti = null;
            try {
                List<Point> quad = new ArrayList<Point>();
                quad.add(new Point(0, 0));
                quad.add(new Point(0, 0));
                quad.add(new Point(0, 0));
                quad.add(new Point(0, 0));
                qti = new QuadInfo(1, 1, quad, 0);
                double err = qti.getError();
                stitchNative();

                // Compression runs only on success; otherwise oJpeg is null.
                if (mStitchSuccess) {
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    BufferedOutputStream bos = new BufferedOutputStream(bao);

                    // Quality 100 is the highest JPEG quality; the buffered stream must be flushed
                    // before reading bao, or trailing bytes would be missing.
                    mOutBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.flush();

                    oJpeg = bao.toByteArray();
                    int w = mOutBitmap.getWidth();
                    int h = mOutBitmap.getHeight();

                    mLog.d("mOutBitmap w,h: " + w + " " + h);
                } else {
                    oJpeg = null;
                }
            } catch (Exception e) {
                mLog.e(e.toString());
                oJpeg = null;
            } catch (Error e) {
                mLog.e(e.toString());
                oJpeg = null;
            }

            return null;
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            // The listener must accept a null array, which marks a failed stitch.
            mListener.onRectifiedBmpReady(oJpeg);
        } catch (Exception e) {
            mLog.e(e.toString());
        } catch (Error e) {
            mLog.e(e.toString());
        }
    }


    @Override
    public void onNormalizedQuadGiven(QuadInfo quadInfo, double[] quad) {

    }

    private native void stitchNative();

    public interface bitmapListener {
        void onRectifiedBmpReady(byte[] jpeg);
    }


    static {
        // Loads the native library when the class is initialized, before any call to stitchNative.
        System.loadLibrary("jpeg-turbo");
    }

}
