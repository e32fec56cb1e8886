package com.fenlerel.pdf.form;

/**
 * The document's interactive form (AcroForm). The engine makes it for its document.
 */
public class PDFForm
{
	/**
	 * Set by the engine when it makes the form.
	 */
	private long _handle = 0;

	/**
	 * Protected because the engine makes the form for its document.
	 */
	protected PDFForm()
	{
	}

	/** The field of that full name, as its own class (text, choice, button, signature); null if none. */
	public native PDFFormField getField(String fullName);
}
