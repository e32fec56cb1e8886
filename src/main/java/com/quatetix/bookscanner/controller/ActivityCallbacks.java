package com.quatetix.bookscanner.controller;

import android.os.Bundle;

/**
 * Implemented by activities that host a ProgressTaskDialogFragment: the dialog reports how it
 * ended, under its fragment tag, with the task's result bundle.
 */
public interface ActivityCallbacks {
    /** The task finished (or the dialog was confirmed). */
    void onDialogPositiveAction(String dialogTag, Bundle savedState);

    /** The dialog was cancelled or the task was cancelled. */
    void onDialogNegativeAction(String dialogTag, Bundle savedState);
}
