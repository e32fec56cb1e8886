package com.fenlerel.pdf.actions;

/**
 * JavaScript action; exposes the script text only and does not run it.
 */
public class PDFActionJS extends PDFAction
{

	/** the code of the JS action */
	public native String getScript();
}
