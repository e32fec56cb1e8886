/*
 * Stand-in for Google's sfntly (not served on Maven Central): a glyph made of other glyphs.
 */
package com.google.typography.font.sfntly.table.truetype;

import com.google.typography.font.sfntly.data.ReadableFontData;

import java.util.ArrayList;
import java.util.List;

public class CompositeGlyph extends Glyph {
    public static final int FLAG_ARG_1_AND_2_ARE_WORDS = 0x0001;
    public static final int FLAG_WE_HAVE_A_SCALE = 0x0008;
    public static final int FLAG_MORE_COMPONENTS = 0x0020;
    public static final int FLAG_WE_HAVE_AN_X_AND_Y_SCALE = 0x0040;
    public static final int FLAG_WE_HAVE_A_TWO_BY_TWO = 0x0080;
    public static final int FLAG_WE_HAVE_INSTRUCTIONS = 0x0100;

    /** Offset of each component record: its flags, then its glyph index. */
    private final List<Integer> contourIndex = new ArrayList<Integer>();

    CompositeGlyph(ReadableFontData data) {
        super(data, GlyphType.Composite);
        int index = 10;
        int flags;
        do {
            contourIndex.add(index);
            flags = data.readUShort(index);
            index += 4 + ((flags & FLAG_ARG_1_AND_2_ARE_WORDS) != 0 ? 4 : 2);
            if ((flags & FLAG_WE_HAVE_A_SCALE) != 0)
                index += 2;
            else if ((flags & FLAG_WE_HAVE_AN_X_AND_Y_SCALE) != 0)
                index += 4;
            else if ((flags & FLAG_WE_HAVE_A_TWO_BY_TWO) != 0)
                index += 8;
        } while ((flags & FLAG_MORE_COMPONENTS) != 0);
        contourIndex.add(index);
    }

    public int numGlyphs() {
        return contourIndex.size() - 1;
    }

    public int flags(int contour) {
        return data.readUShort(contourIndex.get(contour));
    }

    public int glyphIndex(int contour) {
        return data.readUShort(contourIndex.get(contour) + 2);
    }

    /** Where a component record starts; for numGlyphs(), where the records end. */
    public int componentOffset(int contour) {
        return contourIndex.get(contour);
    }
}
