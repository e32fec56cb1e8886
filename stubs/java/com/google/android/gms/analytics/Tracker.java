/*
 * Stand-in for Google Play services analytics (not served): just the members the app calls.
 * There is no analytics service here: a hit that is sent is written to the log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/** Sends hits (maps of measurement parameters) under one tracking id. */
public class Tracker {
    private final String trackingId;
    private boolean advertisingIdCollection = false;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        this.advertisingIdCollection = enabled;
    }

    public void send(Map<String, String> params) {
        Log.i("GAv4", trackingId + (advertisingIdCollection ? " (with advertising id) " : " ") + params);
    }
}
