package com.fenlerel.pdf;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class PDFCancellationSignal {
    private long _handle = 0;
    private AtomicBoolean mCancelled = new AtomicBoolean(false);

    public PDFCancellationSignal() {
	PDFError.throwError(init());
    }
    
    public interface OnCancelListener {
	public void onCancel();
    }
    
    /**
     * A plain ArrayList is used, so registering or unregistering while cancel iterates can fail.
     */
    ArrayList<OnCancelListener> mOnCancelListeners = new ArrayList<OnCancelListener>();
    
    public void cancel() {	
	// getAndSet makes listeners fire only once even if cancel is called repeatedly or
	// concurrently.
	if (!mCancelled.getAndSet(true)) {
	    for (OnCancelListener l : mOnCancelListeners) {
		l.onCancel();
	    }	    
	}
    }

    /**
     * Releases the native object that init created when the signal is garbage collected.
     */
    protected void finalize() throws Throwable {
	destroy();
	super.finalize();
    }

    private native void destroy();

    public long getHandle() {
	return _handle;
    }

    public boolean isCancelled() {
	return mCancelled.get();
    }

    private native int init();

    public void registerOnCancelListener(OnCancelListener listener) {
       if (listener == null)
	   return;
       mOnCancelListeners.add(listener);
       // A listener added after cancellation is notified immediately, so it never misses the
       // cancel.
       if (mCancelled.get()) {
	   listener.onCancel();
       }
    }
    
    public void unregisterOnCancelListener(OnCancelListener listener) {
	if (listener == null)
	   return;
	mOnCancelListeners.remove(listener);
    }

}
