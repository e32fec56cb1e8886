/*
 * Chooses between two JPEG shots of the same scene, where jpeg0 is the flashed one according to
 * the log text, by finding a page quadrilateral in each and then running a native focus measure,
 * and reports the chosen side through MeasureFocusListener. start() is re-entered step by step:
 * each call runs LSD on a 300x300 scaling of the next image whose quad is still null, and
 * onLsdFinished stores the corners and calls start() again. Once both quads exist, a background
 * AsyncTask calls the native MeasureFocus, and onPostExecute reports side 0 for a result of 1 and
 * side 1 otherwise. The private callbacks decode a bitmap per side from its JPEG and cache it
 * until that side is discarded. A side whose image cannot be prepared gets an empty quad, so the
 * other side wins without measuring.
 */
package com.quatetix.bookscanner.common.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.quatetix.bookscanner.common.DebugLog;
import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.image.Image;

import java.io.IOException;

public class MeasureFocusTask implements LsdNative.LsdListener {

    private final LogHelper mLog = new LogHelper(this, true);
    /**
     * Quads scaled by the LSD image width on both axes; null means LSD has not yet run for that
     * side, and length 0 means the image could not be prepared.
     */
    double[] mQuad0 = null;
    double[] mQuad1 = null;
	/**
	 * The same corners with x divided by width and y by height; these are the arrays handed to the
	 * listener.
	 */
	double[] mQuad0Ret = null;
    double[] mQuad1Ret = null;
    byte[] mJpeg0;
    byte[] mJpeg1;
    Bitmap mBitmap0;
	Bitmap mBitmap1;
	/**
	 * Written on the background thread by MeasureFocus and read in onPostExecute; 1 selects side
	 * 0.
	 */
	int mFlashedIsBetter; 
	boolean mQuadsGiven;
	boolean mFinished=false;
    QuadInfo mQuadInfo0;
    QuadInfo mQuadInfo1;
    
    MeasureFocusListener mListener;
    
    public interface MeasureFocusListener
    {
        public void onMeasureFocusFinished(int flashedIsBetter, QuadInfo quadInfo, double[] dstPoints, double dFocus);
    };
    

	public MeasureFocusTask(byte[] jpeg0, byte[] jpeg1, MeasureFocusListener listener)
	{
		mJpeg0 = jpeg0;
		mJpeg1 = jpeg1;
        mListener = listener;
	}
	
	@SuppressWarnings("unused")
	private Object AllocScaledBitmapCallback(int scaleToWidth, int scaleToHeight, int side)
	{
	    mLog.d("GetBitmapCallback: requested bitmap");
	    try
        {
	        // Side 0 selects the first image and any other value the second; the first decoded
	        // bitmap is cached and returned for later requests, whatever size they ask for.
	        Bitmap scaledBitmap = side==0 ? mBitmap0 : mBitmap1;
	        if (scaledBitmap == null)
	        {
		        Image imgBook = side==0 ? new Image(mJpeg0) : new Image(mJpeg1);
		        scaledBitmap = imgBook.getScaledBitmap(scaleToWidth, scaleToHeight, null, Image.RestrictMemory.NONE);
                if (side==0)
			        mBitmap0 = scaledBitmap;
                else
                    mBitmap1 = scaledBitmap;
	        }
	        int h = scaledBitmap.getHeight();
	        int w = scaledBitmap.getWidth();
	        mLog.d("GetBitmapCallback: send bitmap top of w:" + scaledBitmap.getWidth() + ", h:" + scaledBitmap.getHeight());
	        return scaledBitmap;
        }
        catch (OutOfMemoryError err)
        {
            mLog.e("GetBitmapCallback: Out of Memory error!");
        }
        catch (IOException e)
        {
            mLog.e(e.toString());
        }
        catch (Image.ImageException e)
        {
            e.printStackTrace();
            mLog.e("imbot = new Image(mJpegTop) failed");
        }
        catch (Exception e)
        {
            mLog.e(e.toString());
        }
		// Every failure, including running out of memory, ends here as null.
		return null;
	}
	
