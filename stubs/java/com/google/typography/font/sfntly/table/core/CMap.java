/*
 * Stand-in for Google's sfntly (not served on Maven Central): one character-to-glyph map of a
 * 'cmap' table. Formats 4 (segments, BMP) and 12 (groups, all planes) are read; others map nothing.
 */
package com.google.typography.font.sfntly.table.core;

import com.google.typography.font.sfntly.data.ReadableFontData;

public class CMap {
    private final ReadableFontData data;
    private final int offset;

    CMap(ReadableFontData data, int offset) {
        this.data = data;
        this.offset = offset;
    }

    public int format() {
        return data.readUShort(offset);
    }

    /** The glyph of a character; 0 (the missing glyph) for an unmapped one. */
    public int glyphId(int character) {
        switch (format()) {
            case 4:
                return format4GlyphId(character);
            case 12:
                return format12GlyphId(character);
            // Formats other than 4 and 12 give 0 here; sfntly reads formats 0, 2, 6, 8, 10 and 13
            // as well.
            default:
                return 0;
        }
    }

    private int format4GlyphId(int character) {
        if (character > 0xffff)
            return 0;
        int segCount = data.readUShort(offset + 6) / 2;
        int endCodes = offset + 14;
        int startCodes = endCodes + 2 * segCount + 2;
        int idDeltas = startCodes + 2 * segCount;
        int idRangeOffsets = idDeltas + 2 * segCount;
        // segments are sorted by end code: find the first that ends at or after the character
        int lo = 0, hi = segCount - 1;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (data.readUShort(endCodes + 2 * mid) < character)
                lo = mid + 1;
            else
                hi = mid;
        }
        int start = data.readUShort(startCodes + 2 * lo);
        if (character < start || character > data.readUShort(endCodes + 2 * lo))
            return 0;
        int delta = data.readUShort(idDeltas + 2 * lo);
        int rangeOffset = data.readUShort(idRangeOffsets + 2 * lo);
        if (rangeOffset == 0)
            return (character + delta) & 0xffff;
        int glyph = data.readUShort(idRangeOffsets + 2 * lo + rangeOffset + 2 * (character - start));
        return glyph == 0 ? 0 : (glyph + delta) & 0xffff;
    }

    private int format12GlyphId(int character) {
        int lo = 0, hi = data.readULongAsInt(offset + 12) - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int group = offset + 16 + 12 * mid;
            if (character < data.readULongAsInt(group))
                hi = mid - 1;
            else if (character > data.readULongAsInt(group + 4))
                lo = mid + 1;
            else
                return data.readULongAsInt(group + 8) + character - data.readULongAsInt(group);
        }
        return 0;
    }
}
