package com.quatetix.bookscanner.controller;

import android.view.View;

import com.quatetix.bookscanner.R;

/**
 * A dialog that puts pages back to their raw image (arguments "PAGES", see AppUtils.startPageTask),
 * to be cropped and filtered anew.
 */
public class PageReprocessDialogFragment extends ProgressTaskDialogFragment {
    @Override
    protected void configureDialog() {
        layoutResId = R.layout.dialog_document_delete;
        titleResId = R.string.title_reprocess_page;
        messageResId = R.string.msg_reprocess_page;
        positiveButtonResId = R.string.button_reprocess;
        negativeButtonResId = R.string.button_cancel;
    }

    @Override
    protected void setupViews(View v) {
        super.setupViews(v);
        setItemCount(getArguments().getLongArray("PAGES").length);
    }

    @Override
    protected void startTaskOnShow() {
        super.startTaskOnShow();
        if (progressTask == null) {
            progressTask = new ReprocessPagesTask(getActivity(), this, getTag(), getArguments());
            progressTask.execute();
        }
    }
}
