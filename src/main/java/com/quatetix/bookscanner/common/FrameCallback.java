/*
 * Declares a callback receiving a frame's timestamp and rotation value.
 */
package com.quatetix.bookscanner.common;

public interface FrameCallback {
    public void onFrame(long timestamp, int rotation);
}
