package com.fenlerel.pdf.content;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.util.Xml;

import com.fenlerel.pdf.R;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * This class is used to store the default values of all the properties 
 * for all the types of content objects present in the application 
 *
 */
public class ContentProperties implements Serializable {
	
	private static final String TAG = "ContentProperties";
	/**
	 * The serialVersionUID of this class
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Anything that can provide ContentProperties implements this interface.
	 */
	public static interface Provider {
		public ContentProperties getContentProperties();
	}
	/**
	 * The state while parsing the xml properties.
	 */
	private enum XMLState {
		ROOT,
		DEFAULT,
		CONTENT_TYPE,
	}
	
	/**
	 * These properties are used for any content type that does not have any
	 * explicit properties set for it in mProperties
	 */
	private ContentTypeProperties mDefaultTypeProperties;
	
	/**
	 * This stores an association between a content type name and a set of properties for that type
	 */
	private HashMap<String, ContentTypeProperties> mProperties;
	
	/**
	 * Constructs this object from the default properties in the resources
	 */
	public ContentProperties(Resources resources) {
		mDefaultTypeProperties = new ContentTypeProperties();
		mProperties = new HashMap<String, ContentTypeProperties>();
		// Builds defaults from the bundled resource; a parse error is only logged, leaving
		// whatever was parsed up to that point.
		XmlResourceParser parserXML = resources.getXml(R.xml.default_content_properties);
		try {
		    parsePropertiesXML(parserXML);
		} catch (XmlPullParserException e) {
		    Log.e(TAG, "Error parsing content properties from resources", e);
		} catch (IOException e) {
		    Log.e(TAG, "Error parsing content properties from resources", e);
		}
	}

	/**
     * Construct this object from an xml.
     * @param properties An xml string representing the properties according to this class's inner format
     * @see #parsePropertiesXML(XmlPullParser)
     */
	public ContentProperties(String properties) {
        mDefaultTypeProperties = new ContentTypeProperties();
        mProperties = new HashMap<String, ContentTypeProperties>();
        XmlPullParser parserXML = Xml.newPullParser();
        try {
            // A malformed string is logged and not thrown, so the object may hold only the
            // built-in defaults or a partial set.
            parserXML.setInput(new StringReader(properties));
            parsePropertiesXML(parserXML);
		} catch (XmlPullParserException e) {
		    Log.e(TAG, "Error parsing content properties from string", e);
		} catch (IOException e) {
		    Log.e(TAG, "Error parsing content properties from string", e);
		}
	}

