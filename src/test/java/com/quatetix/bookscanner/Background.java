package com.quatetix.bookscanner;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Test helper: runs the main looper until background work (tasks, list filters) has reported back. */
public final class Background {
    private Background() {
    }

    /**
     * Idles the main looper so posted results arrive, and sleeps 5 ms so other threads can run.
     * Throws AssertionError after 30 seconds.
     */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("background work did not finish");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever was posted alongside the result that made done true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
