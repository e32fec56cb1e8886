/*
 * Stand-in for Google's sfntly (not served on Maven Central): drops the TrueType instructions of
 * every glyph (the hint tables themselves go through setRemoveTables).
 */
package com.google.typography.font.tools.subsetter;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;

public class HintStripper extends Subsetter {
    public HintStripper(Font font, FontFactory fontFactory) {
        super(font, fontFactory);
        tableSubsetters.add(new GlyphTableSubsetter(true));
    }
}
