package com.quatetix.bookscanner.controller;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.quatetix.bookscanner.common.OperationStatus;
import com.quatetix.bookscanner.model.DocumentInfo;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.model.PageProperties;

import java.util.Arrays;

/**
 * Adds the image files under "IMAGE_IMPORT_FILES" as new pages at the end of the document given
 * by DocumentInfo.saveToBundle (a new document when it has no id yet); "COPY_FLAG" false moves the
 * files instead of copying them. Without the storage permission it asks for it (through the
 * listener when that is a fragment, else the activity, with the request code given) and waits on
 * itself until setPermissionGranted is called. The result holds the document under "DOCUMENTS"
 * and the new pages under "PAGES".
 */
class ImportPagesTask extends ProgressTask {
    private final String[] files;
    private final boolean copy;
    private final long documentId;
    private final int permissionRequestCode;
    private boolean permissionAnswered;
    private boolean permissionGranted;

    ImportPagesTask(Context context, TaskListener<Bundle> listener, String key, Bundle data, int permissionRequestCode) {
        super(context, listener, key, data);
        files = data.getStringArray("IMAGE_IMPORT_FILES");
        copy = data.getBoolean("COPY_FLAG", true);
        // Without a "doc_id" entry, the import creates a new document.
        documentId = data.getLong("doc_id", -1);
        this.permissionRequestCode = permissionRequestCode;
        // Progress runs from 0 to the number of files, one step per file whether it fails or not.
        pendingMax.set(files.length);
    }

    /** The answer to the permission request; the caller notifies the task while holding its lock. */
    void setPermissionGranted(boolean granted) {
        permissionGranted = granted;
        permissionAnswered = true;
    }

    private boolean hasReadPermission() {
        final String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE };
        if (ContextCompat.checkSelfPermission(context, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The flag is checked in a loop under the lock. An answer that arrives before wait() is
        // not lost, and a wakeup without an answer waits again.
        synchronized (this) {
            // This runs on the background thread, and the request is posted to the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // When the listener is not a Fragment, the context must be an Activity.
                    if (listener instanceof Fragment) {
                        ((Fragment) listener).requestPermissions(permissions, permissionRequestCode);
                    } else {
                        ((Activity) context).requestPermissions(permissions, permissionRequestCode);
                    }
                }
            });
            try {
                while (!permissionAnswered) {
                    wait();
                }
            } catch (InterruptedException e) {
                // An interruption counts as a refusal.
                return false;
            }
        }
        return permissionGranted;
    }

    @Override
    protected Bundle doInBackground(Void... params) {
        // Preset so that every early return reports failure.
        status = OperationStatus.ERROR_ADDING_IMAGE_TO_DOC;
        if (!hasReadPermission()) {
            return resultBundle;
        }
        DocumentModel model = new DocumentModel();
        long docId = documentId >= 0 ? documentId : model.addDocument(new DocumentInfo());
        DocumentInfo document = model.getDocument(docId);
        if (document == null) {
            return resultBundle;
        }
        long[] pages = new long[files.length];
        int added = 0;
        // A failed file marks the whole import as failed, but the remaining files are still added.
        status = OperationStatus.OPERATION_SUCCEEDED;
        for (String file : files) {
            // Pages added before the cancel stay in the document.
            if (isCancelled()) {
                break;
            }
            // A null entry counts as a failure. When copy is false the file is moved.
            long pageId = file != null ? model.addPage(docId, file, !copy, new PageProperties(document)) : -1;
            if (pageId < 0) {
                status = OperationStatus.ERROR_ADDING_IMAGE_TO_DOC;
            } else {
                pages[added++] = pageId;
            }
            setValue(pending.incrementAndGet());
        }
        // a document made for the import and left empty is removed again
        if (added == 0 && documentId < 0) {
            model.deleteDocument(docId);
        }
        resultBundle.putLongArray("DOCUMENTS", new long[] { docId });
        // Trimmed to the pages actually added; 5 files with 2 failures give 3 ids.
        resultBundle.putLongArray("PAGES", Arrays.copyOf(pages, added));
        return resultBundle;
    }
}
