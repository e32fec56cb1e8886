package com.quatetix.bookscanner.controller;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.quatetix.bookscanner.common.AppUtils;
import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.common.util.BitmapNative;
import com.quatetix.bookscanner.common.util.ThresholdNative;
import com.quatetix.bookscanner.image.Image;

import java.io.File;
import java.io.IOException;

/**
 * Applies a document mode to the whole page at full size (the preview shows it scaled down) and
 * writes the result to a temporary JPEG file: the page is loaded (the source bitmap, else the
 * image, which both carry the page's rotation already), enhanced by ThresholdNative with the
 * preview's threshold state so both look alike (mode 0 keeps it as it is), then written. The
 * listener gets the file, or null when a step failed, together with the mode, rotation and
 * brightness asked for.
 */
class ThresholdApplyTask implements ThresholdNative.ThresholdListener {
    interface ThresholdApplyListener {
        void onApplyFinished(Bitmap bitmap, File tempJpeg, int mode, int orientation, double brightness);

        void onApplyCancelled();
    }

    private final LogHelper log = new LogHelper(this, true);
    private final PageThresholdActivity activity;
    private final Image image;
    private final Bitmap source;
    private final int mode;
    private final int rotation;
    private final double brightness;
    private final byte[] thresholdState;
    private final Bitmap previewThresholdBitmap;
    private final ThresholdApplyListener listener;
    private ThresholdNative threshold;
    private boolean running;
    private boolean cancelled;

    ThresholdApplyTask(PageThresholdActivity activity, Image image, Bitmap source, int mode, int rotation,
                       double brightness, byte[] thresholdState, Bitmap previewThresholdBitmap,
                       ThresholdApplyListener listener) {
        this.activity = activity;
        this.image = image;
        this.source = source;
        this.mode = mode;
        this.rotation = rotation;
        this.brightness = brightness;
        this.thresholdState = thresholdState;
        this.previewThresholdBitmap = previewThresholdBitmap;
        this.listener = listener;
    }

    void execute() {
        running = true;
        new LoadTask().execute();
    }

    boolean isRunning() {
        return running;
    }

    /** Stops the work; the listener is told by onApplyCancelled. */
    void cancelTask() {
        cancelled = true;
        if (threshold != null) {
            threshold.cancel();
        }
    }

    int getMode() {
        return mode;
    }

    int getRotation() {
        return rotation;
    }

    double getBrightness() {
        return brightness;
    }

    private void finish(Bitmap bitmap, File file) {
        running = false;
        if (cancelled) {
            if (file != null) {
                file.delete();
            }
            listener.onApplyCancelled();
        } else {
            listener.onApplyFinished(bitmap, file, mode, rotation, brightness);
        }
    }

    @Override
    public void onThresholdFinished(boolean succeeded, Bitmap bitmap, byte[] state) {
        threshold = null;
        if (succeeded && !cancelled) {
            new SaveTask().execute(bitmap);
        } else {
            finish(null, null);
        }
    }

    @Override
    public void onThresholdProgress(long progress) {
    }

    @Override
    public void onThresholdCancelled() {
        threshold = null;
        finish(null, null);
    }

    private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... params) {
            if (source != null) {
                return source;
            }
            return image != null ? image.getScaledBitmap(4096, 4096, null, Image.RestrictMemory.HARD) : null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null || cancelled) {
                finish(null, null);
            } else if (mode == 0) {
                new SaveTask().execute(bitmap);
            } else {
                threshold = new ThresholdNative();
                threshold.start(bitmap, 0, 0, false, previewThresholdBitmap, mode, brightness, thresholdState,
                        ThresholdApplyTask.this);
            }
        }
    }

    private class SaveTask extends AsyncTask<Bitmap, Void, File> {
        private Bitmap bitmap;

        @Override
        protected File doInBackground(Bitmap... bitmaps) {
            bitmap = bitmaps[0];
            try {
                File file = AppUtils.createTempImageFile(activity);
                synchronized (BitmapNative.class) {
                    BitmapNative.createCompress(bitmap.getWidth(), bitmap.getHeight(), 90, file.getAbsolutePath());
                    BitmapNative.sendBitmap(bitmap);
                    if (BitmapNative.finishCompress() >= 0) {
                        return file;
                    }
                }
                file.delete();
            } catch (IOException e) {
                log.e("Can not write the page: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(File file) {
            finish(file != null ? bitmap : null, file);
        }
    }
}
