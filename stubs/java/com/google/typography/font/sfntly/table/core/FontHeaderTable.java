/*
 * Stand-in for Google's sfntly (not served on Maven Central): the 'head' table.
 */
package com.google.typography.font.sfntly.table.core;

import com.google.typography.font.sfntly.data.ReadableFontData;
import com.google.typography.font.sfntly.table.Header;
import com.google.typography.font.sfntly.table.Table;

public class FontHeaderTable extends Table {
    public enum MacStyle {
        /**
         * sfntly also lists Underline through Extended; only two are here.
         */
        Bold, Italic;

        public int mask() {
            return 1 << ordinal();
        }
    }

    public FontHeaderTable(Header header, ReadableFontData data) {
        super(header, data);
    }

    public int unitsPerEm() {
        return data.readUShort(18);
    }

    public int xMin() {
        return data.readShort(36);
    }

    public int yMin() {
        return data.readShort(38);
    }

    public int xMax() {
        return data.readShort(40);
    }

    public int yMax() {
        return data.readShort(42);
    }

    public int macStyleAsInt() {
        return data.readUShort(44);
    }

    /** 0: the 'loca' table holds short offsets (halved), 1: long offsets. */
    public int indexToLocFormat() {
        return data.readShort(50);
    }
}
