/*
 * Stand-in for Google's sfntly (not served on Maven Central): the 'name' table.
 */
package com.google.typography.font.sfntly.table.core;

import com.google.typography.font.sfntly.data.ReadableFontData;
import com.google.typography.font.sfntly.table.Header;
import com.google.typography.font.sfntly.table.Table;

import java.nio.charset.Charset;

public class NameTable extends Table {
    public enum NameId {
        FullFontName(4), PostscriptName(6);

        private final int value;

        NameId(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public NameTable(Header header, ReadableFontData data) {
        super(header, data);
    }

    public int nameCount() {
        return data.readUShort(2);
    }

    private int record(int index) {
        return 6 + 12 * index;
    }

    public int platformId(int index) {
        return data.readUShort(record(index));
    }

    public int nameId(int index) {
        return data.readUShort(record(index) + 6);
    }

    /**
     * The decoded name: Macintosh names (platform 1) as single bytes, Unicode and Windows names
     * (platforms 0 and 3) as UTF-16; null for other platforms.
     */
    public String name(int index) {
        int platform = platformId(index);
        int length = data.readUShort(record(index) + 8);
        int offset = data.readUShort(4) + data.readUShort(record(index) + 10);
        byte[] bytes = new byte[length];
        data.readBytes(offset, bytes, 0, length);
        // The encoding id is ignored here; sfntly picks the charset by platform and encoding id.
        if (platform == 1)
            return new String(bytes, Charset.forName("ISO-8859-1"));
        if (platform == 0 || platform == 3)
            return new String(bytes, Charset.forName("UTF-16BE"));
        return null;
    }
}
