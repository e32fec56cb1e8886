package com.quatetix.bookscanner.view;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewTreeObserver;

import com.quatetix.bookscanner.common.AppUtils;

/**
 * Receives a callback from the owner view when the view is laid out
 * and thus been measured.
 */
public class LayoutCallback {

    public interface LayoutOwner {
    }

    private View hostView;

    /**
     * Constructor which allows to attach a callback
     *
     * @param host View with a layout
     */
    public LayoutCallback(View host) {
        this(host, null);
    }

    /**
     * The listener is registered at construction time, so the object must be created before the
     * layout pass. The owner parameter is not stored.
     */
    public LayoutCallback(View host, final LayoutOwner owner) {
        hostView = host;

        ViewTreeObserver vto = hostView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from Jelly Bean; older versions use the
                // earlier method name. Removing the listener means onLayoutReady runs only once.
                if (AppUtils.isJellyBeanOrHigher()) {
                    hostView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    hostView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                onLayoutReady();
            }
        });
    }

    /**
     * Gets called when layout has finished; subclasses override it
     */
    protected void onLayoutReady() {
        // Subclasses must override this; the base version throws a NullPointerException.
        throw null;
    }

}
