package com.quatetix.bookscanner.common;

public interface FrameSource {
    /**
     * Returns a PurchaseManager.PurchaseCallback as the frame object.
     */
    public PurchaseManager.PurchaseCallback getFrame();
    public int getRotation();
}
