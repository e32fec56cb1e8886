/*
 * Stand-in for Google Tag Manager in Play services (not served): just the members the app calls.
 * A container is the set of key/value pairs it was loaded with (a JSON object).
 */
package com.google.android.gms.tagmanager;

import org.json.JSONObject;

public class Container {
    private final JSONObject values;

    public Container(JSONObject values) {
        this.values = values;
    }

    /** The value of the key as a string, "" when the container has no such key. */
    public String getString(String key) {
        return values.optString(key);
    }
}
