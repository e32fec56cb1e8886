package com.fenlerel.pdf.actions;

/**
 * Defines goToR type action.
 */
public class PDFActionGoToRemote extends PDFAction
{

	/** @return the file of the remote PDF document */
	public native String getFile();

	/** @return the URL to a PDF document */
	public native String getURL();
}
