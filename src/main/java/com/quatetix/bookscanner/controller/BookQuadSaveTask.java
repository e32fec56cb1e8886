package com.quatetix.bookscanner.controller;

import android.os.AsyncTask;

import com.quatetix.bookscanner.common.util.PageOutline;
import com.quatetix.bookscanner.model.DocumentModel;

/**
 * This Worker saves contour data for a given page, asynchronously.
 */
class BookQuadSaveTask extends AsyncTask<Long, Void, Void> {
    private PageOutline quadInfo;

    /**
     * Creates a AsyncTask, allowing to save contour data, asynchronously.
     *
     * @param bookQuadInfo Contour data to be saved
     */
    BookQuadSaveTask(PageOutline bookQuadInfo) {
        quadInfo = bookQuadInfo;
    }

    @Override
    protected Void doInBackground(Long... ids) {
        long pageId = ids[0];
        DocumentModel model = new DocumentModel();
        // Only the first id is used; calling with no ids fails here.
        model.setBookCropQuad(pageId, quadInfo);
        return null;
    }
}
