package com.fenlerel.office.pdfExport;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes a PDF file page by page. Tokens go to the innermost open buffer: a page's content stream
 * while a page is open, an object's body while it is written. Objects may be written in the middle
 * of another one; each finished object is queued whole and reaches the file at the end of the page
 * or of the document.
 */
public class PdfWriter {
	private OutputStream file;
	private long flushed;
	private ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private List<ByteArrayOutputStream> buffers = new ArrayList<>();
	private List<Long> offsets = new ArrayList<>();
	private List<EmbeddedFont> fonts = new ArrayList<>();

	private PdfPageTree pageTree = new PdfPageTree();
	private PdfAssetCache assetCache = new PdfAssetCache();
	private PdfResources resources = new PdfResources();
	private float pageWidth, pageHeight, unitsPerInch;

	public PdfWriter(File file) throws IOException {
		this.file = new BufferedOutputStream(new FileOutputStream(file));
	}

	public void startDocument() throws IOException {
		// The second line's bytes above 127 mark the file as binary; write keeps the low byte of
		// each char.
		write("%PDF-1.6\n%\u00e2\u00e3\u00cf\u00d3\n");
		flush();
		// Reserved first so every page can name its /Parent before the tree is written at the end.
		pageTree.setId(reserveId());
	}

	/** Opens a page of the given size; unitsPerInch units make an inch (72 is PDF's default). */
	public void beginPage(float width, float height, float unitsPerInch) {
		pageWidth = width;
		pageHeight = height;
		this.unitsPerInch = unitsPerInch;
		// The page's content buffer stays at the bottom of the stack while the page is open.
		buffers.add(new ByteArrayOutputStream());
	}

	/** Writes the page's content stream, its resources and the page itself. */
	public void endPage() throws IOException {
		// This is the page's buffer only if every nested write has ended.
		final byte[] content = buffers.remove(buffers.size() - 1).toByteArray();
		final int contentId = writeObject(new PdfObject() {
			@Override
			protected void writeBody(PdfWriter out) {
				out.beginDictionary();
				out.writeStream(content, null);
			}
		});
		try {
			pageTree.addPage(writeObject(new PdfObject() {
				@Override
				protected void writeBody(PdfWriter out) {
					out.beginDictionary();
					out.writeType("Page");
					out.writeName("Parent");
					out.writeReference(pageTree.getId());
					out.writeName("MediaBox");
					out.beginArray();
					out.writeInt(0);
					out.writeInt(0);
					out.writeFloat(pageWidth);
					out.writeFloat(pageHeight);
					out.endArray();
					// /UserUnit gives a unit's size in 1/72 inch, e.g. 144 units per inch gives
					// 0.5.
					if (unitsPerInch != 72f) {
						out.writeName("UserUnit");
						out.writeFloat(72f / unitsPerInch);
					}
					out.writeName("Resources");
					out.beginDictionary();
					// These are the resources gathered while the page was drawn; they are cleared
					// once the page is written.
					resources.writeResources(out);
					out.endDictionary();
					out.writeName("Contents");
					out.writeReference(contentId);
					out.endDictionary();
				}
			}));
		} catch (UncheckedIOException e) {
			// Writing resources writes their bodies, images among them; an UncheckedIOException
			// from that becomes the declared IOException.
			throw e.getCause();
		}
		resources.clear();
		flush();
	}

