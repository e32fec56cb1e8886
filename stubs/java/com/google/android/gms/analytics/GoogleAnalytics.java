/*
 * Stand-in for Google Play services analytics (not served): just the members the app calls.
 * There is no analytics service here: trackers write their hits to the log.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/** Makes trackers. */
public class GoogleAnalytics {

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        // A new instance on each call, where Play services hands out one shared instance.
        return new GoogleAnalytics();
    }

    /** A tracker that sends its hits under the given tracking id. */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
