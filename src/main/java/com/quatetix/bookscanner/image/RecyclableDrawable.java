package com.quatetix.bookscanner.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that counts the views showing it and recycles its bitmap once none does.
 */
public class RecyclableDrawable extends BitmapDrawable
{
	public RecyclableDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	/**
	 * Counts how many holders use this drawable. The bitmap is recycled once every use is
	 * released, but only if it was marked in use at least once.
	 */
	public void markInUse(boolean isInUse)
	{
		synchronized (this)
		{
			if (isInUse)
			{
				refCount++;
				// Once set, cached stays true. A drawable that was never marked in use is
				// therefore never recycled here.
				cached = true;
			} else
			{
				refCount--;
			}
		}

		// The check runs after every change. The bitmap is recycled the first time the count
		// reaches 0 or less, including after an unbalanced release.
		recycleIfUnused();
	}

	private synchronized void recycleIfUnused()
	{
		Bitmap bitmap = getBitmap();
		if (refCount <= 0 && cached && bitmap != null && !bitmap.isRecycled())
		{
			bitmap.recycle();
		}
	}

	private boolean cached;
	private int refCount = 0;
}
