/*
 * Stand-in for Google's sfntly (not served on Maven Central): a font table over its bytes.
 */
package com.google.typography.font.sfntly.table;

import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.data.ReadableFontData;
import com.google.typography.font.sfntly.table.core.CMapTable;
import com.google.typography.font.sfntly.table.core.FontHeaderTable;
import com.google.typography.font.sfntly.table.core.HorizontalMetricsTable;
import com.google.typography.font.sfntly.table.core.NameTable;
import com.google.typography.font.sfntly.table.core.OS2Table;
import com.google.typography.font.sfntly.table.core.PostScriptTable;
import com.google.typography.font.sfntly.table.truetype.GlyphTable;
import com.google.typography.font.sfntly.table.truetype.LocaTable;

/** A table of a font; tables without a class of their own are plain Tables. */
public class Table {
    private final Header header;
    protected final ReadableFontData data;

    protected Table(Header header, ReadableFontData data) {
        this.header = header;
        this.data = data;
    }

    public Header header() {
        return header;
    }

    public ReadableFontData readFontData() {
        return data;
    }

    public static class Builder {
        private final Header header;
        private final ReadableFontData data;

        private Builder(Header header, ReadableFontData data) {
            this.header = header;
            this.data = data;
        }

        public static Builder getBuilder(Header header, ReadableFontData tableData) {
            return new Builder(header, tableData);
        }

        /** The table of the class its tag calls for. */
        public Table build() {
            int tag = header.tag();
            if (tag == Tag.cmap)
                return new CMapTable(header, data);
            if (tag == Tag.head)
                return new FontHeaderTable(header, data);
            if (tag == Tag.hmtx)
                return new HorizontalMetricsTable(header, data);
            if (tag == Tag.name)
                return new NameTable(header, data);
            if (tag == Tag.OS_2)
                return new OS2Table(header, data);
            if (tag == Tag.post)
                return new PostScriptTable(header, data);
            if (tag == Tag.glyf)
                return new GlyphTable(header, data);
            if (tag == Tag.loca)
                return new LocaTable(header, data);
            // 'hhea', 'maxp' and other tables without a class here stay plain Tables; sfntly
            // builds its own classes for them.
            return new Table(header, data);
        }
    }
}
