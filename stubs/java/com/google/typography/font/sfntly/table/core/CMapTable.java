/*
 * Stand-in for Google's sfntly (not served on Maven Central): the 'cmap' table.
 */
package com.google.typography.font.sfntly.table.core;

import com.google.typography.font.sfntly.data.ReadableFontData;
import com.google.typography.font.sfntly.table.Header;
import com.google.typography.font.sfntly.table.Table;

public class CMapTable extends Table {
    /** A cmap's platform and encoding. */
    public static final class CMapId {
        public static final CMapId WINDOWS_BMP = new CMapId(3, 1);
        public static final CMapId WINDOWS_UCS4 = new CMapId(3, 10);

        private final int platformId;
        private final int encodingId;

        private CMapId(int platformId, int encodingId) {
            this.platformId = platformId;
            this.encodingId = encodingId;
        }

        public int platformId() {
            return platformId;
        }

        public int encodingId() {
            return encodingId;
        }
    }

    public CMapTable(Header header, ReadableFontData data) {
        super(header, data);
    }

    /** The cmap with this id, or null when the font has none. */
    public CMap cmap(CMapId id) {
        for (int i = 0, n = data.readUShort(2); i < n; i++) {
            int record = 4 + 8 * i;
            if (data.readUShort(record) == id.platformId() && data.readUShort(record + 2) == id.encodingId())
                return new CMap(data, data.readULongAsInt(record + 4));
        }
        return null;
    }
}
