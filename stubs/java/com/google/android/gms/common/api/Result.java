/*
 * Stand-in for Google Play services' common API (not served): just the members the app calls.
 */
package com.google.android.gms.common.api;

/** The outcome of a call, with its status. */
public interface Result {
    Status getStatus();
}
