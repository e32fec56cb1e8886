package com.quatetix.bookscanner.image;

import com.quatetix.bookscanner.common.LogHelper;
import com.fenlerel.photoimageview.PhotoLoader;

public class RecyclableImageView extends PhotoLoader
{
	/**
	 * Counts how many holders use this view. The view is recycled once every use is released, but
	 * only if it was marked in use at least once; a view never marked in use is never recycled.
	 */
	public void markInUse(boolean isInUse)
	{
		synchronized (this)
		{
			if (isInUse)
			{
				refCount++;
				cached = true;
			} else
			{
				refCount--;
			}
		}

		recycleIfUnused();
	}

	protected RecyclableImageView() {
		super(null, null, null, null, 0);
	}
	
	private synchronized void recycleIfUnused()
	{
		if (refCount <= 0 && cached)
		{
			log.d("No longer being used or cached so recycling. " );
			recycle();
		}
	}
	
	private boolean cached; // Set to true upon use, to indicate that the
							// bitmap should be recycled when no longer needed
	private int refCount = 0;
	private LogHelper log = new LogHelper(this);
}
