/*
 * Wraps a native value built from a code string: the constructor runs init, finalization runs
 * destroy, and toString is native.
 */
package com.fenlerel.pdf.js;

import com.fenlerel.pdf.PDFError;

public class JSValue {
	private long _handle;

	private native int init(String code);

	private native void destroy();

	public JSValue(String code) {
		PDFError.throwError(init(code));
	}

	@Override
	protected void finalize() throws Throwable {
		destroy();
		super.finalize();
	}

	public native String toString();
}
