/*
 * Finds a fallback font for a code point by probing a fixed, ordered list of font files. It
 * returns the first file whose character map has a glyph for the code point, or null. The variant
 * is ignored here, and cacheKey uses the code point alone, so every variant shares one cached
 * answer.
 */
package app.font.fallback;

import com.fenlerel.remote.FontUtilsRemote;

class DroidFallbackLookup extends FontLookup {
    /**
     * Order is priority: a later file is checked only when every earlier one lacks the glyph.
     */
    private static final String[] droidFiles = {
            FontUtilsRemote.fontDirectory + "DroidSansArabic.ttf",
            FontUtilsRemote.fontDirectory + "DroidSansHebrew.ttf",
            FontUtilsRemote.fontDirectory + "DroidSansThai.ttf",
            FontUtilsRemote.fontDirectory + "MTLmr3m.ttf",
            FontUtilsRemote.fontDirectory + "MTLc3m.ttf",
            FontUtilsRemote.fontDirectory + "DroidSansJapanese.ttf",
            FontUtilsRemote.fontDirectory + "DroidSansFallback.ttf"};

    @Override
    protected String findFont(int codePoint, int variant) {
        String font = null;
        for (String file : droidFiles) {
            if (hasGlyph(codePoint, file)) {
                font = file;
                break;
            }
        }
        return font;
    }

    @Override
    protected int cacheKey(int codePoint, int variant) {
        return codePoint;
    }
}
