/*
 * Stand-in for Google's sfntly (not served on Maven Central): rebuilds 'glyf' and 'loca' (long
 * offsets) for the subset's glyphs, with composite glyphs pointing at the new ids, and sets the
 * glyph count in 'maxp' and the offset format in 'head'. Stripping also drops instructions.
 */
package com.google.typography.font.tools.subsetter;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.data.ReadableFontData;
import com.google.typography.font.sfntly.data.WritableFontData;
import com.google.typography.font.sfntly.table.Table;
import com.google.typography.font.sfntly.table.truetype.CompositeGlyph;
import com.google.typography.font.sfntly.table.truetype.Glyph;
import com.google.typography.font.sfntly.table.truetype.GlyphTable;
import com.google.typography.font.sfntly.table.truetype.LocaTable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlyphTableSubsetter extends TableSubsetterImpl {
    private final boolean stripHints;

    public GlyphTableSubsetter(boolean stripHints) {
        super(Tag.glyf, Tag.loca, Tag.maxp, Tag.head);
        this.stripHints = stripHints;
    }

    @Override
    public boolean subset(Subsetter subsetter, Font font, Font.Builder fontBuilder) throws IOException {
        GlyphTable glyf = font.getTable(Tag.glyf);
        LocaTable loca = font.getTable(Tag.loca);
        Table maxp = font.getTable(Tag.maxp);
        Table head = font.getTable(Tag.head);
        List<Integer> glyphs = subsetter.glyphMappingTable();
        if (glyf == null || loca == null || maxp == null || head == null || (glyphs == null && !stripHints))
            return false;
        if (glyphs == null) {
            glyphs = new ArrayList<Integer>();
            for (int i = 0; i < loca.numGlyphs(); i++)
                glyphs.add(i);
        }
        Map<Integer, Integer> newIds = new HashMap<Integer, Integer>();
        for (int i = glyphs.size() - 1; i >= 0; i--)
            newIds.put(glyphs.get(i), i);

        ByteArrayOutputStream glyfBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream locaBytes = new ByteArrayOutputStream();
        DataOutputStream locaOut = new DataOutputStream(locaBytes);
        for (int oldId : glyphs) {
            locaOut.writeInt(glyfBytes.size());
            byte[] bytes = glyphBytes(glyf.glyph(loca.glyphOffset(oldId), loca.glyphLength(oldId)), newIds);
            glyfBytes.write(bytes);
            glyfBytes.write(new byte[((bytes.length + 3) & ~3) - bytes.length]);
        }
        locaOut.writeInt(glyfBytes.size());

        WritableFontData newMaxp = copy(maxp.readFontData(), maxp.readFontData().length());
        newMaxp.writeUShort(4, glyphs.size());
        WritableFontData newHead = copy(head.readFontData(), head.readFontData().length());
        newHead.writeUShort(50, 1);
        fontBuilder.newTableBuilder(Tag.glyf, WritableFontData.createWritableFontData(glyfBytes.toByteArray()));
        fontBuilder.newTableBuilder(Tag.loca, WritableFontData.createWritableFontData(locaBytes.toByteArray()));
        fontBuilder.newTableBuilder(Tag.maxp, newMaxp);
        fontBuilder.newTableBuilder(Tag.head, newHead);
        return true;
    }

    private byte[] glyphBytes(Glyph glyph, Map<Integer, Integer> newIds) {
        ReadableFontData data = glyph.readFontData();
        if (data.length() == 0)
            return new byte[0];
        if (glyph instanceof CompositeGlyph) {
            CompositeGlyph composite = (CompositeGlyph) glyph;
            int end = stripHints ? composite.componentOffset(composite.numGlyphs()) : data.length();
            WritableFontData bytes = copy(data, end);
            for (int i = 0; i < composite.numGlyphs(); i++) {
                Integer newId = newIds.get(composite.glyphIndex(i));
                bytes.writeUShort(composite.componentOffset(i) + 2, newId != null ? newId : 0);
                if (stripHints)
                    bytes.writeUShort(composite.componentOffset(i),
                            composite.flags(i) & ~CompositeGlyph.FLAG_WE_HAVE_INSTRUCTIONS);
            }
            return toArray(bytes);
        }
        WritableFontData bytes = copy(data, data.length());
        if (!stripHints)
            return toArray(bytes);
        // simple glyph: header, contour end points, then the instruction length and instructions
        int lengthAt = 10 + 2 * glyph.numberOfContours();
        int instructions = data.readUShort(lengthAt);
        byte[] result = new byte[data.length() - instructions];
        bytes.writeUShort(lengthAt, 0);
        bytes.readBytes(0, result, 0, lengthAt + 2);
        bytes.readBytes(lengthAt + 2 + instructions, result, lengthAt + 2, result.length - lengthAt - 2);
        return result;
    }

    private static byte[] toArray(ReadableFontData data) {
        byte[] bytes = new byte[data.length()];
        data.readBytes(0, bytes, 0, bytes.length);
        return bytes;
    }
}
