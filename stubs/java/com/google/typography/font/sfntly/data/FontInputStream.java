/*
 * Stand-in for Google's sfntly (not served on Maven Central): a font stream that counts its position.
 */
package com.google.typography.font.sfntly.data;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FontInputStream extends FilterInputStream {
    private long position;

    public FontInputStream(InputStream is) {
        super(is);
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0)
            position++;
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0)
            position += n;
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skips byte by byte and throws if the data ends first, unlike sfntly, which returns the
        // shorter count.
        long skipped = 0;
        while (skipped < n && read() >= 0)
            skipped++;
        if (skipped < n)
            throw new IOException("Font data ends early");
        return skipped;
    }

    public long position() {
        return position;
    }

    public int readUShort() throws IOException {
        int hi = read(), lo = read();
        if ((hi | lo) < 0)
            throw new IOException("Font data ends early");
        return hi << 8 | lo;
    }

    public long readULong() throws IOException {
        return (long) readUShort() << 16 | readUShort();
    }

    public int readULongAsInt() throws IOException {
        long value = readULong();
        if (value > Integer.MAX_VALUE)
            throw new ArithmeticException("Long value too large to fit into an integer.");
        return (int) value;
    }
}
