package com.quatetix.bookscanner.controller;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.OperationStatus;
import com.quatetix.bookscanner.model.DocumentInfo;
import com.quatetix.bookscanner.model.DocumentModel;

/**
 * A dialog used to rename a document (the first of "DOCUMENTS").
 */
public class DocumentRenameDialogFragment extends ProgressTaskDialogFragment {
    private EditText nameEdit;
    private long documentId = -1;

    @Override
    protected void configureDialog() {
        layoutResId = R.layout.dialog_document_rename;
        titleResId = R.string.title_rename_document;
        positiveButtonResId = R.string.button_rename;
        negativeButtonResId = R.string.button_cancel;
    }

    @Override
    protected void setupViews(View v) {
        super.setupViews(v);
        nameEdit = (EditText) v.findViewById(R.id.documentNameEdit);
        long[] ids = getArguments().getLongArray("DOCUMENTS");
        // With no ids, documentId stays -1 and the name field starts empty.
        if (ids == null || ids.length == 0) return;
        documentId = ids[0];
        DocumentInfo doc = new DocumentModel().getDocument(documentId);
        if (doc != null) {
            nameEdit.setText(doc.getName());
            // Puts the cursor after the current name.
            nameEdit.setSelection(nameEdit.getText().length());
        }
    }

    @Override
    protected void startTaskOnShow() {
        // The name is trimmed, so whitespace alone counts as empty.
        String name = nameEdit.getText().toString().trim();
        // An empty name is refused here and the dialog stays open.
        if (name.length() == 0) {
            Toast.makeText(getActivity(), OperationStatus.ERROR_DOCUMENT_NAME_EMPTY.getResId(), Toast.LENGTH_SHORT).show();
            return;
        }
        super.startTaskOnShow();
        // A task is made only when none exists, so repeated calls never start a second rename.
        if (progressTask == null) {
            // Works on a copy, so adding the name leaves the fragment's own arguments unchanged.
            Bundle data = new Bundle(getArguments());
            data.putString("DOCUMENT_NAME", name);
            progressTask = new RenameDocumentTask(getActivity(), this, getTag(), data);
            progressTask.execute();
        }
    }

    /** Renames the document. */
    static class RenameDocumentTask extends ProgressTask {
        private final long documentId;
        private final String name;

        RenameDocumentTask(Context context, TaskListener<Bundle> listener, String key, Bundle data) {
            super(context, listener, key, data);
            // Only the first id is renamed, as in setupViews; any further ids are ignored.
            documentId = data.getLongArray("DOCUMENTS")[0];
            name = data.getString("DOCUMENT_NAME");
        }

        @Override
        protected Bundle doInBackground(Void... params) {
            boolean renamed = new DocumentModel().setDocumentName(documentId, name);
            // Nothing new goes into the result bundle; the outcome is carried only by status.
            status = renamed ? OperationStatus.OPERATION_SUCCEEDED : OperationStatus.ERROR_CHANGING_DOCUMENT_NAME;
            return resultBundle;
        }
    }
}
