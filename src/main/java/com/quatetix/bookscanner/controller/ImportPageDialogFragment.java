package com.quatetix.bookscanner.controller;

import android.content.pm.PackageManager;
import android.view.View;

import com.quatetix.bookscanner.R;

public class ImportPageDialogFragment extends ProgressTaskDialogFragment {

	/**
	 * Guarded so that repeated onResume calls do not start a second import.
	 */
	private void startImport() {
		if (progressTask == null) {
			// Request code 1 matches the permission case handled below.
			progressTask = new ImportPagesTask(getActivity(), this, getTag(), getArguments(), 1);
			progressTask.execute();
		}
	}

	@Override
	protected void setupViews(View view) {
		super.setupViews(view);
		setItemCount(getArguments().getStringArray("IMAGE_IMPORT_FILES").length);
	}

	@Override
	protected void onProgressChanged(int currentItem,int totalItems)
	{
		// progress updates are not shown by this dialog
	}

	@Override
	protected void configureDialog()
	{
		layoutResId = R.layout.dialog_page_import;
		titleResId = R.string.title_add_page;
		messageResId =  R.string.msg_add_page;
		negativeButtonResId = R.string.button_cancel;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode)
		{
			case 1:
				ProgressTask importPage = this.progressTask;
				if (importPage != null && importPage instanceof ImportPagesTask) {
					// The task waits on its own monitor for the permission answer; notify must be
					// called while holding that lock. An empty grantResults counts as not granted.
					synchronized (importPage) {
						if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
							((ImportPagesTask) this.progressTask).setPermissionGranted(true);
						} else {
							((ImportPagesTask) this.progressTask).setPermissionGranted(false);
						}
						this.progressTask.notify();
					}
				}
		}
	}
	@Override
	public void onResume()
	{
		super.onResume();
		super.updateDialog();
		// Runs after updateDialog so the dialog is set up before the task reports.
		startImport();
	}
}
