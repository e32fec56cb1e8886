package com.quatetix.bookscanner.controller;

import android.annotation.SuppressLint;
import android.view.View;

import com.quatetix.bookscanner.R;

/**
 * A dialog used to delete pages of a document (arguments "PAGES", see AppUtils.startPageTask); in
 * immediate mode the deletion starts at once, with only Cancel offered.
 */
public class PageDeleteDialogFragment extends ProgressTaskDialogFragment {
    private boolean deleteImmediately = false;

    /**
     * The system recreates the fragment through this constructor, which leaves deleteImmediately
     * false.
     */
    public PageDeleteDialogFragment() {
    }

    /**
     * The flag lives only in this field, so it does not survive recreation.
     */
    @SuppressLint("ValidFragment")
    PageDeleteDialogFragment(boolean deleteImmediately) {
        this.deleteImmediately = deleteImmediately;
    }

    @Override
    protected void configureDialog() {
        layoutResId = R.layout.dialog_document_delete;
        titleResId = R.string.title_delete_page;
        messageResId = R.string.msg_delete_page;
        // Immediate mode has no positive button; only Cancel is shown.
        if (!deleteImmediately) {
            positiveButtonResId = R.string.button_delete;
        }
        negativeButtonResId = R.string.button_cancel;
    }

    @Override
    protected void setupViews(View v) {
        super.setupViews(v);
        long[] pageIds = getArguments().getLongArray("PAGES");
        if (pageIds != null) {
            setItemCount(pageIds.length);
        }
    }

    @Override
    protected void startTaskOnShow() {
        super.startTaskOnShow();
        startDeleteTask();
    }

    private void startDeleteTask() {
        // Guards against starting a second deletion from onResume or the show.
        if (progressTask == null) {
            progressTask = new DeletePagesTask(getActivity(), this, getTag(), getArguments());
            progressTask.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume in immediate mode; the null check in startDeleteTask keeps it to
        // one task.
        if (deleteImmediately) {
            super.startTaskOnShow();
            startDeleteTask();
        }
    }
}