    /**
     * Return an xml representation of the properties of this object
     * @return The xml string with the properties for this object
     * @throws IOException
     */
	public StringBuffer createPropertiesXML() throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter strWriter = new StringWriter();
    	serializer.setOutput(strWriter);
    	serializer.startDocument("UTF-8", true);
    	serializer.startTag(null, "default-props");
    	// The version written out is the serialVersionUID; parsing does not read it back.
    	serializer.attribute(null, "version", String.valueOf(serialVersionUID));
    	serializeContentTypeProperties(serializer, null, mDefaultTypeProperties);
    	for (Map.Entry<String, ContentTypeProperties> entry : mProperties.entrySet()) {
    		serializeContentTypeProperties(serializer, entry.getKey(), entry.getValue());
    	}
    	serializer.endTag(null, "default-props");
    	serializer.endDocument();
    	serializer.flush();
    	StringBuffer buffer = strWriter.getBuffer();
    	return buffer;
	}
	/**
	 * Gets the default properties for a content type
	 * @param typeName The name of the type, may be null for the default properties
	 * @return properties for the specified type or if no properties 
	 * exist for this type then we return the default properties
	 */
	public ContentTypeProperties getTypeProperties(String typeName) {
		ContentTypeProperties properties = null;
		if (typeName != null) {
			properties = mProperties.get(typeName);
		}
		// Unknown and null type names both fall back to the default properties, so this never
		// returns null.
		return properties == null ? mDefaultTypeProperties : properties; 
	}
	
	/**
	 * Parse from the parserXML all the properties
	 * @param parserXML the XML for parsing, the parser will point to the first node after 
	 * the root node
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public void parsePropertiesXML(XmlPullParser parserXML) throws IOException, XmlPullParserException {
		//Move to the next XML node
		parserXML.next();
	
		int nodeType = parserXML.getEventType();
		ContentTypeProperties currentTypeProperties = null;
		XMLState currentState = XMLState.ROOT;
		String currentType = null;
		while (nodeType != XmlPullParser.END_DOCUMENT) {
			switch(nodeType){
				case XmlPullParser.START_TAG:
					if(currentState == XMLState.ROOT) {
						if("default".equals(parserXML.getName())) {
							currentState = XMLState.DEFAULT;
							currentTypeProperties = new ContentTypeProperties();
							currentType = null;
						} else if("content-type".equals(parserXML.getName())) {
							currentState = XMLState.CONTENT_TYPE;
							currentType = parserXML.getAttributeValue(null, "name");
							// A content type copies the defaults parsed so far, so a default
							// element must come before any type that should inherit from it.
							currentTypeProperties = new ContentTypeProperties(mDefaultTypeProperties);
						}
					} else {
						//Set the properties 
						String value = parserXML.getAttributeValue(null, "value");
						if("stroke-color".equals(parserXML.getName())) {
							// Integer.decode accepts the 0x-prefixed hex written by
							// serializeContentTypeProperties, and a missing value throws.
							currentTypeProperties.setStrokeColor(Integer.decode(value));
						} else if("opacity".equals(parserXML.getName())) {
							currentTypeProperties.setOpacity(Integer.decode(value));
						} else if("line-width".equals(parserXML.getName())) {
							currentTypeProperties.setLineWidth(Float.valueOf(value));
						} else if("font-size".equals(parserXML.getName())) {
							currentTypeProperties.setFontSize(Integer.valueOf(value));
						}
					}
					break;
				case XmlPullParser.END_TAG:
					String name = parserXML.getName();
					if("default".equals(name)) {
						 mDefaultTypeProperties = currentTypeProperties;
						 currentState = XMLState.ROOT;
					} else if("content-type".equals(name)){
						 // A content-type with no name attribute is stored under the null key,
						 // which getTypeProperties never looks up.
						 mProperties.put(currentType, currentTypeProperties);
						 currentState = XMLState.ROOT;
					}
					break;
			}
			nodeType = parserXML.next();
		}
		
	}
	
	/**
	 * Write to the serializer the properties for the type
	 * @param serializer The output target
	 * @param type The content type, may be null for default values
	 * @param properties The current properties
	 * @throws IOException 
	 */
	protected void serializeContentTypeProperties(XmlSerializer serializer, String type,
			ContentTypeProperties properties) throws IOException {
		String nodeName = type == null ? "default" : "content-type";
		
		serializer.startTag(null, nodeName);
    	if(type != null) {
    		serializer.attribute(null, "name", type);
    	}
    	serializer.startTag(null, "stroke-color");
		// Only the low 24 bits of the colour are written, so any alpha in the top byte is lost,
		// for example 0x80FF0000 is written as 0x00FF0000.
		serializer.attribute(null, "value", String.format("0x%08X", 0xFFFFFF&properties.getStrokeColor()));
    	serializer.endTag(null, "stroke-color");
 
    	serializer.startTag(null, "opacity");
		// Opacity is kept to one byte, so 300 is written as 0x2C.
		serializer.attribute(null, "value", String.format("0x%02X", 0xFF&properties.getOpacity()));
    	serializer.endTag(null, "opacity");
    	
    	serializer.startTag(null, "line-width");
		serializer.attribute(null, "value", String.valueOf(properties.getLineWidth()));
    	serializer.endTag(null, "line-width");
    	
    	serializer.startTag(null, "font-size");
		serializer.attribute(null, "value", String.valueOf(properties.getFontSize()));
    	serializer.endTag(null, "font-size");
		
    	serializer.endTag(null, nodeName);
	}
	
	/**
	 * Save a set of properties for a specified content type.
	 * @param type The content type for which to set the properties
	 * @param properties
	 */
	public void setTypeProperties(String type, ContentTypeProperties properties) {
		mProperties.put(type, properties);
	}
}
