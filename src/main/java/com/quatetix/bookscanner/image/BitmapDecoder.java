/*
 * Groups two bitmap operations: one takes BitmapFactory decode options, the other takes a bitmap
 * to recycle.
 */
package com.quatetix.bookscanner.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDecoder
{
	
	protected Bitmap decodeBitmap(BitmapFactory.Options o)
	{
		throw null;
	}
	
	public void recycle(Bitmap bitmap)
	{
		throw null;
	}	
}
