/*
 * Stand-in for Google's sfntly (not served on Maven Central): the 'loca' table. Its format
 * ('head' indexToLocFormat) and glyph count ('maxp') are set when the font is built.
 */
package com.google.typography.font.sfntly.table.truetype;

import com.google.typography.font.sfntly.data.ReadableFontData;
import com.google.typography.font.sfntly.table.Header;
import com.google.typography.font.sfntly.table.Table;

public class LocaTable extends Table {
    private int formatVersion;
    private int numGlyphs;

    public LocaTable(Header header, ReadableFontData data) {
        super(header, data);
    }

    public void setFormatVersion(int formatVersion) {
        this.formatVersion = formatVersion;
    }

    public void setNumGlyphs(int numGlyphs) {
        this.numGlyphs = numGlyphs;
    }

    public int numGlyphs() {
        return numGlyphs;
    }

    private int loca(int index) {
        return formatVersion == 0 ? 2 * data.readUShort(2 * index) : data.readULongAsInt(4 * index);
    }

    /**
     * Ids are not range-checked here; sfntly throws IndexOutOfBoundsException.
     */
    public int glyphOffset(int glyphId) {
        return loca(glyphId);
    }

    public int glyphLength(int glyphId) {
        return loca(glyphId + 1) - loca(glyphId);
    }
}
