/*
 * Stand-in for Google's sfntly (not served on Maven Central): the 'post' table.
 */
package com.google.typography.font.sfntly.table.core;

import com.google.typography.font.sfntly.data.ReadableFontData;
import com.google.typography.font.sfntly.table.Header;
import com.google.typography.font.sfntly.table.Table;

public class PostScriptTable extends Table {
    public PostScriptTable(Header header, ReadableFontData data) {
        super(header, data);
    }

    /** 16.16 fixed point. */
    public int italicAngle() {
        return data.readFixed(4);
    }

    public boolean isFixedPitch() {
        return data.readULong(12) != 0;
    }
}
