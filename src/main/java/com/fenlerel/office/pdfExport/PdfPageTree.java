/*
 * Collects page object ids in the order they are added and writes them as a Pages dictionary: Kids
 * holds a reference to each page and Count equals the number of pages.
 */
package com.fenlerel.office.pdfExport;

import com.fenlerel.list.IntArrayList;

public class PdfPageTree extends PdfObject {
	private IntArrayList pageIds = new IntArrayList();

	@Override
	protected void writeBody(PdfWriter out) {
		out.beginDictionary();

		out.writeType("Pages");

		out.writeName("Kids");
		out.beginArray();
		for (int i = 0, n = pageIds.size(); i < n; i++)
			out.writeReference(pageIds.get(i));
		out.endArray();

		out.writeName("Count");
		out.writeInt(pageIds.size());

		out.endDictionary();
	}

	void addPage(int pageId) {
		pageIds.add(pageId);
	}
}
