package com.fenlerel.pdf.ui.content;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * A {@link com.fenlerel.pdf.ui.content.ContentView} that is sized
 * automatically based on a pre-set ratio.
 */
public class AutoSizeContentView extends ContentView
{
	/**
	 * Height is derived as width times this ratio; a width of 200 and a ratio of 1.5 give a height
	 * of 300.
	 */
	private float mRatio = 1.0f;

	public AutoSizeContentView(Context context)
	{
		this(context, null, 0);
	}

	public AutoSizeContentView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AutoSizeContentView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Only the width follows the parent's measure spec; the height spec is ignored.
		int w = ViewGroup.getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int h = (int)(w * mRatio);

		setMeasuredDimension(w, h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Keeps the reported height consistent with the ratio, whatever height layout assigned.
		h = (int)(w * mRatio);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * A ratio of the height of the control divided by its width.
	 * @param ratio height / width
	 */
	public void setHeightToWidthRatio(float ratio)
	{
		mRatio = ratio;
	}
}
