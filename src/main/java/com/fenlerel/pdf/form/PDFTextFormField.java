package com.fenlerel.pdf.form;

import com.fenlerel.pdf.PDFError;

/**
 * PDF form text field
 */
public class PDFTextFormField extends PDFFormField {

	
	/**
	 * constructor
	 * 
	 * @param handle text field handle
	 */
	public PDFTextFormField(long handle) {
		super(handle);
	}

	public native String getValue();
	private native int setValueNative(String value);

	/**
	 * @return true if this text field use multiline quality
	 */
	public native boolean isMultiline();

	public void setValue(String str) {
		// Any nonzero native status is rethrown as a PDFError.
		PDFError.throwError(setValueNative(str));
	}

}
