package com.quatetix.bookscanner.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.common.util.QuadInfo;
import com.quatetix.bookscanner.image.Image;
import com.quatetix.bookscanner.model.DocumentModel;

import java.io.IOException;

/**
 * Rectifies a page from its quad in the background, saves the quad and crop ratio, and hands the
 * bitmap to the callback on the main thread: the quad counterpart of CropBookApplyTask.
 */
class CropApplyTask extends AsyncTask<Void, Void, Bitmap> {
    private final LogHelper log = new LogHelper(this, true);

    private final Context context;
    private final ResultCallback callback;
    private final long pageId;
    private Bitmap sourceBitmap;
    private final QuadInfo quadInfo;
    private final float cropRatio;
    private final boolean saveToFile;

    /**
     * @param sourceBitmap the page's picture, or null to load its raw image
     * @param cropRatio    the page's ratio to keep, or null to take it from the quad
     * @param saveToFile   also store the result as the page's cropped image (the bitmap is then
     *                     not handed on)
     */
    CropApplyTask(Context context, ResultCallback callback, long pageId, Bitmap sourceBitmap, QuadInfo quadInfo,
                  Float cropRatio, boolean saveToFile) {
        this.context = context;
        this.callback = callback;
        this.pageId = pageId;
        this.sourceBitmap = sourceBitmap;
        this.quadInfo = quadInfo;
        this.cropRatio = cropRatio != null ? cropRatio : 0f;
        this.saveToFile = saveToFile;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        DocumentModel model = new DocumentModel();
        log.d("apply crop process pageId " + pageId + ", cropRatio=" + cropRatio + " quadError=" + quadInfo.getError());
        try {
            Image image = sourceBitmap == null ? model.getRawImage(pageId) : null;
            ImageRectifier rectifier = new ImageRectifier(image, sourceBitmap, context, pageId);
            sourceBitmap = null;
            Bitmap result = rectifier.rectify(quadInfo, cropRatio, true, saveToFile);
            model.setCropQuad(pageId, quadInfo);
            model.setCropRatio(pageId, cropRatio);
            return result;
        } catch (IOException e) {
            log.e(e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (callback != null) {
            callback.onQuadCropApplied(bitmap, quadInfo);
        }
    }

    public interface ResultCallback {
        void onQuadCropApplied(Bitmap rectifiedBitmap, QuadInfo quadInfo);
    }
}
