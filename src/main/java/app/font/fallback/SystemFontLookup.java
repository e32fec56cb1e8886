/*
 * Builds an ordered list of fallback font families from /system/etc/fallback_fonts.xml. It then
 * merges in families from /vendor/etc/fallback_fonts.xml at the positions their order attribute
 * gives, and drops empty families. findFont walks the list in priority order and takes each
 * family's file for the requested variant. It returns the first file that has a glyph for the code
 * point and whose font has a glyf table. A missing or malformed system file makes the constructor
 * throw, while any vendor-file failure is only printed.
 */
package app.font.fallback;

import com.fenlerel.remote.FontUtilsRemote;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

class SystemFontLookup extends FontLookup {

    private ArrayList<FontFamily> families;
    /**
     * Static, so it is shared by every instance and never cleared. It maps a font path to whether
     * that font has a glyf table.
     */
    private static final Map<String, Boolean> supportCache = new HashMap<String, Boolean>();

    SystemFontLookup() throws IOException, ParserConfigurationException, SAXException {

        families = new ArrayList<FontFamily>();
        Node parentSys = FontXmlParser.parse("/system/etc/fallback_fonts.xml");
        try {
            for (Node n = parentSys.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE && "family".equals(n.getNodeName())) {
                    FontFamily fontFamily = FontXmlParser.parseFileSet(n);
                    families.add(fontFamily);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // ignore
        }
        try {
            Node parentVend = FontXmlParser.parse("/vendor/etc/fallback_fonts.xml");
            // families without an order follow the previously inserted one
            int pos = families.size();
            for (Node n = parentVend.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE && "family".equals(n.getNodeName())) {
                    int order = FontXmlParser.getOrder(n);
                    // An order up to the current list size inserts there, and a larger order
                    // appends. Example: with 5 families in the list, order 2 inserts at index 2
                    // and a following unordered family goes to index 3. An order of 9 appends at
                    // the end.
                    if (order >= 0) {
                        if (order > families.size()) {
                            pos = families.size();
                        } else {
                            pos = order;
                        }
                    }
                    FontFamily fontFamily = FontXmlParser.parseFileSet(n);
                    families.add(pos, fontFamily);
                    pos += 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Compacts in place: non-empty families slide to the front and keep their relative order.
        // The leftover tail past c is then removed from the end, which avoids shifting elements.
        int c = 0;
        for (int i = 0, n = families.size(); i < n; ++i) {
            FontFamily fontFamily = families.get(i);
            if (fontFamily != null && !fontFamily.isEmpty()) {
                families.set(c++, fontFamily);
            }
        }
        for (int i = families.size() - 1; i >= c; --i) {
            families.remove(i);
        }
    }

    @Override
    protected String findFont(int codePoint, int variant) {
        for (int i = 0, n = families.size(); i < n; ++i) {
            // Empty families were removed, so getFont returns a path for each family. The variant
            // must lie in 0 to 3.
            String path = families.get(i).getFont(variant);
            boolean hasGlyph = hasGlyph(codePoint, path);
            if (hasGlyph) {
                Boolean supported = supportCache.get(path);
                if (supported == null) {
                    // A font without a glyf table is passed over even when its cmap maps the code
                    // point. The check is done once per path.
                    supported = FontUtilsRemote.hasTable(com.google.typography.font.sfntly.Tag.glyf, path);
                    supportCache.put(path, supported);
                }
                if (supported) {
                    return path;
                }
            }
        }
        return null;
    }

    @Override
    protected int cacheKey(int codePoint, int variant) {
        // Packs the variant into the top two bits. Variant 1 with code point 0x4E00 gives
        // 0x40004E00. Code points need at most 21 bits, so variants 0 to 3 never produce the same
        // key.
        return codePoint | (variant << 30);
    }
}
