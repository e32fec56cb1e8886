package com.quatetix.bookscanner.controller;

import android.content.Context;
import android.os.Bundle;

import com.quatetix.bookscanner.common.OperationStatus;
import com.quatetix.bookscanner.model.DocumentModel;

/**
 * Deletes the pages given under "PAGES", one after another; stops at the first failure.
 */
class DeletePagesTask extends ProgressTask {
    private final long[] pageIds;

    DeletePagesTask(Context context, TaskListener<Bundle> listener, String key, Bundle data) {
        super(context, listener, key, data);
        pageIds = data.getLongArray("PAGES");
        pendingMax.set(pageIds.length);
    }

    @Override
    protected Bundle doInBackground(Void... params) {
        DocumentModel model = new DocumentModel();
        status = OperationStatus.OPERATION_SUCCEEDED;
        for (long id : pageIds) {
            if (isCancelled()) {
                break;
            }
            if (!model.deletePage(id)) {
                status = OperationStatus.ERROR_DELETING_PAGE;
                break;
            }
            setValue(pending.incrementAndGet());
        }
        resultBundle.putLongArray("PAGES", pageIds);
        return resultBundle;
    }
}
