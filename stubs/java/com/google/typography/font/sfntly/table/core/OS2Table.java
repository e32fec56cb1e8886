/*
 * Stand-in for Google's sfntly (not served on Maven Central): the 'OS/2' table.
 */
package com.google.typography.font.sfntly.table.core;

import com.google.typography.font.sfntly.data.ReadableFontData;
import com.google.typography.font.sfntly.table.Header;
import com.google.typography.font.sfntly.table.Table;

public class OS2Table extends Table {
    public enum FsSelection {
        /**
         * Only two flags here; sfntly's enum lists every fsSelection bit.
         */
        ITALIC(0), BOLD(5);

        private final int bit;

        FsSelection(int bit) {
            this.bit = bit;
        }

        public int mask() {
            return 1 << bit;
        }
    }

    public OS2Table(Header header, ReadableFontData data) {
        super(header, data);
    }

    public int tableVersion() {
        return data.readUShort(0);
    }

    public int usWeightClass() {
        return data.readUShort(4);
    }

    public int fsTypeAsInt() {
        return data.readUShort(8);
    }

    public int sFamilyClass() {
        return data.readShort(30);
    }

    public int fsSelectionAsInt() {
        return data.readUShort(62);
    }

    public int sTypoAscender() {
        return data.readShort(68);
    }

    public int sTypoDescender() {
        return data.readShort(70);
    }

    /** Present from table version 2 on. */
    public int sCapHeight() {
        return data.readShort(88);
    }
}
