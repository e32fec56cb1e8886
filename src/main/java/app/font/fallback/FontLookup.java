/*
 * Finds the font file that can draw a given code point in a given style variant, and remembers
 * each answer. getInstance lazily picks the lookup built from the system fallback list, and falls
 * back to the fixed Droid file list if that constructor throws. lookup turns the pair into an int
 * key through the subclass's cacheKey and checks the cache. On a miss it calls findFont and
 * records the result, including a result of no font. hasGlyph is the shared probe subclasses use,
 * reading each font's CMap through CMapCache.
 */
package app.font.fallback;

import android.os.Build;
import android.util.SparseArray;

import com.google.typography.font.sfntly.table.core.CMap;

import java.lang.ref.SoftReference;

public abstract class FontLookup {
    private static FontLookup instance;
    private SoftReference<SparseArray<String>> cache;

    protected FontLookup() {
    }

    public static FontLookup getInstance() {
        if (instance == null) {
            try {
                instance = new SystemFontLookup();
            } catch (Exception e) {
                e.printStackTrace();
                instance = new DroidFallbackLookup();
            }
        }
        return instance;
    }

    /**
     * Returns the live cache, or a fresh empty one if none was made yet or the soft reference was
     * cleared. Clearing drops every remembered answer at once.
     */
    private SparseArray<String> getCache() {
        if (cache != null) {
            SparseArray<String> a = cache.get();
            if (a != null) return a;
        }
        SparseArray<String> a = new SparseArray<String>(128);
        cache = new SoftReference<SparseArray<String>>(a);
        return a;
    }

    public String lookup(int codePoint, int variant) {

        SparseArray<String> cache = getCache();
        int key = cacheKey(codePoint, variant);
        String value = cache.get(key);
        if (value != null) {
            // the empty string marks a code point without a font
            return value == "" ? null : value;
        }
        value = findFont(codePoint, variant);
        cache.put(key, value != null ? value : "");
        return value;
    }

    protected abstract String findFont(int codePoint, int variant);

    protected abstract int cacheKey(int codePoint, int variant);

    protected static boolean hasGlyph(int codePoint, String file) {
        boolean hasGlyph = false;
        boolean exception = false;
        CMap cmap = CMapCache.getInstance().get(file);
        if (cmap != null) {
            try {
                // Glyph id 0 is the missing-glyph entry in a TrueType cmap, so only positive ids
                // count.
                hasGlyph = cmap.glyphId(codePoint) > 0;
            } catch (IndexOutOfBoundsException e) {
                exception = true;
            }
        }
        // An out-of-range CMap read is rethrown as a new exception, except on devices whose brand
        // is htc or zuk. On those brands it simply counts as no glyph.
        if (!Build.BRAND.equalsIgnoreCase("htc") && !Build.BRAND.equalsIgnoreCase("zuk") && exception) {
            throw new IndexOutOfBoundsException();
        }
        return hasGlyph;
    }
}
