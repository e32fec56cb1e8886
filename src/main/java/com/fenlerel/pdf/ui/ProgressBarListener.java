package com.fenlerel.pdf.ui;

import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import com.fenlerel.pdf.PDFProgressListener;

/**
 * Shows the engine's progress, reported from the worker thread, on a progress bar.
 */
public class ProgressBarListener extends PDFProgressListener
{
	private final ProgressBar mProgressBar;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mUpdate = new Runnable()
	{
		@Override
		public void run()
		{
			long max = getProgressMax();
			// The bar counts in ints: large values are scaled to 0..10000.
			mProgressBar.setMax(10000);
			// Progress is clamped to max, e.g. 50 of 200 gives 2500; a max of 0 or less shows 0.
			mProgressBar.setProgress(max > 0 ? (int) (10000 * Math.min(getProgress(), max) / max) : 0);
		}
	};

	public ProgressBarListener(ProgressBar progressBar)
	{
		mProgressBar = progressBar;
	}

	@Override
	public void setProgress(long progress)
	{
		super.setProgress(progress);
		// The bar is updated only on the main thread; each change posts a redraw there.
		mHandler.post(mUpdate);
	}

	@Override
	public void setProgressMax(long progressMax)
	{
		super.setProgressMax(progressMax);
		mHandler.post(mUpdate);
	}
}
