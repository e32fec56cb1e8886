/*
 * Base for graphics states identified by a name: writing emits the name followed by subclass data
 * from writeExtra, and equality and hashing combine the name with extraEquals and extraHash.
 * setName must be called first, since equals and hashCode call methods on name.
 */
package com.fenlerel.office.pdfExport;

public abstract class NamedGraphicsState extends GraphicsState {
	private String name;

	protected NamedGraphicsState() {
		super();
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	protected void writeValue(PdfWriter out) {
		out.writeName(name);
		writeExtra(out);
	}

	@Override
	public boolean equals(Object other) {
		if (other == this)
			return true;

		if (other == null)
			return false;

		// An exact class match guarantees extraEquals only ever receives an instance of the same
		// subclass, so it can cast other directly.
		if (!getClass().equals(other.getClass()))
			return false;

		NamedGraphicsState gs = (NamedGraphicsState) other;
		if (!name.equals(gs.name))
			return false;

		return extraEquals(other);
	}

	@Override
	public int hashCode() {
		return name.hashCode() ^ extraHash();
	}

	protected abstract void writeExtra(PdfWriter out);

	protected abstract int extraHash();

	protected abstract boolean extraEquals(Object other);
}
