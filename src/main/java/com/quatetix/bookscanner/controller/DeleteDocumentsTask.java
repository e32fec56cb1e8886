package com.quatetix.bookscanner.controller;

import android.content.Context;
import android.os.Bundle;

import com.quatetix.bookscanner.common.OperationStatus;
import com.quatetix.bookscanner.model.DocumentModel;

/**
 * Deletes the documents given under "DOCUMENTS", one after another; stops at the first failure.
 */
class DeleteDocumentsTask extends ProgressTask {
    private final long[] documentIds;

    DeleteDocumentsTask(Context context, TaskListener<Bundle> listener, String key, Bundle data) {
        super(context, listener, key, data);
        documentIds = data.getLongArray("DOCUMENTS");
        pendingMax.set(documentIds.length);
    }

    @Override
    protected Bundle doInBackground(Void... params) {
        DocumentModel model = new DocumentModel();
        status = OperationStatus.OPERATION_SUCCEEDED;
        for (long id : documentIds) {
            if (isCancelled()) {
                break;
            }
            if (!model.deleteDocument(id)) {
                status = OperationStatus.ERROR_DELETING_DOCUMENT;
                break;
            }
            setValue(pending.incrementAndGet());
        }
        resultBundle.putLongArray("DOCUMENTS", documentIds);
        return resultBundle;
    }
}
