/*
 * Limits how often a prompt is shown, keeping an always flag, an ask counter and a last-asked time
 * in the default SharedPreferences under keys built from one base name. recordAsked bumps the
 * counter, getState reads all three keys to pick a state, and setAlways and resetTimesAsked each
 * edit one key.
 */
package com.quatetix.bookscanner.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PromptCooldown {

    private final String alwaysKey;
    private final String lastAskedKey;
    private final String timesAskedKey;
    private final int maxTimes;
    private final long windowMillis;
    /**
     * With keyBase "RATE" the keys are RATE_ALWAYS, RATE_LAST_ASKED and RATE_TIMES_ASKED;
     * instances sharing a base share stored state.
     */
    PromptCooldown(String keyBase, int maxTimes, long windowMillis) {
        this.alwaysKey     = keyBase + "_ALWAYS";
        this.lastAskedKey  = keyBase + "_LAST_ASKED";
        this.timesAskedKey = keyBase + "_TIMES_ASKED";
        this.maxTimes      = maxTimes;
        this.windowMillis  = windowMillis;
    }

    /** Increment the asked counter and update the last-asked timestamp. */
    void recordAsked(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        int times = prefs.getInt(timesAskedKey, 0);
        // Once the counter reaches maxTimes it wraps, so with maxTimes 3 a stored 3 is written
        // back as 1, starting a new cycle.
        if (times >= maxTimes) times = 0;
        prefs.edit()
                .putInt(timesAskedKey, times + 1)
                .putLong(lastAskedKey, System.currentTimeMillis())
                .apply();
    }

    /** Removes the asked counter. */
    void resetTimesAsked(Context ctx) {
        PreferenceManager.getDefaultSharedPreferences(ctx)
                .edit().remove(timesAskedKey).apply();
    }

    /**
     * Returns:
     *   1 = the "always" flag is set
     *   2 = asked the maximum number of times within the cool-down window
     *   3 = otherwise
     */
    int getState(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (prefs.getBoolean(alwaysKey, false)) return 1;
        long last = prefs.getLong(lastAskedKey, 0L);
        int times = prefs.getInt(timesAskedKey, 0);
        // With maxTimes 3 and a one-day window, three asks with the last two hours ago give 2;
        // once a day has passed, or after a reset, the result is 3.
        if (times < maxTimes || System.currentTimeMillis() - last >= windowMillis) {
            return 3;
        }
        return 2;
    }

    /** Stores the "always" flag. */
    void setAlways(Context ctx, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(ctx)
                .edit().putBoolean(alwaysKey, value).apply();
    }
}
