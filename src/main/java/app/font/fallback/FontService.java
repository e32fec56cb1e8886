/*
 * Contract for a font backend that checks and removes font files, measures text and maps code
 * points to glyphs, resolves names, and streams glyph data for a given font file.
 */
package app.font.fallback;

import android.util.SparseIntArray;

import java.io.IOException;
import java.io.OutputStream;

public interface FontService {
    boolean isAvailable(String path);

    boolean exists(String s);

    void remove(String path) throws IOException;

    float measure(int[] data, SparseIntArray map, String file) throws Exception;

    int getGlyphId(int cp, String file);

    String resolve(String name);

    void write(SparseIntArray glyphMap, OutputStream toServer, String file) throws Exception;

    int findIndex(Float[] measurements, String proposed);
}
