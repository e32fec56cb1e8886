package com.fenlerel.office.pdfExport;

/**
 * A named state for stroking: a dash length (0 for solid lines) and a line join style.
 */
public class StrokeGraphicsState extends NamedGraphicsState {
	private int dash;
	private int lineJoin;

	public void setDashAndLineJoin(int dash, int lineJoin) {
		this.dash = dash;
		this.lineJoin = lineJoin;
	}

	@Override
	protected void writeExtra(PdfWriter out) {
		// The dash pattern: equal dashes and gaps of the given length, starting at phase 0
		out.writeName("D");
		out.beginArray();
		out.beginArray();
		// An empty array means a solid line; dash 3 writes [[3] 0], 3 units on and 3 off.
		if (dash > 0)
			out.writeInt(dash);
		out.endArray();
		out.writeInt(0);
		out.endArray();

		out.writeName("LJ");
		out.writeInt(lineJoin);
	}

	@Override
	protected int extraHash() {
		// Must agree with extraEquals: both use only dash and lineJoin.
		return dash * 31 + lineJoin;
	}

	@Override
	protected boolean extraEquals(Object other) {
		StrokeGraphicsState gs = (StrokeGraphicsState) other;
		return dash == gs.dash && lineJoin == gs.lineJoin;
	}
}