	@SuppressWarnings("unused")
	private void DiscardBitmapCallback(int side)
	{
		// Drops both the JPEG and the cached bitmap of a side so this task no longer holds either.
		if (side==0)
		{
			mJpeg0 = null;
			mBitmap0 = null;
		}
		else
		{
			mJpeg1 = null;
			mBitmap1 = null;
		}
	}

	@SuppressWarnings("unused")
	private Object GetBitmapCallback(int side)
	{
		// Width and height 0 are passed on to Image.getScaledBitmap unchanged; a side with a
		// cached bitmap returns that bitmap instead.
		return AllocScaledBitmapCallback(0, 0, side);
	}

	@SuppressWarnings("unused")
	private boolean CancelCallback()
	{
		return false;
	}

    @SuppressWarnings("unused")
	private boolean ProgressCallback(int progress)
	{
		return true;
	}
    
	/**
	 * Its int result is compared with 1 in onPostExecute, and the focus value comes back through
	 * element 0 of the array.
	 */
	private native int MeasureFocus(double[] dFocus);
	
	class MeasureFocusAsync extends AsyncTask<Void, Void, Void>
	{
	    double m_dFocus = 0;
	    
        @Override
        protected Void doInBackground(Void... params)
        {
            // A one-element array lets the native call hand back the focus value alongside its
            // return code.
            double[] adFocus = new double[] {0};
            try
            {
                mFlashedIsBetter = MeasureFocus(adFocus);
            }
            catch (Throwable e)
            {
                mLog.e("MeasureFocusAsync native crash: " + e.getMessage());
                // don't flash
                mFlashedIsBetter = 0;
            }
            // Stays 0 if the native call threw before writing it.
            m_dFocus = adFocus[0];
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            mLog.d("mFlashedIsBetter: " + mFlashedIsBetter);
            DebugLog.log("MeasureFocusTask");
            // A result of 1 reports side 0's corners; 0 or any other value reports side 1's.
            if(mFlashedIsBetter == 1)
                mListener.onMeasureFocusFinished(mFlashedIsBetter, mQuadInfo0, mQuad0Ret, m_dFocus);
            else
                mListener.onMeasureFocusFinished(mFlashedIsBetter, mQuadInfo1, mQuad1Ret, m_dFocus);
        }
	    
	}
	
