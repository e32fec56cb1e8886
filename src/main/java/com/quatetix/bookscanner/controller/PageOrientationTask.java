package com.quatetix.bookscanner.controller;

import android.os.AsyncTask;

import com.quatetix.bookscanner.common.DebugLog;
import com.quatetix.bookscanner.image.Image;
import com.quatetix.bookscanner.image.ImageOrientation;
import com.quatetix.bookscanner.image.ImageProcessing;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.model.PageProperties;

/**
 * Task applying an image operation to the orientation of a page.
 */
class PageOrientationTask extends AsyncTask<ImageProcessing.ImageOperation, Void, PageProperties> {

    private PageProperties pageProperties;
    private OnPropertiesReadyListener listener;
    ImageProcessing.ImageOperation operation;

    /**
     * Constructor.
     *
     * @param properties Properties of the page to update.
     * @param listener Object that will be notified on task completion.
     */
    public PageOrientationTask(PageProperties properties, OnPropertiesReadyListener listener) {
        this.listener = listener;
        this.pageProperties = properties;
    }

    @Override
    public PageProperties doInBackground(ImageProcessing.ImageOperation... operations) {
        DebugLog.log(PageOrientationTask.class.getSimpleName());
        // Only the first operation is used; any further arguments are ignored, and an empty call
        // fails here.
        operation = operations[0];
        // Works on a copy so the caller's properties stay untouched; the copy is returned
        // unchanged when saving the new orientation fails.
        PageProperties properties = new PageProperties(pageProperties);
        DocumentModel model = new DocumentModel();
        long pageId = pageProperties.getId();
        ImageOrientation pageOrientation = pageProperties.getProcImageOrientation();
        // An undefined page orientation falls back to the one recorded in the cropped image's
        // metadata; if there is no cropped image, the operation is applied to UNDEFINED.
        if (pageOrientation == ImageOrientation.UNDEFINED) {
            Image image = model.getCroppedImage(pageId);
            if (image != null) {
                pageOrientation = image.getSize().getOrientation();
            }
        }

        if (model.setProcessedImageOrientation(pageId,
                ImageProcessing.applyOperation(pageOrientation, operation))) {
            // Reloads from the model after a successful save, so the listener sees the stored
            // state rather than the local copy.
            properties = model.getPage(pageId);
        }
        DebugLog.log(PageOrientationTask.class.getSimpleName());

        return properties;
    }

    @Override
    public void onPostExecute(PageProperties properties) {
        if (listener != null) {
            listener.onPropertiesReady(properties);
        }
    }

    /**
     * Interface to be implemented by the class that wants to be notified about
     * operation completion.
     */
    public interface OnPropertiesReadyListener {
        /**
         * Notify the observer of the operation completion.
         *
         * @param pageProperties the updated page properties.
         */
        void onPropertiesReady(PageProperties pageProperties);
    }
}
