/*
 * Implements FontService by forwarding each call to the FontFile shared for the path; exists
 * instead checks the file for loca and glyf tables. remove loads the font, so it must come before
 * isAvailable, findIndex, measure or write.
 */
package com.fenlerel.remote;

import android.util.SparseIntArray;

import app.font.fallback.FontService;

import java.io.IOException;
import java.io.OutputStream;

public class RemoteFontService implements FontService {

    @Override
    public int getGlyphId(int unicodeChar, String fontPath) {
        return FontFile.forPath(fontPath).charToGlyph(unicodeChar);
    }

    @Override
    public void remove(String fontPath) throws IOException {
        FontFile.forPath(fontPath).load();
    }

    @Override
    public boolean isAvailable(String fontPath) {
        // Also sets the name that resolve returns afterwards.
        return FontFile.forPath(fontPath).loadNames();
    }

    @Override
    public String resolve(String fontPath) {
        return FontFile.forPath(fontPath).getPostScriptName();
    }

    @Override
    public int findIndex(Float[] fontInfo, String fontPath) {
        return FontFile.forPath(fontPath).readFontInfo(fontInfo);
    }
    
    @Override
    public void write(SparseIntArray glyphIndices, OutputStream output,
            String fontPath) throws Exception {
        // Afterwards the path's FontFile holds no font until remove loads it again.
        FontFile.forPath(fontPath).writeSubset(glyphIndices, output);

    }

    @Override
    public float measure(
            int[] destArray, SparseIntArray map, String fontPath) throws Exception {
        return FontFile.forPath(fontPath).readAdvanceWidths(destArray, map);
    }

    @Override
    public boolean exists(String filePath) {
        return FontUtilsRemote.isTrueTypeFont(filePath);
    }

}
