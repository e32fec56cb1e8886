/*
 * Go-to action whose destination and page are read natively against the given document.
 */
package com.fenlerel.pdf.actions;

import com.fenlerel.pdf.PDFDestination;
import com.fenlerel.pdf.PDFDocument;

/**
 * Defines the goTo action.
 */
public class PDFActionGoTo extends PDFAction
{

	public native PDFDestination getDest(PDFDocument document);

	public native int getPage(PDFDocument document);
}
