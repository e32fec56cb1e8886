/*
 * Keeps RecyclingImageView's drawable handling and changes only measurement, so the view is always
 * as tall as it is wide.
 */
package com.quatetix.bookscanner.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * RecyclingImageView variant whose height always equals its measured width
 */
public class SquareRecyclingImageView extends RecyclingImageView {

    public SquareRecyclingImageView(Context context) {
        super(context);
    }

    public SquareRecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int measuredWidth = getMeasuredWidth();
        // The height spec is ignored; the width chosen by super.onMeasure is used for both sides.
        setMeasuredDimension(measuredWidth, measuredWidth);
    }
}
