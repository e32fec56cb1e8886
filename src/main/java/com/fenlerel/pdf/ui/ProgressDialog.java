package com.fenlerel.pdf.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ProgressBar;

/**
 * A cancelable dialog with a progress bar.
 */
public class ProgressDialog
{
	private final AlertDialog mDialog;
	private final ProgressBar mProgressBar;

	private ProgressDialog(Context context, ProgressBar progressBar, AlertDialog dialog)
	{
		mProgressBar = progressBar;
		mDialog = dialog;
	}

	/**
	 * msgRes 0 shows no message.
	 */
	public static ProgressDialog showProgressDialog(Context context, int titleRes, int msgRes, DialogInterface.OnCancelListener cancelListener)
	{
		ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// Stays indeterminate until setProgressHorizontal is called.
		progressBar.setIndeterminate(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(titleRes).setView(progressBar)
				.setCancelable(cancelListener != null).setOnCancelListener(cancelListener);
		if (msgRes != 0)
			builder.setMessage(msgRes);
		// show() builds and displays the dialog, so it is visible when returned.
		AlertDialog dialog = builder.show();
		return new ProgressDialog(context, progressBar, dialog);
	}

	/**
	 * Switches the bar from indeterminate to showing the progress.
	 */
	public void setProgressHorizontal()
	{
		mProgressBar.setIndeterminate(false);
	}

	public ProgressBar getProgressBar()
	{
		return mProgressBar;
	}

	public void dismiss()
	{
		mDialog.dismiss();
	}
}