	/** Writes what fonts still need, the page tree, the catalog, the cross-reference table and the trailer. */
	public void finishDocument() throws IOException {
		// Fonts come first so that their objects are queued and have offsets before the table is
		// built.
		for (EmbeddedFont font : fonts)
			font.finish(this);
		writeObject(pageTree);
		int catalogId = writeObject(new PdfObject() {
			@Override
			protected void writeBody(PdfWriter out) {
				out.beginDictionary();
				out.writeType("Catalog");
				out.writeName("Pages");
				out.writeReference(pageTree.getId());
				out.endDictionary();
			}
		});
		flush();

		// After the flush, flushed is the file length, which is where the table starts.
		long xref = flushed;
		// Entries count from object 0, the head of the free list, so /Size is offsets.size() + 1.
		StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
		for (Long offset : offsets)
			table.append(offset != null ? String.format(Locale.US, "%010d 00000 n \n", offset) : "0000000000 00000 f \n");
		write(table.toString());
		write("trailer\n<< /Size " + (offsets.size() + 1) + " /Root " + catalogId + " 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
		flush();
		file.flush();
	}

	/** Closes the file, finished or not. */
	public void close() {
		try {
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	PdfAssetCache getAssetCache() {
		return assetCache;
	}

	PdfResources getResources() {
		return resources;
	}

	float getPageHeight() {
		return pageHeight;
	}

	/** An object number for an object that is written later. */
	int reserveId() {
		// Object n's offset sits at index n - 1 and stays null until the object is written; ids
		// start at 1.
		offsets.add(null);
		return offsets.size();
	}

	/** The font's last objects are written when the document is finished. */
	void finishLater(EmbeddedFont font) {
		fonts.add(font);
	}

	/**
	 * Writes the object (numbering it unless it has a number already) and returns its number.
	 */
	public int writeObject(PdfObject obj) {
		if (obj.getId() < 0)
			obj.setId(reserveId());
		// The body gets a buffer of its own, so objects written along the way are queued whole
		// before it.
		buffers.add(new ByteArrayOutputStream());
		obj.writeBody(this);
		byte[] body = buffers.remove(buffers.size() - 1).toByteArray();

		// The offset is taken after the body is built, so it lies past any objects queued
		// meanwhile.
		offsets.set(obj.getId() - 1, flushed + pending.size());
		ByteArrayOutputStream out = pending;
		// pending is pushed so that the header and the end go into it rather than into a page's
		// buffer.
		buffers.add(out);
		write(obj.getId() + " 0 obj\n");
		out.write(body, 0, body.length);
		write("\nendobj\n");
		buffers.remove(buffers.size() - 1);
		return obj.getId();
	}

	private void flush() throws IOException {
		pending.writeTo(file);
		flushed += pending.size();
		pending.reset();
	}

	private void write(String s) {
		// With no buffer open, text goes straight to pending, as with the header and the table.
		ByteArrayOutputStream out = buffers.isEmpty() ? pending : buffers.get(buffers.size() - 1);
		for (int i = 0; i < s.length(); i++)
			out.write(s.charAt(i));
	}

	/** Writes a token as it is, for instance a string "(text)" or "<0001>". */
	void writeToken(String token) {
		write(token);
		write(" ");
	}

	/** Writes "/name"; characters outside the regular printable ones are written as #xx. */
	public void writeName(String name) {
		StringBuilder s = new StringBuilder("/");
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Spaces and delimiters are escaped too, e.g. "A B" becomes /A#20B.
			if (c <= ' ' || c > '~' || "()<>[]{}/%#".indexOf(c) >= 0)
				s.append(String.format(Locale.US, "#%02X", c & 0xff));
			else
				s.append(c);
		}
		writeToken(s.toString());
	}

	public void writeOperator(String operator) {
		write(operator);
		write("\n");
	}

	public void beginDictionary() {
		writeToken("<<");
	}

	public void endDictionary() {
		writeToken(">>");
	}

	public void beginArray() {
		writeToken("[");
	}

	public void endArray() {
		writeToken("]");
	}

	public void writeType(String type) {
		writeName("Type");
		writeName(type);
	}

	public void writeReference(int id) {
		writeToken(id + " 0 R");
	}

	public void writeInt(int value) {
		writeToken(String.valueOf(value));
	}

	/** Writes a number with at most four decimals, without an exponent. */
	public void writeFloat(float value) {
		// Four decimals, then trailing zeros and a bare point are cut: 1.5000 gives 1.5, 2.0000
		// gives 2, and -0.0000 gives 0.
		String s = String.format(Locale.US, "%.4f", value).replaceAll("\\.?0+$", "");
		writeToken(s.equals("-0") ? "0" : s);
	}

	/**
	 * Ends a stream object's dictionary, which the caller has begun, with its /Filter and /Length
	 * and writes the data. Without a filter the data is compressed with /FlateDecode; with one it
	 * is written as it is.
	 */
	void writeStream(byte[] data, String filter) {
		if (filter == null) {
			ByteArrayOutputStream compressed = new ByteArrayOutputStream();
			try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
				deflater.write(data);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			data = compressed.toByteArray();
			filter = "FlateDecode";
		}
		writeName("Filter");
		writeName(filter);
		writeName("Length");
		writeInt(data.length);
		endDictionary();
		write("\nstream\n");
		// The data goes straight to the buffer, so every byte value passes unchanged.
		buffers.get(buffers.size() - 1).write(data, 0, data.length);
		write("\nendstream");
	}
}
