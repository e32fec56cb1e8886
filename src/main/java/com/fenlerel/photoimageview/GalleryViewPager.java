/*
 * A ViewPager whose swiping can be switched off, and which lets a TouchImageView page keep a
 * horizontal drag while that page can still scroll.
 */
package com.fenlerel.photoimageview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class GalleryViewPager extends ViewPager {

	private boolean swipeEnabled = true;

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// Returning true reports that the child can scroll, so the pager starts no page drag while
		// swiping is off.
		if (!swipeEnabled)
			return true;
		// dx is negated because canScrollHorizontally takes the direction the content moves, which
		// is opposite to the finger.
		return v instanceof TouchImageView ? ((TouchImageView) v).canScrollHorizontally(-dx) : super.canScroll(v, checkV, dx, x, y);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return swipeEnabled ? super.onInterceptTouchEvent(ev) : false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return swipeEnabled ? super.onTouchEvent(ev) : false;
	}

	public void setSwipeEnabled(boolean swipeEnabled) {
		this.swipeEnabled = swipeEnabled;
	}

	public GalleryViewPager(Context context) {
		this(context, null);
	}

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
