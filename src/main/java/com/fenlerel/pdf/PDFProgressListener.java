/*
 * Keeps the current and maximum progress in AtomicLongs, so these counters can be set and read
 * from different threads without locking. A native counterpart is created by init in the
 * constructor and released by destroy on finalization. getHandle exposes this counterpart for
 * native calls.
 */
package com.fenlerel.pdf;

import java.util.concurrent.atomic.AtomicLong;

public class PDFProgressListener
{
	private long _handle = 0;

	/**
	 * Both counters start at 0 and are only replaced by the setters, never clamped against each
	 * other.
	 */
	protected AtomicLong mProgressMax = new AtomicLong(0);
	
	protected AtomicLong mProgress = new AtomicLong(0);
	
	public long getHandle()
	{
		return _handle;
	}
	
	public PDFProgressListener()
	{
		PDFError.throwError(init());
	}
	
	@Override protected void finalize() throws Throwable
	{
		destroy();
		super.finalize();
	}
	
	public long getProgress()
	{
		return mProgress.get();
	}

	public long getProgressMax()
	{
		return mProgressMax.get();
	}

	public void setProgress(long m_progress)
	{
		this.mProgress.set(m_progress);
	}

	public void setProgressMax(long m_progressMax)
	{
		this.mProgressMax.set(m_progressMax);
	}

	/**
	 * Native methods
	 */
	private native int init();

	private native void destroy();
}
