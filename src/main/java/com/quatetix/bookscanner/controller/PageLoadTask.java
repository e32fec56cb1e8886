package com.quatetix.bookscanner.controller;

import android.os.AsyncTask;

import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.model.PageProperties;

/**
 * Task that sets the image version used by a page and loads its updated properties.
 */
class PageLoadTask extends AsyncTask<Void, Void, PageProperties> {

    private OnPageLoadedListener listener;
    private long pageId;
    private int mode;

    /**
     * Creates an AsyncTask that sets the used image version of a page, asynchronously.
     *
     * @param listener Object that will be notified on task completion.
     */
    public PageLoadTask(long pageId, int mode,
                             OnPageLoadedListener listener) {
        this.listener = listener;
        this.pageId = pageId;
        this.mode = mode;
    }

    @Override
    public PageProperties doInBackground(Void... voids) {
        DocumentModel model = new DocumentModel();
        // Page properties are loaded only after a successful version change; on failure the
        // listener receives null.
        return model.setUsedImageVersion(pageId, mode) ? model.getPage(pageId) : null;
    }

    @Override
    public void onPostExecute(PageProperties properties) {
        // The listener runs on the main thread and must handle a null result when the version
        // change fails.
        if (listener != null) {
            listener.onPageLoaded(properties);
        }
    }

    /**
     * Interface to be implemented by the class that wants to be notified about
     * operation completion.
     */
    public interface OnPageLoadedListener {
        /**
         * Notify the observer of the operation completion.
         *
         * @param pageProperties  argument with result
         */
        void onPageLoaded(PageProperties pageProperties);
    }
}
