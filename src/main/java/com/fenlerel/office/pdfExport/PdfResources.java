/*
 * Tracks which graphics states, patterns, images and fonts a content stream uses, then writes the
 * matching resource dictionary. Content-stream calls such as addFont and applyGraphicsState emit
 * only a resource name and record the object. writeResources later emits each recorded object's
 * reference, writing the object itself on first use. clear() resets everything between streams.
 */
package com.fenlerel.office.pdfExport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PdfResources {
	/**
	 * applyGraphicsState reuses this single state rather than allocating one per call; gsName
	 * stores a clone, so later changes to it never alter map keys.
	 */
	private StrokeGraphicsState scratchResource = new StrokeGraphicsState();

	private Map<GraphicsState, String> gsNames = new HashMap<>();
	private Set<PdfResourceBase> patterns = new HashSet<>();
	private Set<PdfImage> xObjects = new HashSet<>();
	private Set<EmbeddedFont> fonts = new HashSet<>();

	public void clear() {
		gsNames.clear();
		patterns.clear();
		xObjects.clear();
		fonts.clear();
	}

	public void registerXObject(PdfImage obj) {
		xObjects.add(obj);
	}

	public void registerFont(EmbeddedFont font) {
		fonts.add(font);
	}

	public void addXObject(PdfWriter out, PdfImage xObj) {
		writeResource(out, xObj);
		registerXObject(xObj);
	}

	public void addFont(PdfWriter out, EmbeddedFont font) {
		writeResource(out, font);
		registerFont(font);
	}

	private void writeResource(PdfWriter out, PdfResource res) {
		res.writeNameOnly(out);
	}

	private String gsName(GraphicsState gs) {
		// Check for the cached value
		String nm = gsNames.get(gs);
		if (nm != null)
			return nm;

		// Names follow the map size: the first state is GS0 and the next GS1, and clear() restarts
		// the numbering.
		String name = "GS" + gsNames.size();
		// The clone is needed because callers pass the mutable scratch state; storing it directly
		// would let the key change after insertion and break later lookups.
		gsNames.put(gs.clone(), name);
		return name;
	}

	public void applyGraphicsState(PdfWriter out, String stName, int dash, int lineJoin) {
		StrokeGraphicsState gs = scratchResource;
		gs.setName(stName);
		gs.setDashAndLineJoin(dash, lineJoin);

		out.writeName(gsName(gs));
		out.writeOperator("gs");
	}

	abstract static class PdfResource extends PdfObject {
		private String resourceName;

		protected PdfResource(String resourceName) {
			this.resourceName = resourceName;
		}

		protected void beforeWrite(PdfWriter out) {
		}

		protected void afterWrite(PdfWriter out) {
		}

		// Writes the object on first use, then its name and reference
		private void writeReference(PdfWriter out) {
			// A negative id marks an object not yet written; it is then written once, and every
			// later call reuses the id.
			int id = getId();
			if (id < 0) {
				beforeWrite(out);
				id = out.writeObject(this);
				afterWrite(out);
			}

			out.writeName(resourceName);
			out.writeReference(id);
		}

		private void writeNameOnly(PdfWriter out) {
			out.writeName(resourceName);
		}
	}

	public void writeResources(PdfWriter out) {
		if (!gsNames.isEmpty()) {
			out.writeName("ExtGState");
			out.beginDictionary();

			for (Map.Entry<GraphicsState, String> entry : gsNames.entrySet()) {
				String name = entry.getValue();

				GraphicsState gs = entry.getKey();
				out.writeName(name);
				gs.write(out);
			}

			out.endDictionary();
		}

		writeResourceDict(out, "Pattern", patterns);
		writeResourceDict(out, "XObject", xObjects);
		writeResourceDict(out, "Font", fonts);
	}

	private void writeResourceDict(PdfWriter out, String type, Set<? extends PdfResource> objects) {
		if (objects.isEmpty())
			return;

		out.writeName(type);
		out.beginDictionary();

		for (PdfResource res : objects)
			res.writeReference(out);

		out.endDictionary();
	}
}
