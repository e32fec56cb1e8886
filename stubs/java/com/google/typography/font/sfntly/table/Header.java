/*
 * Stand-in for Google's sfntly (not served on Maven Central): a table record of the sfnt directory.
 */
package com.google.typography.font.sfntly.table;

public class Header {
    private final int tag;
    private final int offset;
    private final int length;

    /** The checksum is not kept: serializing a font computes it anew. */
    public Header(int tag, long checksum, int offset, int length) {
        this.tag = tag;
        this.offset = offset;
        this.length = length;
    }

    public Header(int tag, int length) {
        this(tag, 0, 0, length);
    }

    public int tag() {
        return tag;
    }

    public int offset() {
        return offset;
    }

    public int length() {
        return length;
    }
}
