package com.fenlerel.office.pdfExport;

/**
 * A graphics state parameter dictionary (ExtGState) of a page's resources. Equal states share one
 * name on a page; the key kept for a state is a clone.
 */
public abstract class GraphicsState implements Cloneable {
	protected abstract void writeValue(PdfWriter out);

	/** Writes the state as a dictionary whose /Type is what writeValue writes first. */
	void write(PdfWriter out) {
		out.beginDictionary();
		out.writeName("Type");
		// writeValue must start with the value of /Type, because the key has just been written
		// without one.
		writeValue(out);
		out.endDictionary();
	}

	@Override
	public GraphicsState clone() {
		try {
			// Object.clone copies fields shallowly, so any mutable field is shared with the clone.
			return (GraphicsState) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
