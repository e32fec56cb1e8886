/*
 * Part of the PDF engine stand-in (see ShadowAnnotation): a free-text box's text; the box keeps its
 * upper left corner and fits the text's lines (Helvetica, 12 points) inside its border, PDFBox draws them.
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.PDFPage;
import com.fenlerel.pdf.annotation.FreeTextAnnotation;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

@Implements(FreeTextAnnotation.class)
public class ShadowFreeTextAnnotation extends ShadowMarkupAnnotation {
    static final float FONT_SIZE = 12, MARGIN = 2;

    @Implementation
    protected void startEditing() {
        ((PDAnnotationFreeText) annot).setDefaultAppearance("/Helv " + (int) FONT_SIZE + " Tf 0 g");
    }

    @Implementation
    protected int setContentsAndResizeNative(String contents, PDFPage pdfPage, boolean resizeHorizontally) {
        startEditing();
        annot.setContents(contents);
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        String[] lines = contents.split("\n", -1);
        float width = 0;
        try {
            for (String line : lines)
                width = Math.max(width, font.getStringWidth(line) / 1000 * FONT_SIZE);
        } catch (IOException | IllegalArgumentException e) {
            width = contents.length() * FONT_SIZE / 2;
        }
        PDRectangle r = annot.getRectangle();
        float border = 4 * getBorderWidth(); // PDFBox keeps the text twice the border's width from each side
        float w = resizeHorizontally ? width + 4 * MARGIN + border : r.getWidth();
        float h = lines.length * FONT_SIZE * 1.2f + 2 * MARGIN + border;
        annot.setRectangle(new PDRectangle(r.getLowerLeftX(), r.getUpperRightY() - h, w, h));
        rebuildAppearance();
        return 0;
    }
}
