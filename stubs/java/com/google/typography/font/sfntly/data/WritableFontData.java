/*
 * Stand-in for Google's sfntly (not served on Maven Central): font bytes that can be filled.
 */
package com.google.typography.font.sfntly.data;

import java.io.IOException;
import java.io.InputStream;

public class WritableFontData extends ReadableFontData {
    private WritableFontData(byte[] array) {
        super(array, 0, array.length);
    }

    public static WritableFontData createWritableFontData(int length) {
        return new WritableFontData(new byte[length]);
    }

    public static WritableFontData createWritableFontData(byte[] bytes) {
        return new WritableFontData(bytes);
    }

    /** Fills the start of the data with length bytes of the stream. */
    public void copyFrom(InputStream is, int length) throws IOException {
        int done = 0;
        while (done < length) {
            int n = is.read(array, start + done, length - done);
            if (n < 0)
                throw new IOException("Font data ends early");
            done += n;
        }
    }

    public void writeUShort(int index, int value) {
        array[start + index] = (byte) (value >> 8);
        array[start + index + 1] = (byte) value;
    }

    public void writeULong(int index, long value) {
        writeUShort(index, (int) (value >> 16));
        writeUShort(index + 2, (int) value);
    }
}
