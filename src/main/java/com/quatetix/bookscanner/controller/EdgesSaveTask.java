package com.quatetix.bookscanner.controller;

import android.os.AsyncTask;

import com.quatetix.bookscanner.common.util.LineSegment;
import com.quatetix.bookscanner.model.DocumentModel;

import java.util.List;

/**
 * This Worker saves Edge data for a given page, asynchronously.
 */
class EdgesSaveTask extends AsyncTask<Long, Void, Void> {

    private List<LineSegment> edges;
    private int pageIndex;

    /**
     * Creates a new AsyncTask to save edges data, asynchronously.
     *
     * @param edges Edge list to be saved
     * @param pageIndex Value to be saved along with the edges
     */
    EdgesSaveTask(List<LineSegment> edges, int pageIndex) {
        this.edges = edges;
        this.pageIndex = pageIndex;
    }

    @Override
    protected Void doInBackground(Long... ids) {
        long pageId = ids[0];
        DocumentModel model = new DocumentModel();
        // Edges are written before the crop data type; CheckLsdTask only reads cached crop data
        // when that type is positive.
        model.setCropEdges(pageId, edges);
        // pageIndex is stored as the crop data type, and only a positive value lets CheckLsdTask
        // reuse the cache.
        model.setCropDataType(pageId, pageIndex);
        return null;
    }
}
