package com.quatetix.bookscanner.controller;

import android.content.Context;
import android.os.Bundle;

import com.quatetix.bookscanner.model.DocumentModel;

/**
 * Reprocess selected pages. Run time of this task depends on the number of pages provided.
 */
public class ReprocessPagesTask extends ProgressTask {
    private long[] pageIds;

    /**
     * Constructor.
     *
     * @param context The application context.
     * @param listener Listener for reporting status.
     * @param key Key set at task creation.
     * @param data Data used by task to perform operation. Should contain a long[] array containing
     *             all requested page ids.
     */
    public ReprocessPagesTask(Context context, TaskListener<Bundle> listener, String key,
            Bundle data) {
        super(context, listener, key, data);
        // A missing "PAGES" entry leaves pageIds null, and both onPreExecute and doInBackground
        // would then fail on it.
        this.pageIds = data.getLongArray("PAGES");
    }

    @Override
    protected synchronized Bundle doInBackground(Void... voids) {
        logHelper.d("Async task started");
        DocumentModel model = new DocumentModel();
        // Pages are reprocessed in array order and a duplicate id is reprocessed twice; no
        // progress is published from this loop. A page goes back to its raw image, without crop
        // data, to be cropped and filtered anew.
        for (long id : pageIds) {
            model.setUsedImageVersion(id, 0);
        }
        resultBundle.putLongArray("PAGES", pageIds);
        return resultBundle;
    }

    @Override
    protected void onPreExecute() {
        // Sets the progress maximum to one unit per page before the base class reports it to the
        // listener, so an empty array reports a maximum of zero.
        maxValue.set(pageIds.length);
        super.onPreExecute();
    }
}
