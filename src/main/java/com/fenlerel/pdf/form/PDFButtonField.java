package com.fenlerel.pdf.form;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFPage;

import java.util.ArrayList;
import java.util.List;

/**
 * PDF button field
 */
public class PDFButtonField extends PDFFormField {

	

	public PDFButtonField(long handle) {
		super(handle);
	}

	/**
	 * Toggle value of this button field and update its annotations
	 * @param page if not null then style of annotation relative to this page will be used
	 * @param annotId identifier of the toggled widget annotation
	 * @return list of updated widget annotations;
	 * 
	 * */
	public List<PDFObjectIdentifier> toggle(PDFPage page, PDFObjectIdentifier annotId)   
	{
		ArrayList<PDFObjectIdentifier> list = new ArrayList<PDFObjectIdentifier>();
		// The native call fills the list in place and returns an error code; throwError turns a
		// failure into an exception, so callers never get a partial list.
		PDFError.throwError(toggleNative(page, annotId.getObject(), annotId.getGeneration(), list));
		return list;
	}

	private native int toggleNative(PDFPage page, int objNumber, int objGeneration, ArrayList<PDFObjectIdentifier> list);

	/**
	 * Get button value
	 */
	public native String getValue();

}
