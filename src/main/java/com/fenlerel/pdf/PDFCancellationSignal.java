/*
 * Cancellation flag with listeners that are notified once, when cancel() first runs. The
 * constructor hands the result of native init() to PDFError.throwError, and finalize() calls
 * native destroy().
 */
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
     * A plain ArrayList guarded by synchronizing on the list itself.
     */
    ArrayList<OnCancelListener> mOnCancelListeners = new ArrayList<OnCancelListener>();
    
    public void cancel() {	
	ArrayList<OnCancelListener> listeners;
	synchronized (mOnCancelListeners) {
	    // Doing getAndSet under the lock lets only the first cancel() notify anyone; the listeners
	    // are copied so the callbacks run outside the lock.
	    if (mCancelled.getAndSet(true))
		return;
	    listeners = new ArrayList<OnCancelListener>(mOnCancelListeners);
	}
	for (OnCancelListener l : listeners) {
	    l.onCancel();
	}
    }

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
       boolean cancelled;
       synchronized (mOnCancelListeners) {
	   mOnCancelListeners.add(listener);
	   // Because the flag is read under the same lock as in cancel(), each registration is
	   // notified exactly once, either by cancel() or just below.
	   cancelled = mCancelled.get();
       }
       if (cancelled) {
	   listener.onCancel();
       }
    }
    
    public void unregisterOnCancelListener(OnCancelListener listener) {
	if (listener == null)
	   return;
	synchronized (mOnCancelListeners) {
	    mOnCancelListeners.remove(listener);
	}
    }

}
