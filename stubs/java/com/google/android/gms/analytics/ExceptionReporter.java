/*
 * Stand-in for Google Play services analytics (not served): just the members the app calls.
 * Reports an uncaught exception as an exception hit, then hands it on to the previous handler.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler originalHandler;

    /**
     * The context is ignored in this stub; Play services' reporter uses it.
     */
    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
        this.tracker = tracker;
        this.originalHandler = originalHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "exception");
        hit.put("&exd", throwable + " (thread " + thread.getName() + ")");
        hit.put("&exf", "1");
        tracker.send(hit);
        if (originalHandler != null)
            originalHandler.uncaughtException(thread, throwable);
    }
}
