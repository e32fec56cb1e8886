package com.fenlerel.office.pdfExport;

/**
 * An indirect object of the PDF file. Its id is below 0 until the writer gives it a number.
 */
public abstract class PdfObject {
	/**
	 * Ids given by the writer start at 1, so -1 marks an object writeObject must still number.
	 */
	private int id = -1;

	public int getId() {
		return id;
	}

	void setId(int id) {
		this.id = id;
	}

	/** Writes the object's value, between "n 0 obj" and "endobj". */
	protected abstract void writeBody(PdfWriter out);
}
