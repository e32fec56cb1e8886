package com.quatetix.bookscanner.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.common.OperationStatus;
import com.quatetix.bookscanner.common.ValueHolder;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for all application tasks. This class handles reporting of
 * progress and task cancellation.
 */
public abstract class ProgressTask extends AsyncTask<Void, Integer, Bundle> implements
        ValueHolder<Integer> {
    /**
     *  A reference to the context the class is used in.
     */
    protected Context context;

    /**
     * The object listening to task progress.
     */
    protected TaskListener<Bundle> listener;

    /**
     * A key representing the task being executed.
     */
    protected String key;

    /**
     * Helper for logging purposes only.
     */
    protected final LogHelper logHelper = new LogHelper(this);

    static {
        // Runs once when the class loads, before any instance creates its own logHelper.
        new LogHelper();
    }

    /**
     * Value indicating how the task terminated (or is running).
     */
    protected OperationStatus status = OperationStatus.UNDEFINED;

    /**
     * Holds the task execution result.
     */
    protected Bundle resultBundle = new Bundle();


    /**
     * Default scale is 0 of 100 for both the sub-task count and the current sub-task; subclasses
     * overwrite these before onPreExecute reports them.
     */
    protected AtomicInteger pendingMax = new AtomicInteger(100);
    protected AtomicInteger pending = new AtomicInteger(0);
    protected AtomicInteger maxValue = new AtomicInteger(100);
    protected AtomicInteger progress = new AtomicInteger(0);

    /**
     * Creates the task.
     *
     * @param context  The application context.
     * @param listener Listener for reporting status.
     * @param key      Key set at task creation.
     * @param data     Data used by task to perform operation.
     */
    public ProgressTask(Context context, TaskListener<Bundle> listener, String key, Bundle data) {
        this.context = context;
        this.listener = listener;
        this.key = key;
    }

    @Override
    public boolean hasValue() {
        // Reports the cancellation state, not whether a progress value exists.
        return isCancelled();
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.setPendingMax(pendingMax.get());
            listener.setPending(pending.get());
            listener.setMaxValue(maxValue.get());
            listener.updateProgress(progress.get());
        }
    }

    @Override
    protected void onCancelled(Bundle pendingCommands) {
        notifyCancelled(pendingCommands);
    }

    @Override
    public Integer getDefaultValue() {
        // The default value is the progress maximum, not zero.
        return maxValue.get();
    }

    /**
     * Called when the task receives a cancel signal. This just calls notifyCancelled().
     */
    @Override
    protected synchronized void onCancelled() {
        notifyCancelled(resultBundle);
    }

    @Override
    public Integer getValue() {
        return progress.get();
    }

    /**
     * Called when the task finishes it's work.
     */
    @Override
    protected void onPostExecute(Bundle bundle) {
        if (bundle != null) {
            // The status travels in the bundle as an enum ordinal, so reordering OperationStatus
            // changes the meaning of stored values.
            bundle.putInt("PROGRESS_ASYNC_TASK_STATUS", status.ordinal());
        }

        if (listener != null) {
            listener.onComplete(status, bundle);
        }
    }

    @Override
    public void setValue(Integer value) {
        onProgressUpdate2(value);
    }

    /**
     * Reports a progress value from the working thread; subclasses may change the value before
     * it is published.
     */
    public void onProgressUpdate2(Integer value) {
        // Stores the value before publishing so getValue() matches the value delivered to
        // onProgressUpdate.
        progress.set(value);
        this.publishProgress(value);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) {
            listener.setPendingMax(pendingMax.get());
            listener.setPending(pending.get());
            listener.setMaxValue(maxValue.get());
            // The limits are reread on each update so changes made during the run reach the
            // listener alongside the progress value.
            listener.updateProgress(values[0]);
        }
    }

    /**
     * Notify the listener this task has ended before completing it's execution.
     * This method should be called on task cancelation either manually
     * (@see AsyncTask.onCancelled) or through the isCancelled() check
     * per iteration.
     */
    protected void notifyCancelled(Bundle clientBundle) {
        if (clientBundle != null) {
            // Overwrites any status already in the bundle with the cancelled ordinal.
            clientBundle
                    .putInt("PROGRESS_ASYNC_TASK_STATUS", OperationStatus.OPERATION_CANCELLED.ordinal());
        }

        if (listener != null) {
            listener.onCancelled(clientBundle);
        }
    }
}
