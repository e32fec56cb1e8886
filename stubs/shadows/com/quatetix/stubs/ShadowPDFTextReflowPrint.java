/*
 * Stands in for the PDF engine behind com.fenlerel.pdf.PDFTextReflowPrint: lays the words of a
 * page's text (ShadowPDFText) out in lines of the print width, each word as wide and high as its
 * characters on the page times the scale. The page's lines run on into one paragraph; a gap
 * twice as high as a line between two lines of the page starts a new one. The reflowed text and
 * its print (ShadowPDFPage's loadReflowText and printReflow) place the characters where this
 * layout puts them.
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.PDFText;
import com.fenlerel.pdf.PDFTextReflowPrint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

@Implements(PDFTextReflowPrint.class)
public class ShadowPDFTextReflowPrint {
    private final List<Integer> lineStarts = new ArrayList<>();
    private final List<Float> lineYs = new ArrayList<>();
    private float totalHeight;
    /** Each character's box in the print, x, top, width, height (null for a space or newline). */
    final List<float[]> boxes = new ArrayList<>();

    @Implementation
    protected int init(PDFText pdfText, float scale, int printWidth) {
        ShadowPDFText text = Shadow.extract(pdfText);
        String chars = text.chars.toString();
        float x = 0, y = 0, lineHeight = 0, previousBottom = Float.NaN, previousHeight = 0;
        boolean newParagraph = true;
        int i = 0;
        while (i < chars.length()) {
            char c = chars.charAt(i);
            if (c == ' ' || c == '\n') {
                i++;
                continue;
            }
            int end = i;
            float width = 0, height = 0, top = -Float.MAX_VALUE, bottom = Float.MAX_VALUE;
            while (end < chars.length() && chars.charAt(end) != ' ' && chars.charAt(end) != '\n') {
                float[] q = text.quads.get(end);
                width += (float) Math.hypot(q[6] - q[0], q[7] - q[1]) * scale;
                height = Math.max(height, (float) Math.hypot(q[2] - q[0], q[3] - q[1]) * scale);
                top = Math.max(top, q[3]);
                bottom = Math.min(bottom, q[1]);
                end++;
            }
            // a word that starts a line of the page after a gap of a blank line starts a paragraph
            if (i > 0 && chars.charAt(i - 1) == '\n' && previousBottom - top > 2 * previousHeight)
                newParagraph = true;
            float space = height * 0.3f;
            if (newParagraph || (x > 0 && x + space + width > printWidth)) {
                y += lineHeight;
                lineStarts.add(i);
                lineYs.add(y);
                x = 0;
                lineHeight = 0;
                newParagraph = false;
            } else if (x > 0) {
                x += space;
            }
            float charX = x;
            for (int k = i; k < end; k++) {
                float[] q = text.quads.get(k);
                float charWidth = (float) Math.hypot(q[6] - q[0], q[7] - q[1]) * scale;
                while (boxes.size() < k)
                    boxes.add(null);
                boxes.add(new float[] { charX, y, charWidth, (float) Math.hypot(q[2] - q[0], q[3] - q[1]) * scale });
                charX += charWidth;
            }
            x += width;
            lineHeight = Math.max(lineHeight, height * 1.2f);
            previousBottom = bottom;
            previousHeight = top - bottom;
            i = end;
        }
        while (boxes.size() < chars.length())
            boxes.add(null);
        totalHeight = y + lineHeight;
        return 0;
    }

    @Implementation
    protected float getTotalHeight() {
        return totalHeight;
    }

    @Implementation
    protected int getLinesCount() {
        return lineStarts.size();
    }

    /** 0 past the lines (a page without text has none). */
    @Implementation
    protected float getLineY(int line) {
        return line >= 0 && line < lineYs.size() ? lineYs.get(line) : 0;
    }

    @Implementation
    protected int getLineStart(int line) {
        return line >= 0 && line < lineStarts.size() ? lineStarts.get(line) : 0;
    }

    @Implementation
    protected int getLineIndexByChar(int charIndex) {
        int line = 0;
        while (line + 1 < lineStarts.size() && lineStarts.get(line + 1) <= charIndex)
            line++;
        return line;
    }

    @Implementation
    protected int getLineIndexByOffset(int offset) {
        int line = 0;
        while (line + 1 < lineYs.size() && lineYs.get(line + 1) <= offset)
            line++;
        return line;
    }
}
