package com.fenlerel.office.pdfExport;

import android.util.SparseIntArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import app.font.fallback.FontService;
import app.font.fallback.FontServiceHolder;

/**
 * A TrueType font file as a Type0 font with Identity-H encoding: the text shows two-byte glyph
 * ids of a subset of the font, numbered 1, 2, ... in the order glyphs are first used. The Type0
 * dictionary is written with the first page that uses the font; the descendant CIDFontType2, its
 * widths, the embedded subset and the /ToUnicode map are written when the document is finished,
 * because later pages may still add glyphs.
 */
public class EmbeddedFont extends PdfResources.PdfResource {
	private final String path;
	/** The font's glyph id to the subset's glyph id (1..n), as FontService.write requires. */
	private final SparseIntArray glyphs = new SparseIntArray();
	/** The subset's glyph id to the code point it shows. */
	private final SparseIntArray codePoints = new SparseIntArray();
	private String baseFont;
	private boolean embeddable;
	private IOException loadError;
	private int descendantId, toUnicodeId;

	/** path: the font file. */
	public EmbeddedFont(String resourceName, String path) {
		super(resourceName);
		this.path = path;
	}

	/** The subset's glyph id for a glyph of the font that shows the code point. */
	int addGlyph(int glyphId, int codePoint) {
		// SparseIntArray.get gives 0 for a missing key, which means "not used yet" because subset
		// ids start at 1.
		int subsetId = glyphs.get(glyphId);
		if (subsetId == 0) {
			// Ids are handed out densely in first-use order, e.g. glyphs 40, 7, 40 get 1, 2, 1.
			subsetId = glyphs.size() + 1;
			glyphs.put(glyphId, subsetId);
			// Only the first code point that reaches a glyph is kept; later ones that map to the
			// same glyph leave it unchanged.
			codePoints.put(subsetId, codePoint);
		}
		return subsetId;
	}

	/** Loads the font for its PostScript name and reserves the objects written at the end. */
	@Override
	protected void beforeWrite(PdfWriter out) {
		FontService service = FontServiceHolder.getService();
		try {
			service.remove(path); // loads the font
			embeddable = service.isAvailable(path) && service.exists(path);
		} catch (IOException e) {
			// The error is kept and thrown by finish; the name and ids below are still set up.
			loadError = e;
		}
		// A subset's name starts with a tag of six capital letters and "+"
		StringBuilder tag = new StringBuilder();
		// The hash is masked to be non-negative, so h % 26 stays in 0..25 and the same path always
		// gives the same tag.
		for (int h = path.hashCode() & 0x7fffffff, i = 0; i < 6; i++, h /= 26)
			tag.append((char) ('A' + h % 26));
		baseFont = tag + "+" + service.resolve(path);
		// Both ids are reserved now because writeBody refers to them long before finish writes
		// those objects.
		descendantId = out.reserveId();
		toUnicodeId = out.reserveId();
		out.finishLater(this);
	}

	@Override
	protected void writeBody(PdfWriter out) {
		out.beginDictionary();
		out.writeType("Font");
		out.writeName("Subtype");
		out.writeName("Type0");
		out.writeName("BaseFont");
		out.writeName(baseFont);
		out.writeName("Encoding");
		out.writeName("Identity-H");
		out.writeName("DescendantFonts");
		out.beginArray();
		out.writeReference(descendantId);
		out.endArray();
		out.writeName("ToUnicode");
		out.writeReference(toUnicodeId);
		out.endDictionary();
	}

