package com.quatetix.bookscanner.controller;

import com.quatetix.bookscanner.common.OperationStatus;

/**
 * Provide an interface that can be notified on task status updated and on task completion/cancel.
 */
public interface TaskListener<T> {
    /**
     * Notify the interface implementer on task completion.
     *
     * @param status The final OperationStatus of the task.
     * @param data   Data returned by the task on completion.
     */
    void onComplete(OperationStatus status, T data);

    /**
     * Notify the interface implementer that the running task has been cancelled.
     *
     * @param data Data returned by the task on completion.
     */
    void onCancelled(T data);

    /**
     * Notify the interface implementer that the max for the sub task pool has changed.
     * This value indicates how many sub tasks are expected to complete.
     *
     * @param max The max value of the sub task queue.
     */
    void setPendingMax(int max);

    /**
     * Notify the interface implementer that the number of sub tasks that have completed has
     * changed.
     *
     * @param pending Value that indicates how many sub tasks have completed.
     */
    void setPending(int pending);

    /**
     * Notify the interface implementer that a new progress value has been reached for the current
     * sub task.
     *
     * @param progress Value indicating the progress of the current sub task.
     */
    void updateProgress(int progress);

    /**
     * Notify the interface implementer that the max value for the current sub task may have
     * changed.
     *
     * @param max         The max value of the progress.
     */
    void setMaxValue(int max);
}
