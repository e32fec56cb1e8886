/*
 * Configures a progress dialog that deletes the documents whose ids come in the "DOCUMENTS"
 * argument by running a DeleteDocumentsTask. Normally the dialog offers a delete button and the
 * task starts through startTaskOnShow; in immediate mode the button is omitted and onResume starts
 * the task.
 */
package com.quatetix.bookscanner.controller;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import com.quatetix.bookscanner.R;

/**
 * A dialog used to delete documents.
 */
public class DocumentDeleteDialogFragment extends ProgressTaskDialogFragment {
    /** The document ids to delete. */
    private long[] documentIds;
    
    /**
     * When true, deletion starts from onResume without a confirm button.
     */
    private boolean deleteImmediately = false;
    
    public DocumentDeleteDialogFragment() {
    }
    
    
    @Override
    protected void configureDialog() {
        // Attach views to the dialog
        layoutResId = R.layout.dialog_document_delete;
        titleResId = R.string.title_delete_document;
        messageResId = R.string.msg_delete_document;
        // Leaving positiveButtonResId unset in immediate mode drops the confirm button.
        if (! deleteImmediately) {
        	positiveButtonResId = R.string.button_delete;
        }
        negativeButtonResId = R.string.button_cancel;
    }

    @Override
    protected void setupViews(View v) {
        super.setupViews(v);
        // Initialize members from arguments
        Bundle args = getArguments();
        if ((this.documentIds = args.getLongArray("DOCUMENTS")) == null) return;
        int count = this.documentIds.length;
        setItemCount(count);
    }

    @Override
    protected void setupProgressViews(View v) {
        super.setupProgressViews(v);
        // Replaces the message while the deletion is in progress.
        messageResId = R.string.msg_delete_document_progress;
    }

    @Override
    protected void startTaskOnShow() {
        super.startTaskOnShow();
        // Launch the task.
        startDeleteTask();
    }
    
    private void startDeleteTask() {
        // Only one task is launched, even though onResume runs again after every pause.
        if (progressTask == null) {
            DeleteDocumentsTask task = new DeleteDocumentsTask(getActivity(),this,getTag(),getArguments());
            progressTask = task;
            task.execute();
        }
    }
    
    /**
     * Android recreates fragments with the no-argument constructor, which resets deleteImmediately
     * to false.
     */
    @SuppressLint("ValidFragment")
    DocumentDeleteDialogFragment(boolean deleteImmediately) {
    	this.deleteImmediately = deleteImmediately;
	}


	@Override
	public void onResume() {
		super.onResume();
		if(this.deleteImmediately) {
			super.startTaskOnShow();
	        // Launch the task.
	        startDeleteTask();
		}
	}
}
