/*
 * Stand-in for Google's sfntly (not served on Maven Central): a glyph drawn by its own contours.
 */
package com.google.typography.font.sfntly.table.truetype;

import com.google.typography.font.sfntly.data.ReadableFontData;

public class SimpleGlyph extends Glyph {
    SimpleGlyph(ReadableFontData data) {
        super(data, GlyphType.Simple);
    }
}
