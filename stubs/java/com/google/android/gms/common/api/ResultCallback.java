/*
 * Stand-in for Google Play services' common API (not served): just the members the app calls.
 */
package com.google.android.gms.common.api;

/** Receives the result of a pending call. */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
