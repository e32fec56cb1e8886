/*
 * Stand-in for Google's sfntly (not served on Maven Central): builds a font from another one, with
 * tables left out and the rest made by its table subsetters or copied.
 */
package com.google.typography.font.tools.subsetter;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class Subsetter {
    protected final Font font;
    private final FontFactory fontFactory;
    protected Set<TableSubsetter> tableSubsetters = new HashSet<TableSubsetter>();
    private Set<Integer> removeTables;
    private List<Integer> newToOldGlyphs;

    protected Subsetter(Font font, FontFactory fontFactory) {
        this.font = font;
        this.fontFactory = fontFactory;
    }

    /** The glyphs to keep; a glyph's position in the list is its id in the subset. */
    public void setGlyphs(List<Integer> glyphs) {
        newToOldGlyphs = new ArrayList<Integer>(glyphs);
    }

    public void setRemoveTables(Set<Integer> removeTables) {
        this.removeTables = new HashSet<Integer>(removeTables);
    }

    public Font.Builder subset() throws IOException {
        Font.Builder fontBuilder = fontFactory.newFontBuilder();
        Set<Integer> tableTags = new TreeSet<Integer>(font.tableMap().keySet());
        if (removeTables != null)
            tableTags.removeAll(removeTables);
        for (TableSubsetter tableSubsetter : tableSubsetters) {
            if (tableSubsetter.subset(this, font, fontBuilder))
                tableTags.removeAll(tableSubsetter.tagsHandled());
        }
        for (Integer tag : tableTags)
            fontBuilder.newTableBuilder(tag, font.getTable(tag).readFontData());
        return fontBuilder;
    }

    /** New glyph id to old one; null when no glyphs were set. */
    List<Integer> glyphMappingTable() {
        return newToOldGlyphs;
    }
}
