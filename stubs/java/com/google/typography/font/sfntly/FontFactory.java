/*
 * Stand-in for Google's sfntly (not served on Maven Central): reads fonts (a single sfnt or a
 * collection) and writes one back as an sfnt file.
 */
package com.google.typography.font.sfntly;

import com.google.typography.font.sfntly.data.ReadableFontData;
import com.google.typography.font.sfntly.data.WritableFontData;
import com.google.typography.font.sfntly.table.Table;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FontFactory {
    private FontFactory() {
    }

    public static FontFactory getInstance() {
        return new FontFactory();
    }

    public Font.Builder newFontBuilder() {
        return new Font.Builder();
    }

    /** Every font of the stream: one for an sfnt file, each member of a 'ttcf' collection. */
    public Font[] loadFonts(InputStream is) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = is.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        ReadableFontData data = WritableFontData.createWritableFontData(bytes.toByteArray());
        if (data.length() < 12)
            throw new IOException("Not a font");
        if (data.readLong(0) != Tag.ttcf)
            return new Font[] {loadFont(data, 0)};
        Font[] fonts = new Font[data.readULongAsInt(8)];
        for (int i = 0; i < fonts.length; i++)
            fonts[i] = loadFont(data, data.readULongAsInt(12 + 4 * i));
        return fonts;
    }

    private Font loadFont(ReadableFontData data, int offset) {
        Font.Builder builder = newFontBuilder();
        for (int i = 0, n = data.readUShort(offset + 4); i < n; i++) {
            int record = offset + 12 + 16 * i;
            builder.newTableBuilder(data.readLong(record),
                    data.slice(data.readULongAsInt(record + 8), data.readULongAsInt(record + 12)));
        }
        return builder.build();
    }

    /**
     * Writes the sfnt header, the table directory in tag order, then each table padded to four
     * bytes, and sets the whole-font checksum adjustment in 'head'.
     */
    public void serializeFont(Font font, OutputStream os) throws IOException {
        int numTables = font.tableMap().size();
        int entrySelector = 31 - Integer.numberOfLeadingZeros(Math.max(numTables, 1));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x00010000);
        out.writeShort(numTables);
        out.writeShort(16 << entrySelector);
        out.writeShort(entrySelector);
        out.writeShort(numTables * 16 - (16 << entrySelector));
        int offset = 12 + 16 * numTables, headOffset = -1;
        for (Table table : font.tableMap().values()) {
            ReadableFontData data = table.readFontData();
            int tag = table.header().tag();
            if (tag == Tag.head)
                headOffset = offset;
            out.writeInt(tag);
            out.writeInt((int) (tag == Tag.head ? headChecksum(data) : data.checksum()));
            out.writeInt(offset);
            out.writeInt(data.length());
            offset += (data.length() + 3) & ~3;
        }
        for (Table table : font.tableMap().values()) {
            ReadableFontData data = table.readFontData();
            byte[] b = new byte[data.length()];
            data.readBytes(0, b, 0, b.length);
            out.write(b);
            out.write(new byte[((b.length + 3) & ~3) - b.length]);
        }
        WritableFontData file = WritableFontData.createWritableFontData(bytes.toByteArray());
        if (headOffset >= 0) {
            file.writeULong(headOffset + 8, 0);
            file.writeULong(headOffset + 8, (0xB1B0AFBAL - file.checksum()) & 0xffffffffL);
        }
        byte[] result = new byte[file.length()];
        file.readBytes(0, result, 0, result.length);
        os.write(result);
    }

    /** The checksum of 'head' is taken with its checksum adjustment as zero. */
    private static long headChecksum(ReadableFontData head) {
        byte[] b = new byte[head.length()];
        head.readBytes(0, b, 0, b.length);
        WritableFontData copy = WritableFontData.createWritableFontData(b);
        copy.writeULong(8, 0);
        return copy.checksum();
    }
}
