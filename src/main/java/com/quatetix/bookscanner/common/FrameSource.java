package com.quatetix.bookscanner.common;

public interface FrameSource {
    /**
     * Returns a BillingManager.PurchaseCallback as the frame object.
     */
    public BillingManager.PurchaseCallback getFrame();
    public int getRotation();
}
