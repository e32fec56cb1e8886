/*
 * Stand-in for Google's sfntly (not served on Maven Central): a font as its tables by tag.
 */
package com.google.typography.font.sfntly;

import com.google.typography.font.sfntly.data.ReadableFontData;
import com.google.typography.font.sfntly.table.Header;
import com.google.typography.font.sfntly.table.Table;
import com.google.typography.font.sfntly.table.core.FontHeaderTable;
import com.google.typography.font.sfntly.table.core.HorizontalMetricsTable;
import com.google.typography.font.sfntly.table.truetype.LocaTable;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class Font {
    private final Map<Integer, Table> tables;

    private Font(Map<Integer, Table> tables) {
        this.tables = tables;
    }

    /** The table with this tag, or null when the font has none. */
    @SuppressWarnings("unchecked")
    public <T extends Table> T getTable(int tag) {
        return (T) tables.get(tag);
    }

    /** The tables in ascending tag order, the order of the sfnt directory. */
    public Map<Integer, ? extends Table> tableMap() {
        return Collections.unmodifiableMap(tables);
    }

    public static class Builder {
        private final Map<Integer, Table.Builder> tableBuilders = new TreeMap<Integer, Table.Builder>();

        Builder() {
        }

        public Table.Builder newTableBuilder(int tag, ReadableFontData srcData) {
            Table.Builder builder = Table.Builder.getBuilder(new Header(tag, srcData.length()), srcData);
            tableBuilders.put(tag, builder);
            return builder;
        }

        /** Builds the tables, then gives 'hmtx' and 'loca' the counts they read from other tables. */
        public Font build() {
            Map<Integer, Table> tables = new TreeMap<Integer, Table>();
            for (Map.Entry<Integer, Table.Builder> entry : tableBuilders.entrySet())
                tables.put(entry.getKey(), entry.getValue().build());
            Table hhea = tables.get(Tag.hhea);
            Table maxp = tables.get(Tag.maxp);
            Table head = tables.get(Tag.head);
            Table hmtx = tables.get(Tag.hmtx);
            Table loca = tables.get(Tag.loca);
            if (hmtx instanceof HorizontalMetricsTable && hhea != null)
                ((HorizontalMetricsTable) hmtx).setNumberOfHMetrics(hhea.readFontData().readUShort(34));
            if (loca instanceof LocaTable && head instanceof FontHeaderTable && maxp != null) {
                ((LocaTable) loca).setFormatVersion(((FontHeaderTable) head).indexToLocFormat());
                ((LocaTable) loca).setNumGlyphs(maxp.readFontData().readUShort(4));
            }
            return new Font(tables);
        }
    }
}
