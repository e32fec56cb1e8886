package com.fenlerel.pdf.content;

import com.fenlerel.pdf.PDFError;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Content made of other content objects, drawn in order.
 */
public class ContentGroup extends ContentObject {
	private static final String CLASS_XML_ELEMENT_NAME = "content-group";

	private final List<ContentObject> mChildren = new ArrayList<>();

	/**
	 * Maps "content-group" to this class so createFromXML can build it. ContentObject's static
	 * block calls this.
	 */
	protected static void addContentClassForXML() {
		mContentClassesForXML.put(CLASS_XML_ELEMENT_NAME, ContentGroup.class);
	}

	public ContentGroup() {
		super();
	}

	public void add(ContentObject content) {
		// The engine is changed first; if it fails, the Java list is left unchanged and the two
		// stay matched.
		PDFError.throwError(addNative(content.getHandle()));
		mChildren.add(content);
		// A child takes the group's page, null included.
		content.setPage(getPage());
	}

	public void remove(ContentObject content) {
		// The engine is changed first; if it fails, the child stays in the list.
		PDFError.throwError(removeNative(content.getHandle()));
		mChildren.remove(content);
	}

	@Override
	public void setPage(ContentPage page) {
		super.setPage(page);
		// The page is passed down so every child shares the group's page.
		for (ContentObject child : mChildren)
			child.setPage(page);
	}

	@Override
	public void drawContents(ContentBitmapPixels bitmapPixels) {
		// Children are drawn in the order they were added, so later ones lie over earlier ones.
		for (ContentObject child : mChildren)
			child.drawContents(bitmapPixels);
	}

	@Override
	protected void init(XmlPullParser parserXML) throws IOException, XmlPullParserException {
		super.init(parserXML);
		// Each child reads its own element through its end tag, so the next content-object end tag
		// met here is the group's own.
		int nodeType = parserXML.next();
		while (nodeType != XmlPullParser.END_DOCUMENT) {
			if (nodeType == XmlPullParser.START_TAG && "content-object".equals(parserXML.getName())) {
				ContentObject child = createFromXML(parserXML);
				// An element with an unknown name gives null and is skipped.
				if (child != null)
					add(child);
			} else if (nodeType == XmlPullParser.END_TAG && "content-object".equals(parserXML.getName())) {
				return;
			}
			nodeType = parserXML.next();
		}
	}

	@Override
	protected void serializeToXML(XmlSerializer serializer) throws IOException {
		// Written in the shape init reads: the group's data, then each child's element, all inside
		// one content-object element.
		serializer.startTag(null, "content-object");
		serializer.attribute(null, "name", CLASS_XML_ELEMENT_NAME);
		serializeDataToXML(serializer);
		for (ContentObject child : mChildren)
			child.serializeToXML(serializer);
		serializer.endTag(null, "content-object");
	}

	private native int addNative(long contentHandle);

	private native int removeNative(long contentHandle);
}
