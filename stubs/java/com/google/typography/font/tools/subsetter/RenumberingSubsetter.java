/*
 * Stand-in for Google's sfntly (not served on Maven Central): keeps the set glyphs, numbered by
 * their list positions. It has no cmap subsetter: a cmap it does not remove is copied unchanged.
 */
package com.google.typography.font.tools.subsetter;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;

public class RenumberingSubsetter extends Subsetter {
    public RenumberingSubsetter(Font font, FontFactory fontFactory) {
        super(font, fontFactory);
        tableSubsetters.add(new GlyphTableSubsetter(false));
        tableSubsetters.add(new HorizontalMetricsTableSubsetter());
        tableSubsetters.add(new PostScriptTableSubsetter());
    }
}
