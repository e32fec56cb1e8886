/*
 * Stands in for the PDF engine behind com.fenlerel.pdf.PDFText: the text of a page as
 * ShadowPDFPage reads it with PDFBox (each character with its quadrilateral in user space, a
 * space between words, a newline ending each line), and the engine's lookups on it: search,
 * selection and its quadrilaterals, lines, words, the offset at a point, culling to the crop box.
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFQuadrilateral;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.PDFText;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(PDFText.class)
public class ShadowPDFText {
    final StringBuilder chars = new StringBuilder();
    /** x1..y4 of each character (lower left, upper left, upper right, lower right). */
    final List<float[]> quads = new ArrayList<>();
    /** The offset each line starts at; a line ends after its newline. */
    private final List<Integer> lineStarts = new ArrayList<>();
    private int anchor, cursor;

    void clear() {
        chars.setLength(0);
        quads.clear();
        anchor = cursor = 0;
    }

    /** A character; separators get their quadrilateral from their neighbours (fillSeparatorQuads). */
    void add(char c, float[] quad) {
        chars.append(c);
        quads.add(quad);
    }

    /** A space spans the gap between its words, a newline sits at its line's end. */
    void fillSeparatorQuads() {
        for (int i = 0; i < quads.size(); i++) {
            if (quads.get(i) != null)
                continue;
            float[] before = i > 0 ? quads.get(i - 1) : null;
            float[] after = i + 1 < quads.size() && chars.charAt(i) == ' ' ? quads.get(i + 1) : null;
            if (before == null && after == null)
                before = new float[8];
            if (before == null)
                before = new float[] { after[0], after[1], after[2], after[3], after[2], after[3], after[0], after[1] };
            if (after == null)
                after = new float[] { before[6], before[7], before[4], before[5], before[4], before[5], before[6], before[7] };
            quads.set(i, new float[] { before[6], before[7], before[4], before[5], after[2], after[3], after[0], after[1] });
        }
        findLines();
    }

    private void findLines() {
        lineStarts.clear();
        lineStarts.add(0);
        for (int i = 0; i < chars.length(); i++)
            if (chars.charAt(i) == '\n' && i + 1 < chars.length())
                lineStarts.add(i + 1);
    }

    @Implementation
    protected int length() {
        return chars.length();
    }

    /** Case is ignored, as a reader searching expects. */
    @Implementation
    protected int indexOf(String str, int from) {
        String text = chars.toString();
        for (int i = Math.max(from, 0); i + str.length() <= text.length(); i++)
            if (text.regionMatches(true, i, str, 0, str.length()))
                return i;
        return -1;
    }

    @Implementation
    protected String extractText(int start, int end) {
        return chars.substring(Math.max(start, 0), Math.min(end, chars.length()));
    }

    @Implementation
    protected void setCursor(int offset, boolean extend) {
        cursor = Math.max(0, Math.min(offset, chars.length()));
        if (!extend)
            anchor = cursor;
    }

    @Implementation
    protected int getSelectionStart() {
        return Math.min(anchor, cursor);
    }

    @Implementation
    protected int getSelectionEnd() {
        return Math.max(anchor, cursor);
    }

    /** One quadrilateral a line the selection touches: the box of its selected characters. */
    private List<PDFQuadrilateral> selectionQuads() {
        List<PDFQuadrilateral> result = new ArrayList<>();
        int start = getSelectionStart(), end = getSelectionEnd();
        for (int line = getLineIndex(start); start < end && line < lineStarts.size(); line++) {
            int lineEnd = Math.min(getLineEnd(line), end);
            int from = Math.max(start, lineStarts.get(line));
            if (from < lineEnd)
                result.add(box(from, lineEnd));
        }
        return result;
    }

    @Implementation
    protected int quadrilaterals() {
        return selectionQuads().size();
    }

    @Implementation
    protected PDFQuadrilateral getQuadrilateral(int index) {
        return selectionQuads().get(index);
    }

    /** The caret's bottom and top at offset: the left edge of its character, or the right edge of the last. */
    private boolean caret(int offset, PDFPoint bottom, PDFPoint top) {
        if (quads.isEmpty())
            return false;
        if (offset < quads.size()) {
            float[] q = quads.get(offset);
            bottom.set(q[0], q[1]);
            top.set(q[2], q[3]);
        } else {
            float[] q = quads.get(quads.size() - 1);
            bottom.set(q[6], q[7]);
            top.set(q[4], q[5]);
        }
        return true;
    }

    @Implementation
    protected void getCursorPoints(PDFPoint bottom, PDFPoint top) {
        caret(cursor, bottom, top);
    }

    @Implementation
    protected boolean getAltCursorPoints(PDFPoint bottom, PDFPoint top) {
        return anchor != cursor && caret(anchor, bottom, top);
    }

    @Implementation
    protected int getLineIndex(int offset) {
        int line = 0;
        while (line + 1 < lineStarts.size() && lineStarts.get(line + 1) <= offset)
            line++;
        return line;
    }

    @Implementation
    protected int getLineEnd(int lineIndex) {
        return lineIndex + 1 < lineStarts.size() ? lineStarts.get(lineIndex + 1) : chars.length();
    }

    @Implementation
    protected PDFQuadrilateral getLineQuadrilateral(int lineIndex) {
        if (lineIndex < 0 || lineIndex >= lineStarts.size() || chars.length() == 0)
            return null;
        return box(lineStarts.get(lineIndex), getLineEnd(lineIndex));
    }

    /** The box around the characters from start to end. */
    private PDFQuadrilateral box(int start, int end) {
        float left = Float.MAX_VALUE, bottom = Float.MAX_VALUE, right = -Float.MAX_VALUE, top = -Float.MAX_VALUE;
        for (int i = start; i < end; i++) {
            float[] q = quads.get(i);
            for (int k = 0; k < 8; k += 2) {
                left = Math.min(left, q[k]);
                right = Math.max(right, q[k]);
                bottom = Math.min(bottom, q[k + 1]);
                top = Math.max(top, q[k + 1]);
            }
        }
        PDFQuadrilateral quad = new PDFQuadrilateral();
        quad.x1 = quad.x4 = left;
        quad.x2 = quad.x3 = right;
        boolean down = quads.get(start)[1] > quads.get(start)[5]; // y1/y2 on the characters' bottom, in their direction
        quad.y1 = quad.y2 = down ? top : bottom;
        quad.y3 = quad.y4 = down ? bottom : top;
        return quad;
    }

    /**
     * The character holding the point (not exact: the caret past it when the point is in its right
     * half); else (not exact) the caret offset nearest to it: on the nearest line, before the first
     * character whose middle is right of the point.
     */
    @Implementation
    protected int getTextOffset(float x, float y, boolean exact) {
        for (int i = 0; i < quads.size(); i++) {
            PDFRect r = box(i, i + 1).getBoundingBox();
            if (chars.charAt(i) != '\n' && x >= r.left() && x <= r.right() && y >= r.bottom() && y <= r.top())
                return !exact && x > (r.left() + r.right()) / 2 ? i + 1 : i;
        }
        if (exact || quads.isEmpty())
            return -1;
        int line = nearestLine(y);
        int end = getLineEnd(line);
        for (int i = lineStarts.get(line); i < end; i++) {
            float[] q = quads.get(i);
            if ((q[0] + q[6]) / 2 > x && chars.charAt(i) != '\n')
                return i;
        }
        return chars.charAt(end - 1) == '\n' ? end - 1 : end;
    }

    private int nearestLine(float y) {
        int best = 0;
        float bestDistance = Float.MAX_VALUE;
        for (int line = 0; line < lineStarts.size(); line++) {
            PDFRect r = getLineQuadrilateral(line).getBoundingBox();
            float distance = y > r.top() ? y - r.top() : y < r.bottom() ? r.bottom() - y : 0;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = line;
            }
        }
        return best;
    }

    @Implementation
    protected int getOffset1(float x, float y, boolean exact, PDFText.OffsetResult result) {
        int offset = getTextOffset(x, y, exact);
        if (result != null)
            result.lineIdx = offset < 0 ? -1 : getLineIndex(offset);
        return offset;
    }

    private boolean isWordChar(int i) {
        return i >= 0 && i < chars.length() && Character.isLetterOrDigit(chars.charAt(i));
    }

    /** The word at offset; a single character where there is no word. */
    @Implementation
    protected PDFText.TextRegion getWord(int offset) {
        if (!isWordChar(offset))
            return new PDFText.TextRegion(offset, Math.min(offset + 1, chars.length()));
        int start = offset, end = offset;
        while (isWordChar(start - 1))
            start--;
        while (isWordChar(end))
            end++;
        return new PDFText.TextRegion(start, end);
    }

    /** The end of the next word forward, the start of the previous word backward. */
    @Implementation
    protected int getNextWordBorder(int offset, boolean forward) {
        if (forward) {
            while (offset < chars.length() && !isWordChar(offset))
                offset++;
            while (isWordChar(offset))
                offset++;
            return offset;
        }
        while (offset > 0 && !isWordChar(offset - 1))
            offset--;
        while (isWordChar(offset - 1))
            offset--;
        return offset;
    }

    /** Drops the characters whose middle lies outside the crop box. */
    @Implementation
    protected void cullSequences(PDFRect cropBox) {
        for (int i = chars.length() - 1; i >= 0; i--) {
            float[] q = quads.get(i);
            float cx = (q[0] + q[4]) / 2, cy = (q[1] + q[5]) / 2;
            if (cx < cropBox.left() || cx > cropBox.right() || cy < cropBox.bottom() || cy > cropBox.top()) {
                chars.deleteCharAt(i);
                quads.remove(i);
            }
        }
        anchor = cursor = 0;
        findLines();
    }

    /** PDFBox's stripper reads the page sorted by position already: reading order stays. */
    @Implementation
    protected void reorderSequencesGeographically(PDFMatrix m) {
    }
}
