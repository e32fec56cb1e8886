/*
 * A ToggleButton whose elevation stays 0, because every setElevation call passes 0 to the
 * framework instead of the requested value.
 */
package com.quatetix.bookscanner.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * Toggle button without elevation
 */
public class ToggleButtonNoElevation extends ToggleButton {

    /**
     * The four-argument ToggleButton constructor exists only from API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ToggleButtonNoElevation(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ToggleButtonNoElevation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ToggleButtonNoElevation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleButtonNoElevation(Context context) {
        super(context);
    }

    /**
     * Only calls that go through setElevation are intercepted, and the requested value is dropped;
     * setElevation itself exists from API 21.
     */
    @Override
    public void setElevation(float elevation) {
        // Do not allow any elevation on the toggle button
        super.setElevation(0);
    }

}
