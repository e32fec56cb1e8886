/*
 * Stands in for the PDF engine behind com.fenlerel.pdf.PDFOutline: the outline (bookmarks) of the
 * document's PDDocument (see ShadowPDFDocument), read with PDFBox, its items in document order
 * with their level, title and destination page.
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.PDFDestination;
import com.fenlerel.pdf.PDFDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(com.fenlerel.pdf.PDFOutline.class)
public class ShadowPDFOutline {
    /** The destination types and flags PDFDestination reads. */
    private static final int TYPE_XYZ = 2, TYPE_FIT = 3, FLG_TOP = 1;

    private final List<PDOutlineItem> items = new ArrayList<>();
    private final List<Integer> levels = new ArrayList<>();
    /** Kept so that the document is not closed while its outline is read. */
    private PDFDocument document;
    private PDDocument pdf;

    @Implementation
    protected int init(PDFDocument document) {
        this.document = document;
        pdf = ((ShadowPDFDocument) Shadow.extract(document)).pdf;
        PDDocumentOutline outline = pdf.getDocumentCatalog().getDocumentOutline();
        if (outline != null)
            collect(outline, 0);
        return 0;
    }

    private void collect(PDOutlineNode node, int level) {
        for (PDOutlineItem item : node.children()) {
            items.add(item);
            levels.add(level);
            collect(item, level + 1);
        }
    }

    @Implementation
    protected int count() {
        return items.size();
    }

    @Implementation
    protected String getTitle(int index) {
        return items.get(index).getTitle();
    }

    @Implementation
    protected int getLevel(int index) {
        return levels.get(index);
    }

    /** The item's page; an XYZ destination keeps its top. null where the item has no page. */
    @Implementation
    protected PDFDestination getDestination(int index) {
        try {
            PDOutlineItem item = items.get(index);
            PDPage page = item.findDestinationPage(pdf);
            if (page == null)
                return null;
            int pageIndex = pdf.getPages().indexOf(page);
            if (item.getDestination() instanceof PDPageXYZDestination) {
                PDPageXYZDestination xyz = (PDPageXYZDestination) item.getDestination();
                if (xyz.getTop() != -1)
                    return new PDFDestination(TYPE_XYZ, pageIndex, 0, xyz.getTop(), 0, 0, 0, FLG_TOP);
            }
            return new PDFDestination(TYPE_FIT, pageIndex, 0, 0, 0, 0, 0, 0);
        } catch (IOException e) {
            return null;
        }
    }
}
