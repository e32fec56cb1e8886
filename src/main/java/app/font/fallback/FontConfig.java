/*
 * Maps font family names, ignoring case, to FontFamily entries and resolves a name plus a style to
 * a font file path. getInstance lazily picks the configuration parsed from the system, and falls
 * back to the built-in one if that constructor throws. Subclasses fill the map through addFamily
 * in their constructors. The first family added also serves null and unknown names.
 */
package app.font.fallback;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public abstract class FontConfig {
    private static FontConfig instance;

    private Map<String, FontFamily> families;
    private FontFamily fallbackFamily;

    protected FontConfig() {
        // Ignoring case lets "Arial" and "arial" find the same family. A later put whose name
        // differs only in case replaces the earlier family.
        families = new TreeMap<String, FontFamily>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });
    }

    public static FontConfig getInstance() {
        if (instance == null) {
            try {
                instance = new SystemFontConfig();
            } catch (Exception e) {
                e.printStackTrace();
                instance = new DefaultFontConfig();
            }
        }
        return instance;
    }

    public String getFontPath(String familyName, int style) {
        // A null name skips the map lookup, because the comparator cannot compare a null name.
        FontFamily family = familyName != null ? families.get(familyName) : null;

        if (family == null) {
            family = fallbackFamily;
            if (family == null) {
                // This happens only when no family was ever added.
                return null;
            }
        }
        return family.getFont(style);
    }

    protected void addFamily(FontFamily family, String familyName) {
        if (fallbackFamily == null) {
            fallbackFamily = family;
        }
        families.put(familyName, family);
    }
}
