/*
 * Rectifies one scanned book page off the UI thread, saves the crop outline and crop ratio for
 * that page, and hands the rectified bitmap to a callback. It uses a bitmap passed in by the
 * caller or, if none is given, the page's stored raw image. As a PageEditListener it also starts
 * separate save tasks for quad, book-quad and edge data reported for the same page id. cancel()
 * forwards to a native method.
 */
package com.quatetix.bookscanner.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.common.util.LineSegment;
import com.quatetix.bookscanner.common.util.PageOutline;
import com.quatetix.bookscanner.common.util.QuadInfo;
import com.quatetix.bookscanner.image.Image;
import com.quatetix.bookscanner.model.DocumentModel;

import java.io.IOException;
import java.util.List;

class CropBookApplyTask extends AsyncTask<Void, Integer, Void> implements PageEditListener {
    private final LogHelper log = new LogHelper(this, true);

    /**
     * Page id that every database write and every spawned save task refers to.
     */
    private long mCurrentPageId;
    /**
     * Released in doInBackground once the rectifier has it, so the task does not keep the source
     * pixels.
     */
    private Bitmap sourceBitmap;
    private final PageOutline quadInfo;
    /**
     * A null ratio from the caller is stored as 0f.
     */
    private final float cropRatio;
    private final boolean bookMode;
    private Context context;
    private CropBookApplyTask.ResultCallback callback;
    private boolean forceRectify;

    /**
     * Produced in the background and handed to the callback in onPostExecute, which then clears
     * this field.
     */
    private Bitmap resultBitmap;

    CropBookApplyTask(Context applicationContext,
                      CropBookApplyTask.ResultCallback callback,
                      long currentPageId,
                      Bitmap sourceBitmap,
                      PageOutline quadInfo,
                      Float cropRatio,
                      boolean bookMode,
                      boolean forceRectify) {
        this.context = applicationContext;
        this.callback = callback;
        mCurrentPageId = currentPageId;
        this.sourceBitmap = sourceBitmap;
        this.quadInfo = quadInfo;
        this.cropRatio = cropRatio != null ? cropRatio : 0f;
        this.bookMode = bookMode;
        this.forceRectify = forceRectify;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    public void onBookQuadInfoAvailable(PageOutline quadInfo) {
        // Logs the outline's angle as the quad error value.
        log.d("onBookQuadInfoAvailable: "+( quadInfo!=null ? "yes, quadError "+quadInfo.getAngle() : "no"));
        if (quadInfo != null) {
            // The book outline is saved by its own task, keyed by the current page id.
            BookQuadSaveTask mBookQuadSaveTask = new BookQuadSaveTask(quadInfo);
            mBookQuadSaveTask.execute(new Long[]{Long.valueOf(mCurrentPageId)});
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        DocumentModel dm = new DocumentModel();
        log.d("apply crop process pageId " + mCurrentPageId);
        log.d("currentQuad=" + quadInfo);
        // Without an outline nothing is rectified or saved, and the callback later receives a null
        // bitmap.
        if (null != quadInfo) {
            log.d("cropBookRatio=" + cropRatio + " quadBookError=" + quadInfo.getAngle());
            try {
                Image image = null;
                // The raw image is loaded from the model only when no source bitmap was supplied;
                // the rectifier receives both, one of them possibly null.
                if (null == sourceBitmap) {
                    image = dm.getRawImage(mCurrentPageId);
                }
                ImageRectifier rectifier = new ImageRectifier(image, sourceBitmap, context, mCurrentPageId);
                //sourceBitmap is not needed anymore
                sourceBitmap = null;

                // The outline and ratio are written to the database only after rectification
                // returns, so an IOException leaves the stored crop unchanged.
                resultBitmap = rectifier.rectifyBook(quadInfo, cropRatio, true, bookMode, forceRectify);
                //now update DB
                dm.setBookCropQuad(mCurrentPageId, quadInfo);
                dm.setCropBookRatio(mCurrentPageId, cropRatio);
                // Publishes the page id cast to int; onProgressUpdate ignores it.
                publishProgress( (int)mCurrentPageId );
            } catch (IOException e) {
                log.e(e.getMessage());
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (callback != null) {
            // The field is cleared before the call, so the callback becomes the only holder of the
            // bitmap.
            Bitmap rb = resultBitmap;
            resultBitmap = null;
            callback.onCropApplied(rb, quadInfo);
        }
    }

    @Override
    public void onQuadInfoAvailable(QuadInfo quadInfo) {
        log.d("onQuadInfoAvailable: "+( quadInfo!=null ? "yes, quadError "+quadInfo.getError() : "no"));
        if (quadInfo != null) {
            QuadSaveTask mQuadSaveTask = new QuadSaveTask(quadInfo);
            mQuadSaveTask.execute(new Long[]{Long.valueOf(mCurrentPageId)});
        }
    }

    @Override
    public void onEdgeInfoAvailable(List<LineSegment> lineSegments, int type) {
        // Edges are saved with the constant 2 as the second argument.
        EdgesSaveTask mEdgesSaveTask = new EdgesSaveTask(lineSegments, 2);
        mEdgesSaveTask.execute(new Long[]{Long.valueOf(mCurrentPageId)});
    }

    // Asks the native code to cancel the running crop
    public void cancel() {
        CancelCropBookApply();
    }

    public native void CancelCropBookApply();

    public interface ResultCallback {
        void onCropApplied(final Bitmap rectifiedBitmap, final PageOutline quadInfo);
    }

}
