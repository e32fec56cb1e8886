/*
 * Stand-in for Google's sfntly (not served on Maven Central): the 'glyf' table.
 */
package com.google.typography.font.sfntly.table.truetype;

import com.google.typography.font.sfntly.data.ReadableFontData;
import com.google.typography.font.sfntly.table.Header;
import com.google.typography.font.sfntly.table.Table;

public class GlyphTable extends Table {
    public GlyphTable(Header header, ReadableFontData data) {
        super(header, data);
    }

    /** The glyph at an offset and length that 'loca' gives. */
    public Glyph glyph(int offset, int length) {
        ReadableFontData glyphData = data.slice(offset, length);
        if (length > 0 && glyphData.readShort(0) < 0)
            return new CompositeGlyph(glyphData);
        return new SimpleGlyph(glyphData);
    }
}
