package com.quatetix.bookscanner.view;

import android.content.Context;
import android.view.LayoutInflater;

/**
 * Static helper for layout inflation
 */
public class InflaterHelper {

    /**
     * Shorthand for obtaining a LayoutInflater for a context
     * @param context for obtaining the inflater
     * @return a valid LayoutInflater or null
     */
    public static LayoutInflater getInflater(Context context) {
        // Returns null when the service is missing or is not a LayoutInflater.
        Object inflaterObj = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflaterObj instanceof LayoutInflater) {
            return (LayoutInflater) inflaterObj;
        }
        return null;
    }
}
