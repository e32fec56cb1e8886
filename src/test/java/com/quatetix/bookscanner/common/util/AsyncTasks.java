package com.quatetix.bookscanner.common.util;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Test helper: runs the main looper until background work has reported back. */
final class AsyncTasks {
    /**
     * Polls done every 5 ms and idles the main looper between polls so posted callbacks can run;
     * it fails after 30 s.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("background work did not finish");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