    public void start()
    {
        mLog.d("MeasureFocusTask start");
        DebugLog.log("MeasureFocusTask");
        // Without jpeg0 there is nothing to compare, so side 1 wins with focus 999999 when jpeg1
        // exists and 0 when it does not; on a first call mQuadInfo1 and mQuad1 are still null.
        if (mJpeg0 == null)
        {
            mLog.e("Flashed picture is not given. Return directive to not use flash.");
            mListener.onMeasureFocusFinished(0, mQuadInfo1, mQuad1, mJpeg1!=null ? 999999 : 0);
            mLog.d("MeasureFocusTask end");
            return;
        }
        
        // Each branch starts one asynchronous LSD run whose onLsdFinished fills the next quad and
        // re-enters start, so side 0 is always handled before side 1.
        if (mQuad0 == null)
        {
            try
            {
                Image imageForLSD = new Image(mJpeg0);
                Bitmap bitmap = imageForLSD.getScaledBitmap(300, 300, null, Image.RestrictMemory.HARD);
                new LsdNative().startOnExecutor(bitmap, null, this, false);
            }
            catch (Exception e)
            {
                mLog.e(e.toString());
                // An empty array marks side 0 as failed, and the recursive call moves on to side
                // 1.
                mQuad0 = new double[0];
                start();
            }
        }
        else if (mQuad1 == null)
        {
            try
            {
                Image imageForLSD = new Image(mJpeg1);
                Bitmap bitmap = imageForLSD.getScaledBitmap(300, 300, null, Image.RestrictMemory.HARD);
                new LsdNative().startOnExecutor(bitmap, null, this, false);
            }
            catch (Exception e)
            {
                mLog.e(e.toString());
                // Marks side 1 as failed, so the recursive call reaches the final branch, which
                // picks side 0.
                mQuad1 = new double[0];
                start();
            }
        }
        else
        {
            // Length 0 is set when an image could not be prepared for LSD, since onLsdFinished
            // always allocates 8 slots.
            // A missing quad on one side chooses the other side without running the focus measure.
            if (mQuad0.length == 0)
            {
                mLog.d("MeasureFocusTask end");
                mListener.onMeasureFocusFinished(0, mQuadInfo1, mQuad1Ret, mJpeg1!=null ? 999999 : 0);
                return;
            }

            if (mQuad1.length == 0)
            {
                mLog.d("MeasureFocusTask end");
                mListener.onMeasureFocusFinished(1, mQuadInfo0, mQuad0Ret, mJpeg0!=null ? 999999 : 0);
                return;
            }

            try
            {
                // Both quads have 8 slots here, even when LSD found no corners and left them all
                // zero.
                MeasureFocusAsync asyncMeasureFocus = new MeasureFocusAsync();
                asyncMeasureFocus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            catch (Exception e)
            {
                mLog.e(e.toString());
            }
            catch (Error e)
            {
                mLog.e(e.toString());
            }            
        }
    }

	@Override
	public void onLsdFinished(int width, int height, double[] dstPoints, int[] srcPoints,
			Double elapsedTime) {
        // Keeps pixel coordinates, with elapsedTime stored as its error; it is null when LSD
        // returned no corners.
        QuadInfo quadInfo = (srcPoints!=null) && (srcPoints.length!=0) ? new QuadInfo(width, height, srcPoints, 0, elapsedTime) : null;
        
        // Fills side 0 first and side 1 on any later call, including after side 0 was marked
        // failed with an empty array.
        if (mQuad0 == null)
        {
            mQuad0 = new double[8];
            mQuad0Ret = new double[8];
            if(srcPoints!=null && srcPoints.length != 0)
            {
                mQuadInfo0 = quadInfo;
                // Both x and y are divided by width here; e.g. point (150,100) in a 300x200 image
                // becomes (0.5, 0.333).
                for(int i=0; i<8; i++)
                    mQuad0[i] = (double)srcPoints[i]/Double.valueOf(width);
                // Per-axis scaling, so the same point becomes (0.5, 0.5).
                for(int i=0; i<4; i++)
                {
                    mQuad0Ret[i*2+0] = (double)srcPoints[i*2+0]/Double.valueOf(width); 
                    mQuad0Ret[i*2+1] = (double)srcPoints[i*2+1]/Double.valueOf(height);
                }
            }
            else
            {
                mLog.e("Empty quad given.");
            }
        }
        else 
        {
            mQuad1 = new double[8];
            mQuad1Ret = new double[8];
            if(srcPoints!=null && srcPoints.length != 0)
            {
                mQuadInfo1 = quadInfo;
                for(int i=0; i<8; i++)
                    mQuad1[i] = (double)srcPoints[i]/Double.valueOf(width);
                for(int i=0; i<4; i++)
                {
                    mQuad1Ret[i*2+0] = (double)srcPoints[i*2+0]/Double.valueOf(width); 
                    mQuad1Ret[i*2+1] = (double)srcPoints[i*2+1]/Double.valueOf(height);
                }
            }
            else
            {
                mLog.e("Empty quad given.");
            }
        }
		// Continues the sequence: LSD on side 1, or the focus measure once both sides are done.
		start();
	}

	@Override
	public void onLsdCancelled() {

	}

	@Override
	public void onLsdProgress(long n) {
	}

	@Override
	public void onLsdBookFinished(int width, int height, double[] make3DPoints,
			double[] reference3DPoints, double[] model3DPoints, boolean[] goodLines, Double elapsedTime) {
	}

}
