/*
 * Resource base that passes a null resource name to PdfResource.
 */
package com.fenlerel.office.pdfExport;

public abstract class PdfResourceBase extends PdfResources.PdfResource {
	protected PdfResourceBase() {
		super(null);
	}
}
