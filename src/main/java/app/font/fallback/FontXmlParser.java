/*
 * DOM helpers for font configuration XML. parse loads a file and accepts it only when its root
 * element is familyset. The family parsers turn a family element into a FontFamily. They read
 * either the file entries of a fileset child or, when there is none, the family's own font
 * children. Each file name gets FontUtilsRemote.fontDirectory as its prefix. getText, getChild and
 * getOrder are small readers shared with SystemFontConfig and SystemFontLookup. Each traversal
 * catches IndexOutOfBoundsException and keeps whatever it collected up to that point.
 */
package app.font.fallback;

import com.fenlerel.remote.FontUtilsRemote;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

class FontXmlParser {
    public static Node parse(String filename) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(new File(filename));

        Node root = document.getDocumentElement();
        if (root == null || !"familyset".equals(root.getNodeName())) {
            // A missing or differently named root rejects the file. The IOException reaches the
            // config and lookup constructors, and their getInstance methods then switch to the
            // built-in defaults.
            throw new IOException();
        }
        return root;
    }

    public static FontFamily parseFileSet(Node node) {
        Node fileSet = getChild(node, "fileset");
        // Without a fileset child, the family is read in the other layout, where font elements sit
        // directly under the family.
        if (fileSet == null) {
            return parseFamily(node);
        } else {
            FontFamily fontFamily = new FontFamily();
            try {
                for (Node n = fileSet.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n.getNodeType() == Node.ELEMENT_NODE && "file".equals(n.getNodeName())) {
                        String file = getText(n);
                        // The text is joined onto the font directory exactly as written, with no
                        // trimming. add ignores a file whose style slot is already filled.
                        fontFamily.add(FontUtilsRemote.fontDirectory + file);
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                // ignore
            }
            // The family may be empty if no file was added. Callers check isEmpty before using it.
            return fontFamily;
        }
    }

    public static FontFamily parseFamily(Node node) {
        FontFamily fontFamily = new FontFamily();
        try {
            for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE && "font".equals(n.getNodeName())) {
                    String file = getText(n);
                    fontFamily.add(FontUtilsRemote.fontDirectory + file);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // ignore
        }
        return fontFamily;
    }

    /**
     * Concatenates the direct text children only, so text inside nested elements is skipped. A
     * single text piece is returned as is. A StringBuilder is created only when a second non-empty
     * piece appears. With no text at all, the result is the empty string.
     */
    public static String getText(Node parent) {
        String value = "";
        StringBuilder builder = null;
        try {
            for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c.getNodeType() == Node.TEXT_NODE) {
                    String n = c.getNodeValue();
                    if (n != null && n.length() > 0) {
                        if (builder != null) {
                            builder.append(n);
                        } else if (value.length() == 0) {
                            value = n;
                        } else {
                            builder = new StringBuilder(value);
                            builder.append(n);
                        }
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // ignore
        }
        return builder != null ? builder.toString() : value;
    }

    /**
     * Returns the first direct element child with exactly this name, or null. Deeper descendants
     * are not searched.
     */
    public static Node getChild(Node parent, String name) {
        try {
            for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c.getNodeType() == Node.ELEMENT_NODE && name.equals(c.getNodeName())) {
                    return c;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // ignore
        }
        return null;
    }

    /**
     * The node must be an Element for the cast. A missing attribute reads as an empty string.
     * Missing, empty or non-numeric values all yield -1, which SystemFontLookup treats as having
     * no order.
     */
    public static int getOrder(Node node) {
        int res = -1;
        Element element = (Element) node;
        String v = element.getAttribute("order");
        if (v != null && v.length() > 0) {
            try {
                res = Integer.parseInt(v);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return res;
    }
}
