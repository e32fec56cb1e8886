/*
 * Stand-in for Google's sfntly (not served on Maven Central): one glyph of the 'glyf' table.
 */
package com.google.typography.font.sfntly.table.truetype;

import com.google.typography.font.sfntly.data.ReadableFontData;

public abstract class Glyph {
    public enum GlyphType {
        Simple, Composite
    }

    protected final ReadableFontData data;
    private final GlyphType glyphType;

    protected Glyph(ReadableFontData data, GlyphType glyphType) {
        this.data = data;
        this.glyphType = glyphType;
    }

    public ReadableFontData readFontData() {
        return data;
    }

    public GlyphType glyphType() {
        return glyphType;
    }

    /** Negative for a composite glyph; an empty glyph has none. */
    public int numberOfContours() {
        return data.length() == 0 ? 0 : data.readShort(0);
    }
}
