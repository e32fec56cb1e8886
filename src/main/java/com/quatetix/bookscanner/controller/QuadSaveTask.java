package com.quatetix.bookscanner.controller;

import android.os.AsyncTask;

import com.quatetix.bookscanner.common.util.QuadInfo;
import com.quatetix.bookscanner.model.DocumentModel;

/**
 * This Worker saves contour data for a given page, asynchronously.
 */
class QuadSaveTask extends AsyncTask<Long, Void, Void> {
    private QuadInfo quadInfo;

    /**
     * Creates a new AsyncTask, allowing to save
     * contour data, asynchronously.
     *
     * @param quadInfo Contour data to be saved
     */
    QuadSaveTask(QuadInfo quadInfo) {
        this.quadInfo = quadInfo;
    }

    @Override
    protected Void doInBackground(Long... ids) {
        long pageId = ids[0];
        DocumentModel model = new DocumentModel();
        // Only the first id is used; calling with no ids fails here.
        model.setCropQuad(pageId, quadInfo);
        return null;
    }
}
