package com.fenlerel.pdf.form;

import com.fenlerel.pdf.PDFError;

/**
 * PDF choice field (combo box or list box)
 */
public class PDFChoiceField extends PDFFormField {

	

	/** constructor
	 * @param handle wrapped object handle
	 */
	public PDFChoiceField(long handle) {
		super(handle);
	}

	/**
	 * Indices are passed straight to native code; a failing native status becomes a thrown
	 * PDFError.
	 */
	public void selectMultipleValues(int[] indices) {
		PDFError.throwError(selectMultipleValuesNative(indices));
	}

	/**
	 * select a single option by its index
	 */
	public void selectValue(int index) {
		PDFError.throwError(selectValueNative(index));
	}

	/**
	 * Text typed into an editable choice field rather than one of its listed options.
	 */
	public void setEditableValue(String value) {
		PDFError.throwError(setEditableValueNative(value));
	}
	
	/**
	 * toggle selection of the option at the given index
	 */
	public void toggleValue(int index) {
		PDFError.throwError(toggleValueNative(index));
	}
	
	private native int selectValueNative(int index);
	private native int selectMultipleValuesNative(int[] indices);
	private native int setEditableValueNative(String value);
	private native int toggleValueNative(int index);
	/**
	 * When true, a selection change is expected to be committed at once instead of on focus loss.
	 */
	public native boolean commitOnSelChange();
	public native String getEditableValue();
	
	/**
	 * get number of available options
	 */
	public native int getOptionsCount();
	
	/**
	 * get Export values
	 */
	public native String[] getExportValue();
	
}
