/*
 * Stand-in for Google Play services' common API (not served): just the members the app calls.
 */
package com.google.android.gms.common.api;

/** A status code; 0 is success. */
public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        // Play services' Status also counts negative codes as success.
        return statusCode == 0;
    }
}