	/** Writes the descendant font with its descriptor, widths and subset, and the /ToUnicode map. */
	void finish(PdfWriter out) throws IOException {
		if (loadError != null)
			throw loadError;
		FontService service = FontServiceHolder.getService();
		// Filled by findIndex. The descriptor reads entries 1 to 5 and 6 to 9; entries left unset
		// are written as 0.
		final Float[] info = new Float[10];
		Arrays.fill(info, 0f);
		// Index 0 is written as /DW, and index i as the width of subset glyph i in /W.
		final int[] widths = new int[glyphs.size() + 1];
		final int flags;
		final float unitsPerEm;
		final ByteArrayOutputStream subset = new ByteArrayOutputStream();
		try {
			flags = service.findIndex(info, path);
			unitsPerEm = service.measure(widths, glyphs, path);
			// Writing the subset adds the parts of composite glyphs to the map and unloads the font
			if (embeddable)
				service.write(glyphs, subset, path);
		} catch (IOException e) {
			// IOExceptions pass through unchanged; only other exceptions are wrapped.
			throw e;
		} catch (Exception e) {
			throw new IOException("Could not read font " + path, e);
		}

		PdfObject descendant = new PdfObject() {
			@Override
			protected void writeBody(PdfWriter out) {
				out.beginDictionary();
				out.writeType("Font");
				out.writeName("Subtype");
				out.writeName("CIDFontType2");
				out.writeName("BaseFont");
				out.writeName(baseFont);
				out.writeName("CIDSystemInfo");
				out.writeToken("<< /Registry (Adobe) /Ordering (Identity) /Supplement 0 >>");
				out.writeName("FontDescriptor");
				out.writeReference(out.writeObject(descriptor(info, flags, subset)));
				out.writeName("CIDToGIDMap");
				out.writeName("Identity");
				out.writeName("DW");
				// Widths are in font units and glyph space has 1000 per em, e.g. 1024 of 2048
				// units gives 500.
				out.writeInt(Math.round(widths[0] * 1000 / unitsPerEm));
				out.writeName("W");
				out.beginArray();
				// The "1 [w1 w2 ...]" form gives consecutive widths starting at subset glyph 1.
				out.writeInt(1);
				out.beginArray();
				for (int i = 1; i < widths.length; i++)
					out.writeInt(Math.round(widths[i] * 1000 / unitsPerEm));
				out.endArray();
				out.endArray();
				out.endDictionary();
			}
		};
		// This is the id reserved in beforeWrite, which the Type0 dictionary already refers to.
		descendant.setId(descendantId);
		out.writeObject(descendant);

		PdfObject toUnicode = new PdfObject() {
			@Override
			protected void writeBody(PdfWriter out) {
				out.beginDictionary();
				out.writeStream(toUnicodeCMap(), null);
			}
		};
		toUnicode.setId(toUnicodeId);
		out.writeObject(toUnicode);
	}

	private PdfObject descriptor(final Float[] info, final int flags, final ByteArrayOutputStream subset) {
		return new PdfObject() {
			@Override
			protected void writeBody(PdfWriter out) {
				out.beginDictionary();
				out.writeType("FontDescriptor");
				out.writeName("FontName");
				out.writeName(baseFont);
				out.writeName("Flags");
				out.writeInt(flags);
				out.writeName("FontBBox");
				out.beginArray();
				// Entries 6 to 9 of info are the four numbers of /FontBBox.
				for (int i = 6; i < 10; i++)
					out.writeFloat(info[i]);
				out.endArray();
				out.writeName("ItalicAngle");
				out.writeFloat(info[1]);
				out.writeName("Ascent");
				out.writeFloat(info[2]);
				out.writeName("Descent");
				out.writeFloat(info[3]);
				out.writeName("CapHeight");
				out.writeFloat(info[4]);
				out.writeName("StemV");
				out.writeFloat(info[5]);
				// Without /FontFile2 the font is named but not embedded.
				if (embeddable) {
					out.writeName("FontFile2");
					out.writeReference(out.writeObject(new PdfObject() {
						@Override
						protected void writeBody(PdfWriter out) {
							out.beginDictionary();
							out.writeName("Length1");
							// /Length1 is the subset's uncompressed size; the /Length that
							// writeStream writes is the compressed one.
							out.writeInt(subset.size());
							out.writeStream(subset.toByteArray(), null);
						}
					}));
				}
				out.endDictionary();
			}
		};
	}

	/** The CMap from the subset's glyph ids to the text they show, as UTF-16. */
	private byte[] toUnicodeCMap() {
		StringBuilder s = new StringBuilder("/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n"
				+ "/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n"
				+ "/CMapName /Adobe-Identity-UCS def\n/CMapType 2 def\n"
				+ "1 begincodespacerange\n<0000> <FFFF>\nendcodespacerange\n");
		// Entries go in blocks of at most 100 per beginbfchar, e.g. 250 glyphs give blocks of 100,
		// 100 and 50.
		for (int first = 0; first < codePoints.size(); first += 100) {
			int last = Math.min(first + 100, codePoints.size());
			s.append(last - first).append(" beginbfchar\n");
			for (int i = first; i < last; i++) {
				// keyAt returns the subset ids in ascending order, each as four hex digits like
				// the two-byte codes in the text.
				s.append(String.format("<%04X> <", codePoints.keyAt(i)));
				// A code point above U+FFFF becomes a surrogate pair written as two groups, e.g.
				// U+1F600 as D83DDE00.
				for (char c : Character.toChars(codePoints.valueAt(i)))
					s.append(String.format("%04X", (int) c));
				s.append(">\n");
			}
			s.append("endbfchar\n");
		}
		s.append("endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n");
		// The CMap text is all ASCII.
		return s.toString().getBytes();
	}
}
