/*
 * Builds the name-to-family map from the device's font XML. It parses the first existing file
 * among system_fonts.xml, fallback_fonts.xml and fonts.xml under /system/etc, in that order. Each
 * non-empty family element is registered under the names in its nameset child or, without one,
 * under its name attribute. An alias element adds one more name for the most recent family that
 * was registered through a name attribute.
 */
package app.font.fallback;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

class SystemFontConfig extends FontConfig {

    SystemFontConfig() throws IOException, ParserConfigurationException, SAXException {

        Node families = null;
        if (new File("/system/etc/system_fonts.xml").exists())
            families = FontXmlParser.parse("/system/etc/system_fonts.xml");
        else if (new File("/system/etc/fallback_fonts.xml").exists())
            families = FontXmlParser.parse("/system/etc/fallback_fonts.xml");
        else if (new File("/system/etc/fonts.xml").exists())
            families = FontXmlParser.parse("/system/etc/fonts.xml");

        // If none of the files exists, the constructor throws, so FontConfig.getInstance uses
        // DefaultFontConfig instead.
        if (families == null) throw new IOException();

        try {
            FontFamily previous = null;
            for (Node n = families.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE && "family".equals(n.getNodeName())) {
                    FontFamily fontFamily = FontXmlParser.parseFileSet(n);
                    // Families with no loadable file are skipped and leave previous unchanged, so
                    // a following alias still attaches to the earlier family.
                    if (fontFamily != null && !fontFamily.isEmpty()) {
                        Node nameSet = FontXmlParser.getChild(n, "nameset");
                        if (nameSet == null) {
                            // Only the first name attribute is used. A family with no such
                            // attribute is not registered, but it still becomes the target for
                            // following aliases.
                            for (int i = 0; i < n.getAttributes().getLength(); i++) {
                                if (n.getAttributes().item(i).getNodeName().equals("name")) {
                                    addFamily(fontFamily, n.getAttributes().item(i).getNodeValue());
                                    break;
                                }
                            }

                            previous = fontFamily;
                        } else {
                            addNameSet(fontFamily, nameSet);
                            // After a nameset family, previous is reset, so an alias that follows
                            // has no family to attach to.
                            previous = null;
                        }
                    }
                } else if (n.getNodeType() == Node.ELEMENT_NODE && "alias".equals(n.getNodeName())) {
                    String name = null;
                    for (int i = 0; i < n.getAttributes().getLength(); i++) {
                        if (n.getAttributes().item(i).getNodeName().equals("name")) {
                            name = n.getAttributes().item(i).getNodeValue();
                            break;
                        }
                    }

                    // A null previous stores a null family under this name. getFontPath treats
                    // that the same as an unknown name.
                    if (name != null) {
                        addFamily(previous, name);
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // ignore
        }
    }

    /**
     * Registers the family under the text of every name element in the nameset. The first name
     * added to an empty configuration also makes this family the fallback.
     */
    private void addNameSet(FontFamily fontFamily, Node nameSet) {
        try {
            for (Node n = nameSet.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE && "name".equals(n.getNodeName())) {
                    String name = FontXmlParser.getText(n);
                    addFamily(fontFamily, name);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // ignore
        }
    }
}
