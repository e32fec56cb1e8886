/*
 * A non-cancelable progress dialog whose appearance can be delayed: show posts a pending runnable,
 * hide cancels it or dismisses the dialog, and showNow displays the dialog at once.
 */
package com.quatetix.bookscanner.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

/**
 * Progress overlay that can be shown with a delay and cancelled before it appears.
 */
public class ProgressOverlay extends ProgressDialog {

    private Runnable pendingShow;
    private int delayMillis = 0;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the overlay.
     */
    private Handler handler = new Handler();

    public ProgressOverlay(Context context, int showDelayMillis) {
        super(context);
        delayMillis = showDelayMillis;
        setCancelable(false);
    }

    @Override
    public void hide() {
        cancelPendingShow();

        if (isShowing()) {
            dismiss();
        }
    }

    @Override
    public void show() {
        // Further show calls while the dialog is visible or already pending are ignored, so at
        // most one delayed show is queued.
        if (!isShowing() && pendingShow == null) {
            if (delayMillis <= 0) {
                showNow();
            } else {
                pendingShow = new Runnable() {
                    @Override
                    public void run() {
                        if (pendingShow != null) {
                            ProgressOverlay.super.show();
                            pendingShow = null;
                        }
                    }
                };
                handler.postDelayed(pendingShow, delayMillis);
            }
        }
    }

    private void cancelPendingShow() {
        if (pendingShow != null) {
            handler.removeCallbacks(pendingShow);
            pendingShow = null;
        }
    }

    public void showNow() {
        if (isShowing()) {
            return;
        }
        super.show();
        // Removes any delayed show still queued.
        cancelPendingShow();
    }
}
