/*
 * Stand-in for Google Play services' common API (not served): just the members the app calls.
 */
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/** The result of a call that may still be under way: waited for, or handed to a callback. */
public abstract class PendingResult<R extends Result> {

    /** Blocks until the result is there or the time is up. */
    public abstract R await(long time, TimeUnit units);

    /** The callback gets the result on the main thread (a timed-out one once the time is up). */
    public abstract void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit units);
}
