/*
 * A LinearLayout that can take part in nested scrolling both as a scrolling child and as a parent.
 * Child-side calls all go to a NestedScrollingChildHelper, which tracks the enabled flag and the
 * current nested-scrolling parent. On the parent side, accepting and stopping a nested scroll and
 * reporting the axes go through a NestedScrollingParentHelper. The start, pre-scroll, scroll and
 * fling callbacks reach the framework LinearLayout only on API 21 and later; on older versions
 * they decline or do nothing.
 */
package com.quatetix.bookscanner.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.NestedScrollingParent;
import android.support.v4.view.NestedScrollingParentHelper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Adds support for nested scrolling to a LinearLayout
 */
public class NestedScrollLinearLayout extends LinearLayout implements NestedScrollingChild,
        NestedScrollingParent {
    /**
     * Every constructor creates both helpers, because every nested-scrolling override dereferences
     * one of them.
     */
    NestedScrollingChildHelper childHelper;
    NestedScrollingParentHelper parentHelper;

    public NestedScrollLinearLayout(Context context) {
        super(context);
        childHelper = new NestedScrollingChildHelper(this);
        parentHelper = new NestedScrollingParentHelper(this);
    }

    /**
     * The four-argument LinearLayout constructor exists only from API 21, so this overload must
     * not be used on older devices.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NestedScrollLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        childHelper = new NestedScrollingChildHelper(this);
        parentHelper = new NestedScrollingParentHelper(this);
    }

    public NestedScrollLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        childHelper = new NestedScrollingChildHelper(this);
        parentHelper = new NestedScrollingParentHelper(this);
    }

    public NestedScrollLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        childHelper = new NestedScrollingChildHelper(this);
        parentHelper = new NestedScrollingParentHelper(this);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow);
    }

    /**
     * Reports the axes that parentHelper recorded when a nested scroll was accepted, and none
     * after onStopNestedScroll.
     */
    @Override
    public int getNestedScrollAxes() {
        return parentHelper.getNestedScrollAxes();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        // Below API 21 the framework ViewGroup has no nested-scroll callbacks to call, so the
        // fling is reported as not consumed.
        if (Build.VERSION.SDK_INT >= 21) {
            return super.onNestedFling(target, velocityX, velocityY, consumed);
        }
        return false;
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        if (Build.VERSION.SDK_INT >= 21) {
            return super.onNestedPreFling(target, velocityX, velocityY);
        }
        return false;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // On older API levels nothing is consumed, and the consumed array stays as the caller
        // passed it.
        if (Build.VERSION.SDK_INT >= 21) {
            super.onNestedPreScroll(target, dx, dy, consumed);
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
                               int dyUnconsumed) {
        if (Build.VERSION.SDK_INT >= 21) {
            super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        }
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        // Stores the accepted axes in parentHelper; the nested-scroll protocol calls this only
        // after onStartNestedScroll returned true, which never happens here below API 21.
        parentHelper.onNestedScrollAccepted(child, target, axes);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        // Returning false below API 21 means this layout never becomes the nested-scrolling parent
        // of a descendant on those versions.
        if (Build.VERSION.SDK_INT >= 21) {
            return super.onStartNestedScroll(child, target, axes);
        }
        return false;
    }

    @Override
    public void onStopNestedScroll(View target) {
        parentHelper.onStopNestedScroll(target);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        // Starts a nested scroll as a child: the helper walks up the ancestors and returns true
        // once one of them accepts the given axes.
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }
}
