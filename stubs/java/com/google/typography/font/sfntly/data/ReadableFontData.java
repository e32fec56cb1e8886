/*
 * Stand-in for Google's sfntly (not served on Maven Central): big-endian reads from font bytes.
 */
package com.google.typography.font.sfntly.data;

/** A read-only window on font bytes; all reads are big-endian at an index within the window. */
public class ReadableFontData {
    protected final byte[] array;
    protected final int start;
    private final int length;

    protected ReadableFontData(byte[] array, int start, int length) {
        this.array = array;
        this.start = start;
        this.length = length;
    }

    public int length() {
        return length;
    }

    /** A window of this data; it shares the bytes. */
    public ReadableFontData slice(int offset, int length) {
        return new ReadableFontData(array, start + offset, length);
    }

    public int readUByte(int index) {
        return array[start + index] & 0xff;
    }

    public int readUShort(int index) {
        return readUByte(index) << 8 | readUByte(index + 1);
    }

    public int readShort(int index) {
        return (short) readUShort(index);
    }

    public int readLong(int index) {
        return readUShort(index) << 16 | readUShort(index + 2);
    }

    public long readULong(int index) {
        return readLong(index) & 0xffffffffL;
    }

    /**
     * A value with the top bit set comes back negative here; sfntly throws ArithmeticException.
     */
    public int readULongAsInt(int index) {
        return readLong(index);
    }

    public int readFixed(int index) {
        return readLong(index);
    }

    public void readBytes(int index, byte[] b, int offset, int length) {
        System.arraycopy(array, start + index, b, offset, length);
    }

    /** The sfnt checksum: the sum of the big-endian 32-bit words, the last one zero-padded. */
    public long checksum() {
        long sum = 0;
        for (int i = 0; i < length; i += 4) {
            long word = 0;
            for (int k = 0; k < 4; k++) {
                word = word << 8 | (i + k < length ? readUByte(i + k) : 0);
            }
            sum += word;
        }
        return sum & 0xffffffffL;
    }
}
