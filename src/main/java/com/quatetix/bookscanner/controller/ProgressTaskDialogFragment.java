package com.quatetix.bookscanner.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.OperationStatus;

/**
 * Base of the dialogs that run a ProgressTask on documents (IoUtils.startDocumentTask): asks for
 * confirmation, then shows the task's progress and reports the end to the host activity through
 * ActivityCallbacks, under the fragment's tag.
 *
 * Subclasses set the resource ids in configureDialog(), read their arguments in setupViews(),
 * change what differs while the task runs in setupProgressViews(), and start their task in
 * startTaskOnShow().
 */
public abstract class ProgressTaskDialogFragment extends DialogFragment implements TaskListener<Bundle> {
    protected int layoutResId;
    protected int titleResId;
    protected int messageResId;
    protected int positiveButtonResId;
    protected int negativeButtonResId;

    /** The running task, if any. */
    protected ProgressTask progressTask;

    private View dialogView;
    private ProgressBar progressBar;
    private int itemCount;
    private boolean taskShown;
    private int pendingMax = 100;

    /** Sets the resource ids of the dialog. */
    protected abstract void configureDialog();

    /** Initialises the dialog's views; the arguments are available here. */
    protected void setupViews(View v) {
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /** Switches the views to the progress state. */
    protected void setupProgressViews(View v) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /** Called when the task is to start; subclasses start it after calling this. */
    protected void startTaskOnShow() {
        if (!taskShown) {
            taskShown = true;
            if (dialogView != null) {
                setupProgressViews(dialogView);
            }
            updateDialog();
        }
    }

    /** The number of items the task works on, shown in the message. */
    protected void setItemCount(int count) {
        itemCount = count;
    }

    /** Called with the task's progress: items done of all items. */
    protected void onProgressChanged(int currentItem, int totalItems) {
        if (progressBar != null) {
            progressBar.setMax(totalItems);
            progressBar.setProgress(currentItem);
        }
    }

    /** Shows the current message and buttons. */
    protected void updateDialog() {
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null) {
            return;
        }
        if (messageResId != 0) {
            dialog.setMessage(getString(messageResId, itemCount));
        }
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null && taskShown) {
            positive.setVisibility(View.GONE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        configureDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (layoutResId != 0) {
            dialogView = LayoutInflater.from(getActivity()).inflate(layoutResId, null);
            setupViews(dialogView);
            builder.setView(dialogView);
        }
        if (titleResId != 0) {
            builder.setTitle(titleResId);
        }
        if (messageResId != 0) {
            builder.setMessage(getString(messageResId, itemCount));
        }
        if (positiveButtonResId != 0) {
            // replaced in onStart so that a click does not close the dialog
            builder.setPositiveButton(positiveButtonResId, null);
        }
        if (negativeButtonResId != 0) {
            builder.setNegativeButton(negativeButtonResId, null);
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null) {
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startTaskOnShow();
                }
            });
        }
        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negative != null) {
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                }
            });
        }
        updateDialog();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancel();
    }

    /** Cancels the running task, or closes the dialog when none runs. */
    private void cancel() {
        if (progressTask != null && !progressTask.isCancelled()) {
            progressTask.cancel(true);
        } else {
            finish(false, null);
        }
    }

    private void finish(boolean positive, Bundle data) {
        Activity activity = getActivity();
        String tag = getTag();
        if (getDialog() != null) {
            dismissAllowingStateLoss();
        }
        if (activity instanceof ActivityCallbacks) {
            if (positive) {
                ((ActivityCallbacks) activity).onDialogPositiveAction(tag, data);
            } else {
                ((ActivityCallbacks) activity).onDialogNegativeAction(tag, data);
            }
        }
    }

    @Override
    public void onComplete(OperationStatus status, Bundle data) {
        progressTask = null;
        Activity activity = getActivity();
        if (activity != null && status != null && status.getResId() != 0
                && status != OperationStatus.OPERATION_SUCCEEDED) {
            Toast.makeText(activity, status.getResId(), Toast.LENGTH_LONG).show();
        }
        finish(true, data);
    }

    @Override
    public void onCancelled(Bundle data) {
        progressTask = null;
        finish(false, data);
    }

    @Override
    public void setPendingMax(int max) {
        pendingMax = max;
    }

    @Override
    public void setPending(int pending) {
        onProgressChanged(pending, pendingMax);
    }

    @Override
    public void updateProgress(int progress) {
    }

    @Override
    public void setMaxValue(int max) {
    }
}
