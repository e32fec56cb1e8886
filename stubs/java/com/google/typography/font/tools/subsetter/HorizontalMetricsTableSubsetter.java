/*
 * Stand-in for Google's sfntly (not served on Maven Central): one full metric per subset glyph in
 * 'hmtx', and their count in 'hhea'.
 */
package com.google.typography.font.tools.subsetter;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.data.WritableFontData;
import com.google.typography.font.sfntly.table.Table;
import com.google.typography.font.sfntly.table.core.HorizontalMetricsTable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

public class HorizontalMetricsTableSubsetter extends TableSubsetterImpl {
    public HorizontalMetricsTableSubsetter() {
        super(Tag.hmtx, Tag.hhea);
    }

    @Override
    public boolean subset(Subsetter subsetter, Font font, Font.Builder fontBuilder) throws IOException {
        HorizontalMetricsTable hmtx = font.getTable(Tag.hmtx);
        Table hhea = font.getTable(Tag.hhea);
        List<Integer> glyphs = subsetter.glyphMappingTable();
        if (hmtx == null || hhea == null || glyphs == null)
            return false;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int oldId : glyphs) {
            out.writeShort(hmtx.advanceWidth(oldId));
            out.writeShort(hmtx.leftSideBearing(oldId));
        }
        WritableFontData newHhea = copy(hhea.readFontData(), hhea.readFontData().length());
        newHhea.writeUShort(34, glyphs.size());
        fontBuilder.newTableBuilder(Tag.hmtx, WritableFontData.createWritableFontData(bytes.toByteArray()));
        fontBuilder.newTableBuilder(Tag.hhea, newHhea);
        return true;
    }
}
